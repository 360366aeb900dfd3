/*
 * Fetches the public extension feed and pulls the mobile module's entry (file name, version,
 * release) into a FeedJSON. sendRequest ignores the built request text and passes the URL from
 * getURL to a RetrieveFeedTask, whose result reaches parse. getRequest returns an empty string
 * because the feed is fetched by URL alone.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.FeedJSON;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.DLog;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFeedController extends RequestController<FeedJSON>
{
	private static final String JSON_FEED_URL = "http://feed.vendor.example/extensions/feed.json";
	private static final String KEY_SYSTEM = "system";
	private static final String KEY_FILE_NAME = "file_name";
	private static final String TEXT_PLESK_MOBILE = "plesk-mobile";
	private static final String KEY_VERSION = "version";
	private static final String KEY_RELEASE = "release";

	public JSONFeedController()
	{
		// No ServerCard: the feed comes from a fixed public URL.
		super(null, false);
	}

	@Override
	protected void sendRequest(String req)
	{
		// The req argument is not used; the request is a plain fetch of the URL.
		RetrieveFeedTask task = new RetrieveFeedTask(this);
		task.execute(new String[]{getURL().toString()});
	}

	@Override
	protected URL getURL()
	{
		URL url;
		try
		{
			// A fresh millisecond timestamp makes every request URL distinct, so a cached copy of
			// the feed is not served.
			String addStamp = "?timestamp=" + System.currentTimeMillis();
			url = new URL(JSON_FEED_URL + addStamp);
		}
		catch (MalformedURLException e)
		{
			// getURL declares no checked exception, so a malformed URL is rethrown unchecked.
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
	protected String getRequest()
	{
		return "";
	}

	/**
	 * The feed is a JSON array of extensions, which RetrieveFeedTask hands over wrapped as
	 * {"system":[...]}. The first entry whose file name starts with "plesk-mobile" is taken.
	 */
	@Override
	protected FeedJSON parse(String msg) throws MyError
	{
		try
		{
			JSONArray extensions = new JSONObject(msg).getJSONArray(KEY_SYSTEM);
			// When no entry matches, the FeedJSON is returned without these three fields set here.
			FeedJSON feedJSON = new FeedJSON();

			for (int i = 0; i < extensions.length(); i++)
			{
				JSONObject extension = extensions.getJSONObject(i);
				// getString throws when an entry lacks file_name, which fails the whole parse
				// instead of skipping that entry.
				String fileName = extension.getString(KEY_FILE_NAME);

				if (fileName.startsWith(TEXT_PLESK_MOBILE))
				{
					feedJSON.fileName = fileName;
					feedJSON.version = extension.getString(KEY_VERSION);
					feedJSON.release = extension.getString(KEY_RELEASE);
					break;
				}
			}

			return feedJSON;
		}
		catch (JSONException e)
		{
			DLog.e(this, e);
			// Malformed JSON or any missing key ends here and is turned into a MyError.
			throw processException(e);
		}
	}
}
