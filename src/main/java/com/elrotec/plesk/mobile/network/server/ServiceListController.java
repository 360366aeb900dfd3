/*
 * Fetches the service list through the "service" "list" operation and builds one PleskService per
 * entry. The request is a single empty parameter object. parseJson reads "id", "title" and "state"
 * from each element of the "services" array and keeps the order of the reply. Results are marked
 * cacheable for the base class.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.PleskService;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListController extends JsonRequestController<List<PleskService>> {
	private static final String SUBCONTROLLER = "service";
	private static final String OPERATION = "list";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String STATE = "state";
	private static final String SERVICES = "services";
	private static final String ERROR = "error";

	public ServiceListController(ServerCard card) {
		super(card);
		cacheable = true;
	}

	static public JSONObject getJsonRequest_static() throws JSONException {
		JSONObject param = new JSONObject();
		JSONObject jList = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jList);
	}

	@Override
	public JSONObject getJsonRequest() throws JSONException {
		return getJsonRequest_static();
	}

	@Override
	protected List<PleskService> parseJson(JSONObject jsonObject)
			throws JSONException, MyError {
		JSONArray j = getOperation(jsonObject, SUBCONTROLLER, OPERATION)
				.getJSONArray(SERVICES);

		List<PleskService> services = new LinkedList<PleskService>();
		for (int i = 0; i < j.length(); i++) {
			// getJSONObject throws JSONException for a non-object entry, which aborts the whole
			// list.
			JSONObject serviceJsonObject = j.getJSONObject(i);
			// The "id", "title" and "state" keys are required; a missing one throws JSONException
			// and no partial list is returned.
			String id = serviceJsonObject.getString(ID);
			String title = serviceJsonObject.getString(TITLE);
			String state = serviceJsonObject.getString(STATE);
			// An entry with an "error" key uses the four-argument constructor carrying that text;
			// an entry without it uses the three-argument form.
			PleskService s = serviceJsonObject.has(ERROR) ? new PleskService(
					id, title, state,
					serviceJsonObject.getString(ERROR)) : new PleskService(id,
					title, state);
			services.add(s);
		}
		return services;
	}
}
