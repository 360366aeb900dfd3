/*
 * Fetches the server's general information with a server/get_info request and keeps it per card:
 * getJsonRequest builds the request, parseJson turns the answer's operation result into a
 * ServerInfo, and process saves that under the card's id before passing it to the superclass.
 * getDataFromDB reads the same row back.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON counterpart of XmlInfoController: panel name and version, OS, build, CPU and VZ details.
 * The result is stored in the same database row.
 */
public class InfoController extends JsonRequestController<ServerInfo>
{
	private static final String SUBCONTROLLER = "server";
	private static final String OPERATION = "get_info";

	private static final String PLESK_NAME = "plesk_name";
	private static final String PLESK_VERSION = "plesk_version";
	private static final String PLESK_BUILD = "plesk_build";
	private static final String PLESK_OS = "plesk_os";
	private static final String PLESK_OS_VERSION = "plesk_os_version";
	private static final String OS_RELEASE = "os_release";
	private static final String CPU = "cpu";
	private static final String INSIDE_VZ = "inside_vz";
	private static final String VEID = "veid";
	private static final String MODE = "mode";

	public InfoController(ServerCard card)
	{
		super(card);
	}

	@Override
	protected ServerInfo getDataFromDB()
	{
		return Database.getInstance().getServerInfo(card.getID());
	}

	@Override
	protected boolean process(ServerInfo requested)
	{
		// Overwrites the row getDataFromDB reads, keyed by the card's id, then delegates to the
		// superclass.
		Database.getInstance().setServerInfo(card.getID(), requested);
		return super.process(requested);
	}

	@Override
	protected JSONObject getJsonRequest() throws JSONException
	{
		// Produces {"server":{"get_info":[{}]}}: one operation call with no parameters.
		JSONObject jSubcontroller = new JSONObject().put(OPERATION, new JSONArray().put(new JSONObject()));

		return new JSONObject().put(SUBCONTROLLER, jSubcontroller);
	}

	@Override
	protected ServerInfo parseJson(JSONObject jRet) throws JSONException, MyError
	{
		JSONObject jResult = getOperation(jRet, SUBCONTROLLER, OPERATION);

		ServerInfo serverInfo = new ServerInfo();
		// Every field is required: a missing key makes getString or getBoolean throw JSONException
		// and no ServerInfo is returned.
		serverInfo.setPleskName(jResult.getString(PLESK_NAME));
		serverInfo.setPleskVersion(jResult.getString(PLESK_VERSION));
		serverInfo.setPleskBuild(jResult.getString(PLESK_BUILD));
		serverInfo.setOSname(jResult.getString(PLESK_OS));
		serverInfo.setOSversion(jResult.getString(PLESK_OS_VERSION));
		serverInfo.setOSrelease(jResult.getString(OS_RELEASE));
		serverInfo.setCPU(jResult.getString(CPU));
		// org.json's getBoolean also accepts the strings "true" and "false", in any case.
		serverInfo.setInVZ(jResult.getBoolean(INSIDE_VZ));
		serverInfo.setVeID(jResult.getString(VEID));
		serverInfo.setMode(jResult.getString(MODE));

		return serverInfo;
	}
}
