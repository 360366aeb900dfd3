/*
 * Removes one access rule from the "cp_access" subcontroller by its id and returns the id found in
 * the "delete" operation result. setArgs must supply the rule first. Only its ruleID is sent, so
 * the rule should carry the id the server assigned, as set by the create or list controllers. An
 * operation error stores the reply's "ip" value for getRemoteAddress.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionDeleteController extends JsonRequestController<Integer> {

	private static final String SUBCONTROLLER = "cp_access";
	private static final String OPERATION = "delete";
	private static final String ID = "id";
	private static final String IP = "ip";
	private AccessRule rule;
	private String remoteAddress = null;

	public RestrictionDeleteController(ServerCard card) {
		super(card);
	}

	public void setArgs(AccessRule rule) {
		this.rule = rule;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	protected JSONObject getJsonRequest() throws JSONException, IllegalStateException {
		if (rule == null)
			throw new IllegalArgumentException("setArgs() method should be called before");
		// The request shape is {"cp_access": {"delete": [{"id": ruleID}]}}; the rule's address,
		// mask and description are not sent.
		JSONObject param = new JSONObject().put(ID, rule.ruleID);
		JSONObject j = new JSONObject().put(OPERATION,
				new JSONArray().put(param));

		return new JSONObject().put(SUBCONTROLLER, j);
	}

	@Override
	protected Integer parseJson(JSONObject jsonObject) throws JSONException,
			MyError {
		JSONObject j = getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		return j.getInt(ID);
	}
	
	@Override
	protected void onOperationError(JSONObject jsonObject) throws JSONException,
			MyError {
		remoteAddress = jsonObject.optString(IP);
	}
}
