package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.UID;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's push token on the server with event/set_push; a null token unregisters
 * it. The card's push status follows the answer.
 */
public class EventsPushController extends JsonRequestController<Void> {

    private static final String SUBCONTROLLER = "event";
    private static final String OPERATION = "set_push";
    private static final String TOKEN = "token";
    private static final String TAG_UID = "uid";
    private static final String SERVER_TAG = "server_tag";

    private static final String EXTENSION_PUSH = "push";

    private String token = null;

    public EventsPushController(ServerCard card) {
        super(card);
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Only servers whose module lists the "push" extension take push registrations.
     */
    @Override
    public boolean isSupported() {
        return super.isSupported() && card.containsExtension(EXTENSION_PUSH);
    }

    @Override
    protected JSONObject getJsonRequest() throws JSONException, IllegalStateException {
        String uid = UID.getUID();
        if (uid == null) {
            throw new IllegalStateException("Device ID is not available");
        }
        JSONObject param = new JSONObject();
        // A null token leaves the key out, which asks the server to drop the registration.
        param.put(TOKEN, token);
        param.put(TAG_UID, uid);
        param.put(SERVER_TAG, card.getID());
        JSONObject jSetPush = new JSONObject().put(OPERATION, new JSONArray().put(param));
        return new JSONObject().put(SUBCONTROLLER, jSetPush);
    }

    @Override
    protected Void parseJson(JSONObject jsonResp) throws JSONException, MyError {
        getOperation(jsonResp, SUBCONTROLLER, OPERATION);
        return null;
    }

    @Override
    protected boolean process(Void data) {
        card.syncMode.pushStatus = token != null ? ServerCard.PrefsStatus.SET : ServerCard.PrefsStatus.NOTSET;
        Database.getInstance().updateSyncModePrefs(card);
        return super.process(data);
    }
}
