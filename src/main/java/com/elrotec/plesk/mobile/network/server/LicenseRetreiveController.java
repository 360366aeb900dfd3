/*
 * Sends {"license":{"retrieve":[{}]}} and returns nothing. The reply is only checked, so an error
 * status on the system object or on the operation surfaces as a MyError, and any other reply
 * counts as success.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to retrieve its license key again from the licensing server.
 */
public class LicenseRetreiveController extends JsonRequestController<Void> {

	private static final String SUBCONTROLLER = "license";
	private static final String OPERATION = "retrieve";

	public LicenseRetreiveController(ServerCard card) {
		super(card);
	}

	@Override
	protected JSONObject getJsonRequest() throws JSONException, IllegalStateException {
		JSONObject jRequest = new JSONObject().put(OPERATION, new JSONArray().put(new JSONObject()));
		return new JSONObject().put(SUBCONTROLLER, jRequest);
	}

	@Override
	protected Void parseJson(JSONObject jsonObject) throws JSONException, MyError {
		// Called only for its checks: it throws on an absent license object or an error status,
		// and the returned object is not needed.
		getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		return null;
	}
}
