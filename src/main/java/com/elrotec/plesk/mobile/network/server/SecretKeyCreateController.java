/*
 * Asks the server to issue a secret key, with this device's UID as its description, and stores the
 * key in the card and the database. getJsonRequest refuses to run when the card already holds a
 * key. parseJson reads "key" from the "create" result, and process saves it before the base class
 * handles the result.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.UID;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretKeyCreateController extends JsonRequestController<String> {
	
	private static final String SUBCONTROLLER = "secret_key";
	private static final String OPERATION = "create";
	private static final String DESCRIPTION = "description";
	private static final String KEY = "key";

	public SecretKeyCreateController(ServerCard card) {
		super(card);
	}

	/**
	 * Uses no controller state; the description is the only parameter, as {"secret_key":
	 * {"create": [{"description": ...}]}}.
	 */
	static public JSONObject getJsonRequest_static(String description) throws JSONException {
		JSONObject param = new JSONObject();
		param.put(DESCRIPTION, description);
		JSONObject jCreate = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jCreate);
	}
	
	@Override
	public JSONObject getJsonRequest() throws JSONException, IllegalStateException {
		if (card.getSecretKey() != null)
			throw new IllegalStateException("re-request secret key");
		String uid = UID.getUID();
		return getJsonRequest_static(uid);
	}

	@Override
	protected String parseJson(JSONObject jsonObject) throws JSONException,
			MyError {
		JSONObject j = getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		return j.getString(KEY);
	}
	
	@Override
	protected boolean process(String data) {
		// The key is set on the card before setCredentials, so the credentials written from the
		// card include it.
		card.setSecretKeyAuth(data);
		Database.getInstance().setCredentials(card);
		return super.process(data);
	}
}
