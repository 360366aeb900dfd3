/*
 * Asks the server to delete the card's current secret key and returns the key named in the
 * "delete" result. getJsonRequest throws IllegalStateException when the card holds no key. The
 * static builder needs no instance. Nothing here clears the key from the card or the database
 * after a successful reply.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretKeyDeleteController extends JsonRequestController<String> {

	private static final String SUBCONTROLLER = "secret_key";
	private static final String OPERATION = "delete";
	private static final String KEY = "key";

	public SecretKeyDeleteController(ServerCard card) {
		super(card, false);
	}
	
	static public JSONObject getJsonRequest_static(String key) throws JSONException {
		JSONObject param = new JSONObject();
		param.put(KEY, key);
		JSONObject jRequest = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jRequest);
	}

	@Override
	public JSONObject getJsonRequest() throws JSONException, IllegalStateException {
		if (card.getSecretKey() == null)
			throw new IllegalStateException("delete unexisting secret key");
		// The key itself is the only parameter, sent as {"secret_key": {"delete": [{"key":
		// ...}]}}.
		return getJsonRequest_static(card.getSecretKey());
	}

	@Override
	protected String parseJson(JSONObject jsonObject) throws JSONException,
			MyError {
		JSONObject j = getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		return j.getString(KEY);
	}
}
