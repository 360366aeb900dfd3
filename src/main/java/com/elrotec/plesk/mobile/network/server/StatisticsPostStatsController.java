/*
 * Reports the user's servers (their IPs, license, Plesk version and a request_trial flag that is
 * always false) to a fixed statistics endpoint as JSON, together with a SHA-256 hex digest of the
 * device identifier. The reply lists, per server, the days remaining and its IPs, which parseJson
 * turns into ServerWithIP entries. setServers must be called before the request is built;
 * otherwise getJsonRequest throws IllegalStateException. parse routes the reply's status: "ok"
 * goes to parseJson, "error" to processStatusError, and anything else to processWrongStatusError.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.DLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsPostStatsController extends RequestController<List<StatisticsPostStatsController.ServerWithIP>>
{
	/**
	 * Key names and the error status value found in the reply's top-level object.
	 */
	private static class ParseConstants
	{
		public static final String STATUS = "status";
		public static final String ERROR  = "error";
		public static final String ERRTEXT = "errtext";
		public static final String ERRCODE = "errcode";
	}

	private static final String OK = "ok";

	/**
	 * One entry per server in the reply. lastUpdate holds the local clock in milliseconds at parse
	 * time, not a value sent by the endpoint.
	 */
	public static class ServerWithIP
	{
		public List<String> ips;
		public int daysRemained;
		public long lastUpdate;
	}

	private static final String PMSC_URL_RELEASE = "https://stats.vendor.example/api/postUsage";
	private static final String PMSC_URL_DEBUG = "https://stats-debug.vendor.example/api/postUsage";
	private static final String PMSC_URL = "https://stats.vendor.example/api/postUsage";
	private static final String APP_NAME = "monitor";

	private static final String APP = "app";
	private static final String REQUEST_TRIAL = "request_trial";
	private static final String IMEI_HASH = "imei_hash";
	private static final String APP_VERSION = "app_version";
	private static final String IP = "ip";
	private static final String LICENSE = "license";
	private static final String VERSION = "version";
	private static final String SERVERS = "servers";
	private static final String DAYS_REMAINED = "days_remained";

	/**
	 * Stays null until setServers is called; getJsonRequest checks for that.
	 */
	private List<Server> servers = null;
	/**
	 * Lowercase hex SHA-256 of the constructor's identifier; it stays null when the identifier was
	 * null or the digest algorithm is unavailable.
	 */
	private String imei256 = null;

	public StatisticsPostStatsController(String imei)
	{
		// The card only carries the endpoint URL; getURL returns the same constant directly.
		super(new ServerCard("", PMSC_URL, "", ""), false);
		if (imei != null)
			imei256 = sha256Encoding(imei);
	}

	/**
	 * Produces
	 * {"app":"monitor","imei_hash":...,"servers":[{"ip":[...],"license":...,"request_trial":false,"version":...}],"app_version":...}.
	 * Every Server must supply non-null getIps() and getInfo(), because both are dereferenced.
	 */
	public static JSONObject getJsonRequest_static(List<Server> servers, String imei) throws JSONException
	{
		JSONArray jaServers = new JSONArray();
		for (Server server : servers)
		{
			List<String> ips = server.getIps();
			JSONArray jaIPs = new JSONArray();
			for (String ip : ips)
				jaIPs.put(ip);

			JSONObject jServer = new JSONObject().put(IP, jaIPs);
			jServer.put(LICENSE, server.getLicense());
			jServer.put(REQUEST_TRIAL, false);
			jServer.put(VERSION, server.getInfo().getPleskVersionString());
			jaServers.put(jServer);
		}

		JSONObject jRequest = new JSONObject().put(APP, APP_NAME);
		jRequest.put(IMEI_HASH, imei);
		jRequest.put(SERVERS, jaServers);
		jRequest.put(APP_VERSION, "1.0.2");

		return jRequest;
	}

	private static String sha256Encoding(String data)
	{
		String ret = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// getBytes() uses the platform default charset, so the digest depends on that charset
			// for non-ASCII input.
			md.update(data.getBytes());

			byte bytes[] = md.digest();

			//convert to string
			StringBuilder sb = new StringBuilder();
			// Adding 0x100 forces a three-digit hex string so substring(1) keeps the leading zero.
			// For example, byte 0x0a becomes 0x10a, "10a" becomes "0a", and 32 bytes give 64
			// characters.
			for(byte b : bytes)
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

			ret = sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public void setServers(List<Server> servers)
	{
		this.servers = servers;
	}

	@Override
	protected URL getURL()
	{
		URL url;
		try
		{
			url = new URL(PMSC_URL);
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
		return url;
	}

	@Override
	protected NetworkConnection.Protocol getProtocol()
	{
		return NetworkConnection.Protocol.JSON;
	}

	@Override
	protected String getRequest() throws Exception
	{
		return getJsonRequest().toString();
	}

	@Override
	protected List<ServerWithIP> parse(String msg) throws MyError
	{
		try
		{
			JSONObject jRet = new JSONObject(msg);

			String status = jRet.getString(ParseConstants.STATUS);
			switch(status)
			{
				case ParseConstants.ERROR:
					// Any error reply is reported as status 1, with the text built as "errcode
					// errtext"; processStatusError below maps status 1 to its own MyError.
					throw processStatusError(1, jRet.getString(ParseConstants.ERRCODE) + " " + jRet.getString(ParseConstants.ERRTEXT));

				case OK:
					return parseJson(jRet);

				default:
					throw processWrongStatusError(status);
			}
		}
		catch (JSONException e)
		{
			DLog.e(this, e);
			// Malformed JSON or a missing status, servers, days_remained or ip key ends up here
			// and is converted by processException.
			throw processException(e);
		}
	}

	@Override
	protected MyError processStatusError(int status, String errtext)
	{
		switch(status)
		{
			// Only status 1, the value parse uses for error replies, gets the MyError with
			// category 4; every other status falls back to the superclass mapping.
			case 1:  return new MyError(4, status, errtext);
			default: return super.processStatusError(status, errtext);
		}
	}

	public JSONObject getJsonRequest() throws JSONException
	{
		if (this.servers == null)
			throw new IllegalStateException("must call setServers(...) before");

		return getJsonRequest_static(servers, imei256);
	}

	protected List<ServerWithIP> parseJson(JSONObject jRet) throws JSONException, MyError
	{
		// Each reply entry must hold an integer days_remained and an ip array; a missing key
		// throws JSONException, which parse converts.
		JSONArray jaServers = jRet.getJSONArray(SERVERS);

		List<ServerWithIP> servers = new ArrayList<ServerWithIP>();
		for (int i = 0; i < jaServers.length(); i++)
		{
			JSONObject jServer = jaServers.getJSONObject(i);

			ServerWithIP server = new ServerWithIP();
			server.daysRemained = jServer.getInt(DAYS_REMAINED);
			server.lastUpdate   = System.currentTimeMillis();

			server.ips = new ArrayList<String>();
			JSONArray jaIPs = jServer.getJSONArray(IP);
			for (int j = 0; j < jaIPs.length(); j++)
			{
				String ip = jaIPs.getString(j);
				server.ips.add(ip);
			}

			servers.add(server);
		}

		return servers;
	}
}
