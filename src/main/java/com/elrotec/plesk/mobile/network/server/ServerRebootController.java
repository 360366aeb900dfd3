/*
 * Requests a server reboot through the password-protected "server" "reboot" operation, sending one
 * empty parameter object. parseJson locates the "reboot" operation in the reply and returns null,
 * because no value is read from it.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRebootController extends PasswordProtectedJsonRequestController<Void> {

	private static final String SUBCONTROLLER = "server";
	private static final String OPERATION = "reboot";

	public ServerRebootController(ServerCard card) {
		super(card);
	}

	/**
	 * Static and argument-free, it produces {"server": {"reboot": [{}]}}.
	 */
	public static JSONObject get_request() throws JSONException {
		JSONObject param = new JSONObject();
		JSONObject jRequest = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jRequest);
	}

	@Override
	public JSONObject getJsonRequest() throws JSONException {
		return ServerRebootController.get_request();
	}

	@Override
	protected Void parseJson(JSONObject jsonObject) throws JSONException, MyError {
		getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		return null;
	}
}
