/*
 * Fetches the customer record that matches the account login and copies its id and pname into the
 * account. Unlike the state-machine parser for sites, parseXml scans every start tag flatly, so an
 * id or pname element anywhere in the response is taken. A status block under system or result is
 * read by expecting status first. On error it then reads errcode and errtext as the next two
 * elements.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.Account;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GetCustomerInfoController extends XmlRequestController<Void> {
	
	private static final String TAG_CUSTOMER = "customer";
	
	private static final String TAG_DATASET = "dataset";
	
	private static final String TAG_FILTER = "filter";
	
	private static final String TAG_GEN_INFO = "gen_info";
	
	private static final String TAG_ID = "id";
	
	private static final String TAG_LOGIN = "login";
	
	private static final String TAG_PNAME = "pname";
	
	private static final String TAG_GET = "get";
	
	public GetCustomerInfoController(Account account) {
		super(account);
	}

	/**
	 * Writes <packet
	 * version=...><customer><get><filter><login>…</login></filter><dataset><gen_info/></dataset></get></customer></packet>,
	 * with the account's login as the login text.
	 */
	@Override
	protected void getXmlRequest(XmlSerializer xmlSerializer)
			throws IOException {
		xmlSerializer.startTag(null, "packet");
		xmlSerializer.attribute(null, "version", getProtocolVersion());
		
		xmlSerializer.startTag(null, TAG_CUSTOMER);
		xmlSerializer.startTag(null, TAG_GET);
		xmlSerializer.startTag(null, TAG_FILTER);
		xmlSerializer.startTag(null, TAG_LOGIN);
		xmlSerializer.text(account.login);
		xmlSerializer.endTag(null, TAG_LOGIN);
		xmlSerializer.endTag(null, TAG_FILTER);
		xmlSerializer.startTag(null, TAG_DATASET);
		xmlSerializer.startTag(null, TAG_GEN_INFO);
		xmlSerializer.endTag(null, TAG_GEN_INFO);
		xmlSerializer.endTag(null, TAG_DATASET);
		xmlSerializer.endTag(null, TAG_GET);
		xmlSerializer.endTag(null, TAG_CUSTOMER);
		
		xmlSerializer.endTag(null, "packet");
	}

	
	@Override
	protected Void parseXml(XmlPullParser xpp) throws XmlPullParserException,
			IOException, NumberFormatException, MyError {
		int eventType = xpp.getEventType();
		boolean error, systemError;
		error = systemError = false;
		String errcode, errtext;
		errcode = errtext = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				
				if (tag.equalsIgnoreCase("system")) {
					// An error is seen only when status is the first child of system, and errcode
					// and errtext must follow it in that order.
					String nextTag = getNameNextTag(xpp);
					if (nextTag.equalsIgnoreCase("status")) {
						String status = xpp.nextText();
						if (status.equalsIgnoreCase("error")) {
							systemError = true;
							errcode = getTextFromNextTag(xpp);
							errtext = getTextFromNextTag(xpp);
						}
					}
					
				} else {
					if (tag.equalsIgnoreCase("result")) {
						String nextTag = getNameNextTag(xpp);
						if (nextTag.equalsIgnoreCase("status")) {
							String status = xpp.nextText();
							if (status.equalsIgnoreCase("error")) {
								error = true;
								errcode = getTextFromNextTag(xpp);
								errtext = getTextFromNextTag(xpp);
							}
						}
					} else {
						if (tag.equalsIgnoreCase(TAG_ID)) {
							// A non-numeric id throws NumberFormatException out of parseXml.
							account.customer_id = Integer.parseInt(xpp.nextText());
						} else {
							if (tag.equalsIgnoreCase(TAG_PNAME)) {
								account.name = xpp.nextText();
							}
						}
					}
				}
			}
			
			eventType = xpp.next();
		}
		//For process system errors
		if ((error && ((errcode.equalsIgnoreCase("1030") || errcode.equalsIgnoreCase("1005")) ? true : false)) || systemError) {
			throw processStatusError(Integer.valueOf(errcode), errtext);
		}
		if (error) {
			throw new MyError(MyError.REQUEST_ERROR, Integer.valueOf(errcode), errtext);
		}
		// The results are written onto the account rather than returned.
		return null;
	}
}
