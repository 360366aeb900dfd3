/*
 * Fetches per-service traffic counters (bytes in and out for each service label) through the
 * "stats"/"traffic" JSON operation and caches the list per server card in the Database. The
 * request is refused for protocol versions older than 1.1.0. parseJson turns every key of the
 * operation result except "status" into one TrafficData. process stores the list before the
 * superclass sees it, and getDataFromDB returns the stored copy.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.TrafficData;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficController extends JsonRequestController<List<TrafficData>>
{
	private static final String SUBCONTROLLER = "stats";
	private static final String OPERATION = "traffic";

	private static final String IN  = "in";
	private static final String OUT = "out";

	/**
	 * Builds {"stats":{"traffic":[{}]}}: a single traffic operation with no parameters.
	 */
	public static JSONObject getJsonRequest_static() throws JSONException
	{
		JSONObject param = new JSONObject();

		JSONArray jaOperation = new JSONArray();
		jaOperation.put(param);

		JSONObject jSubcontroller = new JSONObject().put(OPERATION, jaOperation);

		return new JSONObject().put(SUBCONTROLLER, jSubcontroller);
	}

	public TrafficController(ServerCard card)
	{
		super(card);
		// Enables use of the cached Database copy through getDataFromDB.
		cacheable = true;
	}

	@Override
	protected List<TrafficData> getDataFromDB()
	{
		return Database.getInstance().getServerTraffic(card.getID());
	}

	@Override
	protected boolean process(List<TrafficData> requested)
	{
		// Stores the list under the card ID first, so the cache reflects the latest successful
		// response.
		Database.getInstance().setServerTraffic(card.getID(), requested);

		return super.process(requested);
	}

	@Override
	protected JSONObject getJsonRequest() throws JSONException
	{
		// Rejects a card whose protocol version is below 1.1.0 with IllegalStateException before
		// any request is built.
		if (card.getProtocolVersion().less(Version.v_1_1_0))
			throw new IllegalStateException("Unsupported protocol version");
		return getJsonRequest_static();
	}

	@Override
	protected List<TrafficData> parseJson(JSONObject jRet) throws JSONException, MyError
	{
		JSONObject jResults = getOperation(jRet, SUBCONTROLLER, OPERATION);

		// The result object holds "status" next to the per-service entries (http, ftp, smtp,
		// pop3_imap). Removing it leaves only service labels as keys.
		jResults.remove("status");

		// The list follows the key iteration order of the result object, so callers should not
		// rely on a fixed service order.
		List<TrafficData> trs = new ArrayList<TrafficData>(jResults.length());
		Iterator<String> it = jResults.keys();

		while (it.hasNext())
		{
			String  serviceLabel = it.next();
			// Each remaining value must be a JSON object; any other value fails this cast with
			// ClassCastException rather than JSONException.
			JSONObject jdata = (JSONObject) jResults.get(serviceLabel);
			long in  = jdata.getLong(IN);
			long out = jdata.getLong(OUT);

			trs.add(new TrafficData(serviceLabel, in, out));
		}

		return trs;
	}
}
