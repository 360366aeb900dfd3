/*
 * Builds and parses the server create_session operation: the request carries the card's login and,
 * when one is present, the current data value as the session id, and the id string in the response
 * becomes the new data.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateSessionController extends JsonRequestController<String> {
    private final static String SERVER = "server";
    private final static String CREATE_SESSION = "create_session";
    private final static String LOGIN = "login";
    private final static String ID = "id";

    public CreateSessionController(ServerCard card) {
        super(card);
    }

    @Override
    protected JSONObject getJsonRequest() throws JSONException {
        // Passing data as the session makes a repeat request send the id returned by the previous
        // one; on the first request data is null and no id is sent.
        return getJsonRequest_static(card.getLogin(), data);
    }

    @Override
    protected String parseJson(JSONObject json) throws JSONException, MyError {
        JSONObject createsession = getOperation(json, SERVER, CREATE_SESSION);
        return createsession.getString(ID);
    }

    /**
     * Builds {"server":{"create_session":[{"login":L,"id":S}]}}, leaving out "id" when session is
     * null.
     */
    public static JSONObject getJsonRequest_static(String login, String session) throws JSONException {
        JSONObject jsonReq = new JSONObject();
        jsonReq.put(LOGIN, login);
        if (session != null) {
            jsonReq.put(ID, session);
        }
        JSONObject server = new JSONObject().put(CREATE_SESSION, new JSONArray().put(jsonReq));
        return new JSONObject().put(SERVER, server);
    }
}
