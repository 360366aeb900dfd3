/*
 * Downloads a public XML extension feed and extracts file name, version and release for the
 * Windows and Linux packages whose file name starts with "plesk-mobile". sendRequest bypasses the
 * request body and hands the feed URL to a RetrieveFeedTask with this controller. parse converts
 * the downloaded text into a pull parser, and parseXml walks it once. A file_name tag decides
 * which package the following version and release tags belong to.
 */
package com.elrotec.plesk.mobile.network.server;

import android.util.Xml;

import com.elrotec.plesk.mobile.logic.server.FeedXML;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlFeedController extends RequestController<FeedXML>
{
	private static final String XML_FEED_URL = "http://feed.vendor.example/extensions/feed.xml";
	private static final String TAG_FILE_NAME = "file_name";
	private static final String TEXT_PLESK_MOBILE = "plesk-mobile";
	private static final String TAG_VERSION = "version";
	private static final String TAG_RELEASE = "release";

	/**
	 * Records which package the most recent file_name tag matched; version and release tags are
	 * assigned to that package or dropped under NONE.
	 */
	private enum PackageClass
	{
		NONE,
		WIN,
		LINUX
	}

	public XmlFeedController()
	{
		// There is no server card, since the feed is a fixed public URL.
		super(null, false);
	}

	@Override
	protected void sendRequest(String req)
	{
		RetrieveFeedTask task = new RetrieveFeedTask(this);
		task.execute(new String[]{getURL().toString()});
	}

	@Override
	protected URL getURL()
	{
		URL url;
		try
		{
			// The current milliseconds are appended, e.g. "...feed.xml?timestamp=1700", so each
			// call produces a different URL.
			String addStamp = "?timestamp=" + System.currentTimeMillis();
			url = new URL(XML_FEED_URL + addStamp);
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
		return NetworkConnection.Protocol.XML;
	}

	@Override
	protected String getRequest()
	{
		return "";
	}

	@Override
	protected FeedXML parse(String msg) throws MyError
	{
		try
		{
			// msg.getBytes() uses the platform charset, and the null encoding lets the parser
			// choose the document's encoding.
			ByteArrayInputStream   bais  = new ByteArrayInputStream(msg.getBytes());
			XmlPullParser          parser = Xml.newPullParser();

			parser.setInput(bais, null);

			return parseXml(parser);
		}
		catch (XmlPullParserException | IOException e)
		{
			DLog.e(this, e);
			throw processException(e);
		}
	}

	private FeedXML parseXml(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FeedXML feedXML = new FeedXML();
		PackageClass packageClass = PackageClass.NONE;

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// getName is null for text and end-document events, but it is only used in the
			// START_TAG branch.
			String name = parser.getName();

			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase(TAG_FILE_NAME))
					{
						String fileName = parser.nextText();

						// A file name without the prefix resets to NONE, so its version and
						// release tags are skipped rather than attached to the previous package.
						if (fileName.startsWith(TEXT_PLESK_MOBILE))
						{
							// "win" anywhere in the name selects Windows; every other prefixed
							// name is treated as Linux. If several entries match, the later one
							// overwrites the fields.
							if (fileName.contains("win"))
							{
								feedXML.fileNameWin = fileName;
								packageClass = PackageClass.WIN;
							}
							else
							{
								feedXML.fileNameLinux = fileName;
								packageClass = PackageClass.LINUX;
							}
						}
						else
						{
							packageClass = PackageClass.NONE;
						}
					}
					else if (name.equalsIgnoreCase(TAG_VERSION))
					{
						if (packageClass == PackageClass.WIN)
							feedXML.versionWin = parser.nextText();
						else if (packageClass == PackageClass.LINUX)
							feedXML.versionLinux = parser.nextText();
					}
					else if (name.equalsIgnoreCase(TAG_RELEASE))
					{
						if (packageClass == PackageClass.WIN)
							feedXML.releaseWin = parser.nextText();
						else if (packageClass == PackageClass.LINUX)
							feedXML.releaseLinux = parser.nextText();
					}
					break;
			}
			eventType = parser.next();
		}

		return feedXML;
	}
}
