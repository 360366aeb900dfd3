/*
 * Sends new values for one existing access rule through the "cp_access" update operation and
 * returns the id from the result. setArgs must supply the rule first. The request carries the
 * rule's id together with its address, mask, description and list type, so the rule needs the
 * server-assigned ruleID. An operation error stores the reply's "ip" value for getRemoteAddress.
 * Unlike the create controller, nothing here writes the result back into the rule.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionUpdateController extends JsonRequestController<Integer> {

	private static final String SUBCONTROLLER = "cp_access";
	private static final String OPERATION = "update";
	private static final String NETADDR = "netaddr";
	private static final String NETMASK = "netmask";
	private static final String DESCRIPTION = "description";
	private static final String BLACK_LIST = "blacklist";
	private static final String WHITE_LIST = "whitelist";
	private static final String ID = "id";
	private static final String TYPE = "type"; //string - black/white list
	private static final String IP = "ip";
	private AccessRule rule;
	private String remoteAddress = null;

	public RestrictionUpdateController(ServerCard card) {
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
		// ruleID selects the rule to change; the other fields carry its new values.
		param.put(ID, rule.ruleID);
		// DenyMode is sent as "blacklist"; any other mode, a null mode included, is sent as
		// "whitelist".
		param.put(TYPE, rule.mode == AccessRule.AccessMode.DenyMode ? BLACK_LIST : WHITE_LIST);

		JSONObject jUpdate = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jUpdate);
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
