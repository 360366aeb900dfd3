/*
 * Asks a server for its general information and statistics with a single XML packet and parses the
 * reply into a ServerInfo that is cached per card in the Database. getXmlRequest writes the
 * packet, and parseXml walks the reply once, collecting status, error code and text and the info
 * fields. Errors are raised only after the document ends. process stores a successful result
 * before the superclass handles it, and getDataFromDB returns the stored copy.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.XmlRequestController;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlInfoController extends XmlRequestController<ServerInfo>
{
	protected static final String VALUE_VERSION = "1.6.3.5";

	private static final String TAG_GET = "get";
	private static final String TAG_STAT = "stat";
	private static final String TAG_GEN_INFO = "gen_info";
	private static final String TAG_PLESK_NAME = "plesk_name";
	private static final String TAG_PLESK_VERSION = "plesk_version";
	private static final String TAG_PLESK_OS = "plesk_os";
	private static final String TAG_PLESK_OS_VERSION = "plesk_os_version";
	private static final String TAG_PLESK_BUILD = "plesk_build";
	private static final String TAG_OS_RELEASE = "os_release";
	private static final String TAG_VEID = "veid";
	private static final String TAG_CPU = "cpu";
	private static final String TAG_INSIDE_VZ = "inside_vz";
	private static final String TAG_MODE = "mode";

	public XmlInfoController(ServerCard card)
	{
		super(card, true);
	}

	@Override
	protected void getXmlRequest(XmlSerializer serializer) throws IOException
	{
		serializer.startTag(null, "packet");
		serializer.attribute(null, "version", VALUE_VERSION);

		serializer.startTag(null, "server");
			serializer.startTag(null, TAG_GET);
				serializer.startTag(null, TAG_GEN_INFO);
				serializer.endTag(null, TAG_GEN_INFO);
				serializer.startTag(null, TAG_STAT);
				serializer.endTag(null, TAG_STAT);
			serializer.endTag(null, TAG_GET);
		serializer.endTag(null, "server");

		serializer.endTag(null, "packet");
	}

	@Override
	protected ServerInfo parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError
	{
		int    eventType = parser.getEventType();

		ServerInfo serverInfo = null;
		boolean errorStatus = false;
		boolean operationErrorStatus = false;

		String errorCode = null;
		String errorText = null;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String name = parser.getName();

			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase("status"))
					{
						String statusText = parser.nextText();

						if (statusText.equalsIgnoreCase("error"))
						{
							// The status element's depth tells a packet-level error (depth 1 to 3)
							// from an operation error (depth 4 or more), e.g.
							// packet/server/get/result/status sits at depth 5.
							if (parser.getDepth() < 4)
								errorStatus = true;
							else
								operationErrorStatus = true;
						}
						else if (statusText.equalsIgnoreCase("ok"))
						{
							// Only an "ok" status at depth 5 creates the ServerInfo. The info tags
							// below call setters on it, so they need such a status earlier in the
							// document or they hit a null serverInfo.
							if (parser.getDepth() == 5)
								serverInfo = new ServerInfo();
						}
						else
							throw processWrongStatusError(statusText);
					}
					else if (name.equalsIgnoreCase("errcode"))
						errorCode = parser.nextText();
					else if (name.equalsIgnoreCase("errtext"))
						errorText = parser.nextText();
					else if (name.equalsIgnoreCase(TAG_PLESK_NAME))
						serverInfo.setPleskName(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_PLESK_VERSION))
						serverInfo.setPleskVersion(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_PLESK_OS))
						serverInfo.setOSname(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_PLESK_OS_VERSION))
						serverInfo.setOSversion(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_PLESK_BUILD))
						serverInfo.setPleskBuild(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_OS_RELEASE))
						serverInfo.setOSrelease(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_VEID))
						serverInfo.setVeID(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_CPU))
						serverInfo.setCPU(parser.nextText());
					else if (name.equalsIgnoreCase(TAG_INSIDE_VZ))
						serverInfo.setInVZ(Boolean.valueOf(parser.nextText()));
					else if (name.equalsIgnoreCase(TAG_MODE))
						serverInfo.setMode(parser.nextText());
					break;
			}
			eventType = parser.next();
		}

		// Errors are decided only after the whole document is read. Packet errors, and operation
		// errors 1030 or 1005, go through processStatusError; other operation errors become
		// REQUEST_ERROR. An error status needs a numeric errcode: a missing one throws
		// NullPointerException or NumberFormatException.
		if ((operationErrorStatus && (errorCode.equalsIgnoreCase("1030") ||
				errorCode.equalsIgnoreCase("1005"))) ||
				errorStatus)
			throw processStatusError(Integer.valueOf(errorCode), errorText);
		else if (operationErrorStatus)
			throw new MyError(MyError.REQUEST_ERROR, Integer.valueOf(errorCode), errorText);

		// Returns null when the document carried neither an error status nor an "ok" status at
		// depth 5.
		return serverInfo;
	}

	@Override
	protected ServerInfo getDataFromDB()
	{
		// Returns the ServerInfo last stored by process for this card.
		return Database.getInstance().getServerInfo(card.getID());
	}

	@Override
	protected boolean process(ServerInfo requested)
	{
		// Caches the parsed info under the card ID before delegating, so getDataFromDB reflects
		// the latest successful response.
		Database.getInstance().setServerInfo(card.getID(), requested);
		return super.process(requested);
	}
}
