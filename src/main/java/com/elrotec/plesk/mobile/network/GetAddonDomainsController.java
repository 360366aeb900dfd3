/*
 * Requests every site with its general info and attaches each returned site to its webspace on the
 * account. getXmlRequest writes a site get with an empty filter and a gen_info dataset. parseXml
 * walks the response as a state machine kept in nextStep. It creates a WebSite at each result id,
 * fills it from gen_info, and adds it to the webspace named by webspace-id when gen_info closes.
 * Errors from result and system blocks are gathered while parsing and thrown as MyError only
 * afterwards, so sites parsed before the error stay attached.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GetAddonDomainsController extends XmlRequestController<Void> {
	
	private static final String TAG_SITE = "site";
	
	private static final String TAG_GET = "get";
	
	private static final String TAG_FILTER = "filter";
	
	private static final String TAG_DATASET = "dataset";
	
	private static final String TAG_GEN_INFO = "gen_info";
	
	private static final String TAG_ID = "id";
	
	private static final String TAG_DATA = "data";
	
	public GetAddonDomainsController(Account account) {
		super(account);
	}

	/**
	 * Writes <packet
	 * version=...><site><get><filter/><dataset><gen_info/></dataset></get></site></packet>.
	 */
	@Override
	protected void getXmlRequest(XmlSerializer xmlSerializer)
			throws IllegalStateException, IOException {
		xmlSerializer.startTag(null, "packet");
		xmlSerializer.attribute(null, "version", getProtocolVersion());
		
		xmlSerializer.startTag(null, TAG_SITE);
		xmlSerializer.startTag(null, TAG_GET);
		xmlSerializer.startTag(null, TAG_FILTER);
		xmlSerializer.endTag(null, TAG_FILTER);
		xmlSerializer.startTag(null, TAG_DATASET);
		xmlSerializer.startTag(null, TAG_GEN_INFO);
		xmlSerializer.endTag(null, TAG_GEN_INFO);
		xmlSerializer.endTag(null, TAG_DATASET);
		xmlSerializer.endTag(null, TAG_GET);
		xmlSerializer.endTag(null, TAG_SITE);
		
		xmlSerializer.endTag(null, "packet");
	}

	@Override
	protected Void parseXml(XmlPullParser xpp) throws XmlPullParserException,	IOException, NumberFormatException, MyError {
		// Each state names the element the parser is inside. A start tag moves forward only when
		// it matches the element expected there, and -1 stops the loop.
		final int STATE_NOTHING = 0;
		final int STATE_PACKET = 1;
		final int STATE_SITE = 21;
		final int STATE_GET = 22;
		final int STATE_RESULT = 23;
		final int STATE_DATA = 31;
		final int STATE_GEN_INFO = 32;
		final int STATE_SYSTEM = 121;
	
		int eventType = xpp.getEventType();
		boolean error, systemError;
		error = systemError = false;
		String errcode, errtext;
		errcode = errtext = null;
		WebSite site = null;
		WebSpace service = null;
		int nextStep = STATE_NOTHING;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				
				switch (nextStep) {
					case STATE_NOTHING: 
						if (tag.equalsIgnoreCase("packet")) {
							nextStep = STATE_PACKET;
						}
						break;
					case STATE_PACKET:
						if (tag.equalsIgnoreCase("system")) {
							nextStep = STATE_SYSTEM;
						} else {
							if (tag.equalsIgnoreCase(TAG_SITE)) {
								nextStep = STATE_SITE;
							}
						}
						break;
					case STATE_SITE:
						if (tag.equalsIgnoreCase(TAG_GET)) {
							nextStep = STATE_GET;
						}
						break;
					case STATE_GET:
						if (tag.equalsIgnoreCase("result")) {
							nextStep = STATE_RESULT;
						}
						break;
					// Inside a result, status, errcode and errtext record the outcome, id starts a
					// new site, and data opens its details; a status of "ok" changes nothing.
					case STATE_RESULT:
						if (tag.equalsIgnoreCase("status")) {
							String status = xpp.nextText();
							
							if (status.equalsIgnoreCase("ok")) {
								break;
							}
							if (status.equalsIgnoreCase("error")) {
								error = true;
								break;
							}
						} else {
							if (tag.equalsIgnoreCase("errcode")) {
								errcode = xpp.nextText();
								break;
							} else {
								if (tag.equalsIgnoreCase("errtext")) {
									errtext = xpp.nextText();
									break;
								} else {
									if (tag.equalsIgnoreCase(TAG_ID)) {
										site = new WebSite(Integer.parseInt(xpp.nextText()));
										break;
									} else {
										if (tag.equalsIgnoreCase(TAG_DATA)) {
											nextStep = STATE_DATA;
											break;
										}
									}
								}
							}
						}
						break;
					case STATE_DATA:
						if (tag.equalsIgnoreCase(TAG_GEN_INFO)) {
							nextStep = STATE_GEN_INFO;
						}
						break;
					// Reached only through data and gen_info, so site is the one created from this
					// result's id. A status tag here is the site's own status, not the result
					// status handled above.
					case STATE_GEN_INFO:
						if (tag.equalsIgnoreCase("cr_date")) {
							site.crDate = xpp.nextText();
						}
						if (tag.equalsIgnoreCase("name")) {
							site.setName(xpp.nextText());
						}
						if (tag.equalsIgnoreCase("ascii-name")) {
							site.asciiName = xpp.nextText();
						}
						if (tag.equalsIgnoreCase("status")) {
							site.status = Integer.parseInt(xpp.nextText());
						}
						if (tag.equalsIgnoreCase("real_size")) {
							site.realSize = Long.parseLong(xpp.nextText());
						}
						if (tag.equalsIgnoreCase("dns_ip_address")) {
							site.dnsIPAddress = xpp.nextText();
						}
						if (tag.equalsIgnoreCase("htype")) {
							site.setHostingType(WebSite.HostingType.convertStringToType(xpp.nextText()));
						}
						if (tag.equalsIgnoreCase("guid")) {
							site.guid = xpp.nextText();
						}
						// The site is added to the webspace found here when gen_info closes, so
						// that webspace is expected to be on the account already.
						if (tag.equalsIgnoreCase("webspace-id")) {
							site.webspaceId = Integer.parseInt(xpp.nextText());
							service = account.getWebSpaceByID(site.webspaceId);
						}
						break;
					// In a system block, a status of "ok" returns to packet level; on error, the
					// code and text are kept and the loop stops when system closes.
					case STATE_SYSTEM:
						if (tag.equalsIgnoreCase("status")) {
							String status = xpp.nextText();
							if (status.equalsIgnoreCase("ok")) {
								nextStep = STATE_PACKET;
								break;
							}
							if (status.equalsIgnoreCase("error")) {
								systemError = true;
							}
						} else {
							if (tag.equalsIgnoreCase("errcode")) {
								errcode = xpp.nextText();
							} else {
								if (tag.equalsIgnoreCase("errtext")) {
									errtext = xpp.nextText();
								}
							}
						}
						break;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = xpp.getName();
				
				switch (nextStep) {
					case STATE_SITE:
						if (tag.equalsIgnoreCase(TAG_GET)) {
							nextStep = -1;
						}
						break;
					case STATE_GEN_INFO:
						// a finished gen_info block completes the current site
						if (tag.equalsIgnoreCase(TAG_GEN_INFO)) {
							service.sites.add(site);
							// Returning to STATE_GET lets the next result element start another
							// site; for example, result id 7 with webspace-id 3 ends up in
							// webspace 3's sites.
							nextStep = STATE_GET;
						}
						break;
					case STATE_SYSTEM:
						if (tag.equalsIgnoreCase("system")) {
							nextStep = -1;
						}
						break;
				}
			}
			if (nextStep == -1) {
				break;
			}
			
			eventType = xpp.next();
		}
		//System error processing
		if ((error && ((errcode.equalsIgnoreCase("1030") || errcode.equalsIgnoreCase("1005")) ? true : false)) || systemError) {
			throw processStatusError(Integer.valueOf(errcode), errtext);
		}
		if (error) {
			throw new MyError(MyError.REQUEST_ERROR, Integer.valueOf(errcode), errtext);
		}
		
		// Nothing is returned; the parsed sites live on the account's webspaces.
		return null;
	}
}
