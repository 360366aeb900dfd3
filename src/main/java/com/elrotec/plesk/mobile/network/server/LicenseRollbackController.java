/*
 * Sends {"license":{"rollback":[{}]}} and returns the id found in the operation's reply. Status
 * and error handling come from getOperation and parse in JsonRequestController. The constructor
 * keeps the default affectStatus behaviour of the one-argument base constructor.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to go back to its previous license key; the reply carries that key's id.
 */
public class LicenseRollbackController extends JsonRequestController<String> {

	private static final String SUBCONTROLLER = "license";
	private static final String OPERATION = "rollback";
	private static final String ID = "id";

	public LicenseRollbackController(ServerCard card) {
		super(card);
	}

	@Override
	protected JSONObject getJsonRequest() throws JSONException, IllegalStateException {
		JSONObject jRequest = new JSONObject().put(OPERATION, new JSONArray().put(new JSONObject()));
		return new JSONObject().put(SUBCONTROLLER, jRequest);
	}

	@Override
	protected String parseJson(JSONObject jsonObject) throws JSONException, MyError {
		JSONObject j = getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		// An absent id makes getString throw JSONException, which the base parse turns into an
		// error, so a successful rollback without an id still fails.
		return j.getString(ID);
	}
}
