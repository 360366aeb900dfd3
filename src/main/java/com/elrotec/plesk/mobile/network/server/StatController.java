/*
 * Fetches server resource statistics (memory, swap, disk devices, load average, uptime, client and
 * domain counts) over the JSON protocol and keeps the last result per server card in the Database.
 * getJsonRequest sends an empty get_stat operation. parseJson pulls that operation's result with
 * getOperation, checks every number and builds a ServerStat. process stores the parsed value
 * before handing it to the superclass, and getDataFromDB reads the stored copy back, which is why
 * the constructor marks the controller cacheable.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatController extends JsonRequestController<ServerStat>
{
	private static final String SUBCONTROLLER = "server";
	private static final String OPERATION = "get_stat";

	private static final String MEM = "mem";
	private static final String TOTAL = "total";
	private static final String USED = "used";
	private static final String FREE = "free";
	private static final String SHARED = "shared";
	private static final String CACHED = "cached";
	private static final String BUFFER = "buffer";
	private static final String SWAP = "swap";

	private static final String DISKSPACE = "diskspace";
	private static final String NAME = "name";

	private static final String LOAD_AVG = "load_avg";
	private static final String L1 = "l1";
	private static final String L5 = "l5";
	private static final String L15 = "l15";

	private static final String UPTIME = "uptime";
	private static final String CLIENTS = "clients";
	private static final String DOMAINS = "domains";

	/**
	 * Builds {"server":{"get_stat":[{}]}}: one operation entry with an empty parameter object. It
	 * is static so the request can be composed without a controller instance.
	 */
	public static JSONObject getJsonRequest_static() throws JSONException
	{
		JSONObject param = new JSONObject();

		JSONArray jaOperation = new JSONArray();
		jaOperation.put(param);

		JSONObject jSubcontroller = new JSONObject().put(OPERATION, jaOperation);

		return new JSONObject().put(SUBCONTROLLER, jSubcontroller);
	}

	public StatController(ServerCard card)
	{
		super(card);
		// Marks the controller as cacheable, so the superclass may use the Database copy returned
		// by getDataFromDB.
		cacheable = true;
	}

	@Override
	protected ServerStat getDataFromDB()
	{
		return Database.getInstance().getServerStat(card.getID());
	}

	@Override
	protected boolean process(ServerStat requested)
	{
		// Persists the fresh statistics under the card ID before the superclass handles them, so a
		// later getDataFromDB returns this result.
		Database.getInstance().setServerStat(card.getID(), requested);
		return super.process(requested);
	}

	@Override
	public JSONObject getJsonRequest() throws JSONException
	{
		return getJsonRequest_static();
	}

	@Override
	protected ServerStat parseJson(JSONObject jRet) throws JSONException, MyError
	{
		JSONObject jResult = getOperation(jRet, SUBCONTROLLER, OPERATION);

		// getJSONObject, getJSONArray and getInt throw JSONException when a section is missing or
		// has the wrong type; only values that are present are range-checked below.
		JSONObject jMem = jResult.getJSONObject(MEM);
		JSONObject jSwap = jResult.getJSONObject(SWAP);
		JSONArray jDiskSpace = jResult.getJSONArray(DISKSPACE);
		JSONObject jLoadAvg = jResult.getJSONObject(LOAD_AVG);

		int    uptime      = jResult.getInt(UPTIME);
		int    clients     = jResult.getInt(CLIENTS);
		int    domains     = jResult.getInt(DOMAINS);

		long   memTotal    = jMem.getLong(TOTAL);
		long   memUsed     = jMem.getLong(USED);
		long   memFree     = jMem.getLong(FREE);
		long   memShared   = jMem.getLong(SHARED);
		long   memCached   = jMem.getLong(CACHED);
		long   memBuffer   = jMem.getLong(BUFFER);

		long   swapTotal   = jSwap.getLong(TOTAL);
		long   swapUsed    = jSwap.getLong(USED);
		long   swapFree    = jSwap.getLong(FREE);

		// Load averages are narrowed to float. The later !(l1 >= 0) test rejects NaN as well as
		// negatives, because any comparison with NaN is false.
		float  l1          = (float)jLoadAvg.getDouble(L1);
		float  l5          = (float)jLoadAvg.getDouble(L5);
		float  l15         = (float)jLoadAvg.getDouble(L15);

		List<ServerStat.Device> diskspace = new ArrayList<ServerStat.Device>(jDiskSpace.length());
		// Set to false at the first invalid disk entry; the error is thrown by the shared check
		// below rather than inside the loop.
		boolean correctDiskValues = true;

		for (int i = 0; i < jDiskSpace.length(); i++)
		{
			JSONObject jDisk   = jDiskSpace.getJSONObject(i);

			String diskName  = jDisk.getString(NAME);
			long   diskTotal = jDisk.getLong  (TOTAL);
			long   diskUsed  = jDisk.getLong  (USED);
			long   diskFree  = jDisk.getLong  (FREE);

			// The break leaves the remaining disks unread, since the whole response is rejected
			// anyway.
			if (diskTotal < 0 || diskUsed < 0 || diskFree < 0 || diskName == null)
			{
				correctDiskValues = false;
				break;
			}

			diskspace.add(new ServerStat.Device(diskName, diskTotal, diskUsed, diskFree));
		}

		// A single negative or NaN value anywhere rejects the response with INTERNAL_SERVER_ERROR
		// "Wrong value", so no partial ServerStat is returned. Zero is accepted everywhere.
		if (memTotal < 0 || memUsed < 0 || memFree < 0 || memShared < 0 || memCached < 0 || memBuffer < 0 ||
				swapTotal < 0 || swapUsed < 0 || swapFree < 0 || !(l1 >= 0) || !(l5 >= 0) || !(l15 >= 0) ||
				clients < 0 || domains < 0 || uptime < 0 || !correctDiskValues)
			throw new MyError(MyError.INTERNAL_SERVER_ERROR, "Wrong value");

		ServerStat ss = new ServerStat();
		// setMem takes buffer before cached, the reverse of the order they are read from JSON;
		// keep this order when editing.
		ss.setMem        (memTotal, memUsed, memFree, memShared, memBuffer, memCached);
		ss.setSwap       (swapTotal, swapUsed, swapFree);
		ss.setCPULoad    (l1, l5, l15);
		ss.setUptime     (uptime);
		ss.setClientsAndDomains(clients, domains);
		ss.setDevices    (diskspace);

		return ss;
	}
}
