/*
 * Fetches both "cp_access" rule lists and the active mode in one "list" call and turns them into
 * an AccessRestrictionData. The request carries one empty parameter object. parseJson walks the
 * "blacklist" and "whitelist" arrays under "rules" and builds one AccessRule per entry with its id
 * and description; each rule's mode is fixed by the array it came from, not read from the entry.
 * Results are marked cacheable, and getDataFromDB supplies a new data object instead of stored
 * rules.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionListController extends JsonRequestController<AccessRestriction.AccessRestrictionData> {
	private static final String SUBCONTROLLER = "cp_access";
	private static final String OPERATION = "list";
	private static final String NETADDR = "netaddr";
	private static final String NETMASK = "netmask";
	private static final String DESCRIPTION = "description";
	private static final String BLACK_LIST = "blacklist";
	private static final String WHITE_LIST = "whitelist";
	private static final String ID = "id";
	private static final String MODE = "mode";
	private static final String RULES = "rules";

	public RestrictionListController(ServerCard card) {
		super(card);
		cacheable = true;
	}
	
	@Override
	protected JSONObject getJsonRequest() throws JSONException, IllegalStateException {
		JSONObject param = new JSONObject();
		JSONObject jList = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jList);
	}

	@Override
	protected AccessRestriction.AccessRestrictionData parseJson(JSONObject jsonObject)
			throws JSONException, MyError {
		JSONObject operation = getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		// getJSONObject and getJSONArray throw JSONException if "rules" or either list key is
		// missing, so an empty list must still arrive as [].
		JSONObject rJO = operation.getJSONObject(RULES);
		
		AccessRestriction.AccessRestrictionData rData = new AccessRestriction.AccessRestrictionData();
		JSONArray array = rJO.getJSONArray(BLACK_LIST);
		for (int i = 0; i < array.length(); i++) {
			// Each element is cast straight to JSONObject, so a non-object entry throws
			// ClassCastException rather than JSONException.
			JSONObject rO = (JSONObject) array.get(i);
			String ip = rO.getString(NETADDR);
			String netmask = rO.getString(NETMASK);
			AccessRule aR = new AccessRule(ip, netmask);
			aR.ruleID = rO.getInt(ID);
			aR.description = rO.getString(DESCRIPTION);
			aR.mode = AccessRule.AccessMode.DenyMode;
			rData.blacklist.add(aR);
		}
		String mode = operation.getString(MODE);
		// The match ignores case, so "Blacklist" or "BLACKLIST" both select DenyMode; any other
		// string, "whitelist" included, gives AllowMode.
		rData.mode = mode.equalsIgnoreCase(BLACK_LIST) ? AccessRule.AccessMode.DenyMode : AccessRule.AccessMode.AllowMode;
		
		array = rJO.getJSONArray(WHITE_LIST);
		for (int i = 0; i < array.length(); i++) {
			JSONObject rO = (JSONObject) array.get(i);
			String ip = rO.getString(NETADDR);
			String netmask = rO.getString(NETMASK);
			AccessRule aR = new AccessRule(ip, netmask);
			aR.ruleID = rO.getInt(ID);
			aR.description = rO.getString(DESCRIPTION);
			aR.mode = AccessRule.AccessMode.AllowMode;
			rData.whitelist.add(aR);
		}
		return rData;
	}

	@Override
	protected AccessRestriction.AccessRestrictionData getDataFromDB() {
		// No rules are read from storage here; the result is a newly constructed
		// AccessRestrictionData.
		return new AccessRestriction.AccessRestrictionData();
	}
}
