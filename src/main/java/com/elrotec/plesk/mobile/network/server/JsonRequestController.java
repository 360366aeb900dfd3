package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.DLog;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for requests to the server's mobile module. A request is a JSON object of the form
 * {"subcontroller":{"operation":[{args}]}}; the reply holds one object per operation with its
 * "status". URL and credentials come from the card.
 */
public abstract class JsonRequestController<TYPE> extends RequestController<TYPE> {

    private static final String SYSTEM = "system";
    private static final String STATUS = "status";
    private static final String ERRCODE = "errcode";
    private static final String ERRTEXT = "errtext";

    private static final String TEXT_ERROR = "error";

    protected ServerCard card;

    public JsonRequestController(ServerCard card) {
        super(card);
        this.card = card;
    }

    public JsonRequestController(ServerCard card, boolean affectStatus) {
        super(card, affectStatus);
        this.card = card;
    }

    public ServerCard getCard() {
        return card;
    }

    protected abstract JSONObject getJsonRequest() throws JSONException, IllegalStateException;

    protected abstract TYPE parseJson(JSONObject response) throws JSONException, MyError;

    /**
     * Requests wait while the card is blocked, and are sent only for protocol versions the app
     * supports.
     */
    @Override
    public boolean isSupported() {
        return !card.isBlocked()
                && card.getProtocolVersion().greaterOrEqual(ServerCard.SUPPORTED_PROTOCOL_VERSION_MIN)
                && card.getProtocolVersion().lessOrEqual(ServerCard.SUPPORTED_PROTOCOL_VERSION_MAX);
    }

    @Override
    protected String getDescription() {
        return String.format("(%s) %s", card.getID(), card.getName());
    }

    @Override
    protected URL getURL() {
        return card.getMobControllerURL();
    }

    @Override
    protected NetworkConnection.Protocol getProtocol() {
        return NetworkConnection.Protocol.JSON_MC;
    }

    @Override
    protected NetworkConnection.AuthType getAuthType() {
        return card.getAuthType();
    }

    @Override
    protected String getLogin() {
        return card.getLogin();
    }

    @Override
    protected String getCredentials() {
        return card.getCredentials();
    }

    @Override
    protected String getRequest() throws JSONException, IllegalStateException {
        return getJsonRequest().toString();
    }

    /**
     * A missing module answers 404, and refused credentials 401 or 403.
     */
    @Override
    public void onReceiveHeaders(int statusCode, String statusLine, Map<String, List<String>> map) throws MyError {
        switch (statusCode) {
            case 404:
                throw new MyError(MyError.NO_MC_ERROR, statusCode, statusLine);
            case 401:
            case 403:
                throw new MyError(MyError.AUTH_ERROR, statusCode, statusLine);
        }
    }

    /**
     * A "system" object with status "error" fails the whole reply; otherwise the subclass parses it.
     */
    @Override
    protected TYPE parse(String in) throws MyError {
        try {
            JSONObject response = new JSONObject(in);
            JSONObject systemObj = response.optJSONObject(SYSTEM);
            if (systemObj != null && TEXT_ERROR.equals(systemObj.optString(STATUS))) {
                throw processStatusError(systemObj.getInt(ERRCODE), systemObj.optString(ERRTEXT));
            }
            return parseJson(response);
        } catch (MyError e) {
            throw e;
        } catch (Exception e) {
            DLog.e(this, e);
            throw processException(e);
        }
    }

    /**
     * Returns the reply object of one operation, given either as an object or as a one-element
     * array. An operation with status "error" is passed to onOperationError and then thrown as
     * an operation error.
     */
    protected JSONObject getOperation(JSONObject response, String subcontroller, String operation) throws JSONException, MyError {
        JSONObject subObj = response.getJSONObject(subcontroller);
        JSONArray opArr = subObj.optJSONArray(operation);
        JSONObject opObj = opArr != null ? opArr.getJSONObject(0) : subObj.getJSONObject(operation);

        if (TEXT_ERROR.equals(opObj.optString(STATUS))) {
            onOperationError(opObj);
            throw processOperationError(opObj.getInt(ERRCODE), opObj.optString(ERRTEXT));
        }
        return opObj;
    }

    /**
     * Called with the operation's reply object before an operation error is thrown.
     */
    protected void onOperationError(JSONObject operationResponse) throws JSONException, MyError {
        // do nothing
    }
}
