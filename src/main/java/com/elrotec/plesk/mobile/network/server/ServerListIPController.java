/*
 * Fetches the server's IP addresses through the "server" subcontroller's "list_ip" operation as a
 * list of strings. The request carries one empty parameter object. parseJson copies the "ip" array
 * into a LinkedList in the order of the reply.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListIPController extends JsonRequestController<List<String>> {

	private static final String SUBCONTROLLER = "server";
	private static final String OPERATION = "list_ip";
	private static final String IP = "ip";

	public ServerListIPController(ServerCard card) {
		super(card, false);
	}

	static public JSONObject getJsonRequest_static() throws JSONException {
		JSONObject param = new JSONObject();
		JSONObject jRequest = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jRequest);
	}

	@Override
	public JSONObject getJsonRequest() throws JSONException,
			IllegalStateException {
		return getJsonRequest_static();
	}

	@Override
	protected List<String> parseJson(JSONObject jsonObject) throws JSONException, MyError {
		JSONObject j = getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		// A missing "ip" key throws JSONException; an empty array yields an empty list.
		JSONArray array = j.getJSONArray(IP);
		List<String> ipList = new LinkedList<String>();
		for (int i = 0; i < array.length(); i++) {
			// Each entry is cast to String, so a numeric or object entry throws
			// ClassCastException.
			String ip = (String)array.get(i);
			ipList.add(ip);
		}
		return ipList;
	}
}
