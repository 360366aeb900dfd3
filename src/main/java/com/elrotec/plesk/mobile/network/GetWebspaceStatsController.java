/*
 * Asks the server for the limits and statistics of every web space on the account, and writes the
 * answer back into those WebSpace objects. getXmlRequest writes one packet whose filter lists each
 * web space id and whose dataset asks for limits and stat. parseXml then walks the reply event by
 * event. Each id tag selects the WebSpace that the following stat and limits blocks fill, so the
 * reply must name an id before that web space's data. A system status of error is remembered and
 * thrown only after the whole document has been read, so any data parsed before it stays stored.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSpace;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The result type is Void because the outcome is the change to account.webSpaces; parseXml returns
 * null whenever it raises no error.
 */
public class GetWebspaceStatsController extends XmlRequestController<Void> {

	private static final String TAG_GET = "get";
	private static final String TAG_FILTER = "filter";
	private static final String TAG_ID = "id";
	private static final String TAG_DATASET = "dataset";
	private static final String TAG_LIMITS = "limits";
	private static final String TAG_STAT = "stat";
	private static final String TAG_WEBSPACE = "webspace";

	public GetWebspaceStatsController(Account account) {
		super(account);
	}

	@Override
	protected void getXmlRequest(XmlSerializer serializer) throws IOException {
		serializer.startTag(null, "packet");
		serializer.attribute(null, "version", getProtocolVersion());
		serializer.startTag(null, TAG_WEBSPACE);
		serializer.startTag(null, TAG_GET);
		serializer.startTag(null, TAG_FILTER);
		// With an empty account.webSpaces the filter is written with no id children.
		for(WebSpace ws: account.webSpaces){
			serializer.startTag(null, TAG_ID);
			serializer.text(Integer.toString(ws.id));
			serializer.endTag(null, TAG_ID);
		}
		serializer.endTag(null, TAG_FILTER);
		serializer.startTag(null, TAG_DATASET);
		serializer.startTag(null, TAG_LIMITS);
		serializer.endTag(null, TAG_LIMITS);
		serializer.startTag(null, TAG_STAT);
		serializer.endTag(null, TAG_STAT);
		serializer.endTag(null, TAG_DATASET);
		serializer.endTag(null, TAG_GET);
		serializer.endTag(null, TAG_WEBSPACE);
		serializer.endTag(null, "packet");
	}

	@Override
	protected Void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
		boolean systemError = false;
		String errcode = null;
		String errtext = null;
		
		WebSpace curWs = null;
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG: {
				String tagName = parser.getName();

				if (tagName.equalsIgnoreCase("system")) {
					String nameTag = getNameNextTag(parser);
					if (nameTag.equalsIgnoreCase("status")) {
						// Only a status text of error reads the next two elements, taken in order
						// as the error code and then its text.
						if (parser.nextText().equalsIgnoreCase("error")) {
							systemError = true;
							errcode = getTextFromNextTag(parser);
							errtext = getTextFromNextTag(parser);
						}
					}
				} else if (tagName.equalsIgnoreCase(TAG_ID)){
					int id = Integer.parseInt(parser.nextText());
					// curWs stays on this web space until the next id tag, so ids and their stat
					// or limits blocks must alternate in the reply.
					curWs = account.getWebSpaceByID(id);
				} else if (tagName.equalsIgnoreCase(TAG_STAT)){
					// The first pass sees the stat tag itself and matches no branch. Each later
					// pass takes the tag name returned by getNextTagUnless until it returns null.
					// Traffic values are parsed as long, counts as int, and unknown tags are
					// passed over.
					do{
						if(tagName.equalsIgnoreCase("traffic")){
							curWs.stat.traffic = Long.parseLong(parser.nextText());
						} else if(tagName.equalsIgnoreCase("subdom")){
							curWs.stat.subdom = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("wu")){
							curWs.stat.wu = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("box")){
							curWs.stat.box = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("redir")){
							curWs.stat.redir = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("mg")){
							curWs.stat.mg = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("maillists")){
							curWs.stat.maillists = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("resp")){
							curWs.stat.resp = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("db")){
							curWs.stat.db = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("mssql_db")){
							curWs.stat.mssql_db = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("webapps")){
							curWs.stat.webapps = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("traffic_prevday")){
							curWs.stat.trafficPrevday = Long.parseLong(parser.nextText());
						} else if(tagName.equalsIgnoreCase("domains")){
							curWs.stat.domains = Integer.parseInt(parser.nextText());
						} else if(tagName.equalsIgnoreCase("sites")){
							curWs.stat.sites = Integer.parseInt(parser.nextText());
						}
					} while((tagName = getNextTagUnless(TAG_STAT, parser)) != null);
				} else if (tagName.equalsIgnoreCase(TAG_LIMITS)){
					// A fresh map for each limits block drops any limits from an earlier request.
					// Each limit is read as the next two elements, a name and then a value parsed
					// as long; a repeated name keeps the last value.
					curWs.limits = new HashMap<String, Long>();
					do{
						if(tagName.equalsIgnoreCase("limit")){
							String lName = getTextFromNextTag(parser);
							long lVal = Long.parseLong(getTextFromNextTag(parser));
							curWs.limits.put(lName, lVal);
						}
					} while((tagName = getNextTagUnless(TAG_LIMITS, parser)) != null);
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				break;
			}
			}
			eventType = parser.next();
		}
		if (systemError) {
			// errcode must be a decimal integer, or Integer.valueOf throws NumberFormatException
			// in place of the status error.
			throw processStatusError(Integer.valueOf(errcode), errtext);
		}
		return null;
	}

}
