/*
 * Sends one new access rule to the "cp_access" create operation and yields the rule id the server
 * returns. setArgs must supply the rule first. getJsonRequest reads the rule's address, mask,
 * description and mode, parseJson reads "id" from the operation result, and onRecv writes that id
 * back into the same rule object the caller passed in. An operation error stores the reply's "ip"
 * value for getRemoteAddress.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionCreateController extends JsonRequestController<Integer> {

	private static final String SUBCONTROLLER = "cp_access";
	private static final String OPERATION = "create";
	private static final String NETADDR = "netaddr";
	private static final String NETMASK = "netmask";
	private static final String DESCRIPTION = "description";
	private static final String TYPE = "type"; //string - black/white list
	private static final String BLACK_LIST = "blacklist";
	private static final String WHITE_LIST = "whitelist";
	private static final String ID = "id";
	private static final String IP = "ip";
	private AccessRule rule;
	/**
	 * Set only by onOperationError; org.json's optString gives an empty string rather than null
	 * when "ip" is missing from the reply.
	 */
	private String remoteAddress = null;

	public RestrictionCreateController(ServerCard card) {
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
		JSONObject param = new JSONObject();
		param.put(NETADDR, rule.getIpAddress());
		param.put(NETMASK, rule.getNetmask());
		param.put(DESCRIPTION, rule.description);
		// DenyMode is sent as "blacklist"; every other mode, a null mode included, is sent as
		// "whitelist".
		param.put(TYPE, rule.mode == AccessRule.AccessMode.DenyMode ? BLACK_LIST : WHITE_LIST);

		JSONObject jCreate = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jCreate);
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
	
	@Override
	public void onRecv(String response) {
		super.onRecv(response);
		// A null result leaves the rule's existing ruleID untouched.
		if (data != null)
			rule.ruleID = data;
	}
}
