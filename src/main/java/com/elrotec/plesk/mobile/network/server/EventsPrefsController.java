/*
 * Holds which event classes and types the device wants reported and how many events to keep,
 * stored per card in the database, and sends them to the server as a set_prefs operation. The
 * reply sets the card's prefs status to SET or NOTSET, and EventListController refuses to request
 * events unless it is SET. Building the request saves the current preferences and history size to
 * the database and marks the status UNKNOWN before any reply arrives.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.EventPreference;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.UID;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsPrefsController extends JsonRequestController<List<EventPreference>> {

    /**
     * Operation fields
     **/
    private static final String SUBCONTROLLER = "event";
    private static final String OPERATION = "set_prefs";
    private static final String EVENTS = "events";
    private static final String TYPE = "type";
    private static final String CLASS = "class";
    private static final String SERVER_TAG = "server_tag";
    private static final String HISTORY_SIZE = "history_size";
    private static final String TAG_UID = "uid";

    public static final int DEFAULT_HISTORY_SIZE = 20;

    /**
     * Number of recent events EventListController keeps when trimming; changes reach the database
     * and server the next time a request is built.
     */
    public int historySize;

    public EventsPrefsController(ServerCard card) {
        super(card);
        data = getDataFromDB();
    }

    @Override
    protected List<EventPreference> getDataFromDB() {
        data = Database.getInstance().getEventPreferences(card.getID());
        historySize = Database.getInstance().getHistorySize(card.getID());

        if (data == null) {
            data = new ArrayList<>(5);
            data.add(new EventPreference(PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STARTED));
            data.add(new EventPreference(PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STOPPED));
            data.add(new EventPreference(PleskEvent.EventClass.LICENSE, PleskEvent.EventType.EXPIRED));
            data.add(new EventPreference(PleskEvent.EventClass.DOMAIN, PleskEvent.EventType.EXCEEDED));
            data.add(new EventPreference(PleskEvent.EventClass.HEALTH, PleskEvent.EventType.CHANGED));

            historySize = DEFAULT_HISTORY_SIZE;

            Database.getInstance().setEventPreferences(card.getID(), data);
            Database.getInstance().setHistorySize(card.getID(), historySize);
        }
        return data;
    }

    @Override
    protected JSONObject getJsonRequest() throws JSONException {
        String uid = UID.getUID();
        if (uid == null) {
            throw new IllegalStateException("Device ID is not available");
        }
        return getJsonRequestSettings(uid);
    }

    @Override
    protected List<EventPreference> parseJson(JSONObject jsonResp) throws JSONException, MyError {
        JSONObject operation = getOperation(jsonResp, SUBCONTROLLER, OPERATION);
        if (operation.getString("status").equals("success")) {
            card.setPrefsStatus(ServerCard.PrefsStatus.SET);
            Database.getInstance().setSetPrefsState(card.getID(), ServerCard.PrefsStatus.SET);
        } else {
            card.setPrefsStatus(ServerCard.PrefsStatus.NOTSET);
            Database.getInstance().setSetPrefsState(card.getID(), ServerCard.PrefsStatus.NOTSET);
        }
        return data;
    }

    /**
     * Only preferences with eventState true are sent, as
     * {"event":{"set_prefs":[{"events":[{"type","class"}...],"server_tag":ID,"history_size":N,"uid":U}]}}.
     * Building the request also persists the preferences and history size and sets the status
     * UNKNOWN, so the status stays UNKNOWN until parseJson records the reply.
     */
    private JSONObject getJsonRequestSettings(String uid) throws JSONException {
        JSONArray events = new JSONArray();
        for (EventPreference p : data) {
            if (p.eventState) {
                JSONObject j = new JSONObject();
                j.put(TYPE, p.getTypeString());
                j.put(CLASS, p.getClassString());
                events.put(j);
            }
        }
        JSONObject settings = new JSONObject();
        settings.put(EVENTS, events);
        settings.put(SERVER_TAG, card.getID());
        settings.put(HISTORY_SIZE, historySize);
        settings.put(TAG_UID, uid);
        JSONArray settingsArr = new JSONArray().put(settings);

        JSONObject setPrefs = new JSONObject().put(OPERATION, settingsArr);

        JSONObject request = new JSONObject();
        request.put(SUBCONTROLLER, setPrefs);

        card.setPrefsStatus(ServerCard.PrefsStatus.UNKNOWN);
        Database.getInstance().setSetPrefsState(card.getID(), ServerCard.PrefsStatus.UNKNOWN);
        Database.getInstance().setEventPreferences(card.getID(), data);
        Database.getInstance().setHistorySize(card.getID(), historySize);

        return request;
    }

    /**
     * NOTSET makes EventListController.getJsonRequest throw until preferences are sent again and
     * accepted.
     */
    public void resetPrefsStatus() {
        card.setPrefsStatus(ServerCard.PrefsStatus.NOTSET);
        Database.getInstance().setSetPrefsState(card.getID(), ServerCard.PrefsStatus.NOTSET);
    }
}
