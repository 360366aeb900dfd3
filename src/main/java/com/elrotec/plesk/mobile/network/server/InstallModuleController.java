package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.XmlRequestController;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Installs the mobile module through the panel XML API, since the module's own API does not exist
 * before. The package comes from the extension feed (useExtore) or from the Windows feed. The
 * login and password are given with setArgs.
 */
public class InstallModuleController extends XmlRequestController<Void>
{
	private static final String PACKAGE_BASE_URL = "http://feed.vendor.example/extensions/";

	private static final String TAG_INSTALL_MODULE = "install-module";
	private static final String TAG_URL = "url";

	private boolean useExtore = true;

	public InstallModuleController(ServerCard card)
	{
		super(card);
	}

	public void setUseExtore(boolean useExtore)
	{
		this.useExtore = useExtore;
	}

	@Override
	protected void getXmlRequest(XmlSerializer serializer) throws IOException, IllegalStateException
	{
		String fileName = useExtore ? App.getInstance().getFeedJSON().fileName : App.getInstance().getFeedXML().fileNameWin;

		serializer.startTag(null, TAG_PACKET);
		serializer.attribute(null, ATTR_VERSION, getProtocolVersion());

		serializer.startTag(null, TAG_SERVER);
			serializer.startTag(null, TAG_INSTALL_MODULE);
				serializer.startTag(null, TAG_URL);
				serializer.text(PACKAGE_BASE_URL + fileName);
				serializer.endTag(null, TAG_URL);
			serializer.endTag(null, TAG_INSTALL_MODULE);
		serializer.endTag(null, TAG_SERVER);

		serializer.endTag(null, TAG_PACKET);
	}

	/**
	 * An error status under packet/system is a packet error; deeper, it is the operation's error.
	 * errcode and errtext must follow the status in that order.
	 */
	@Override
	protected Void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError
	{
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(TAG_STATUS))
			{
				boolean packetError = parser.getDepth() < 4;
				String statusText = parser.nextText();

				if (statusText.equalsIgnoreCase(TEXT_ERROR))
				{
					int errcode = Integer.parseInt(getTextFromNextTag(parser));
					String errtext = getTextFromNextTag(parser);
					throw packetError ? processStatusError(errcode, errtext) : processOperationError(errcode, errtext);
				}
				else if (!statusText.equalsIgnoreCase(TEXT_OK))
				{
					throw processWrongStatusError(statusText);
				}
			}
			eventType = parser.next();
		}

		return null;
	}
}
