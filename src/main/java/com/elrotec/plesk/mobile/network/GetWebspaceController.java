/*
 * Fetches the webspaces the server returns, with their general and hosting information. Each
 * result becomes a WebSpace holding one WebSite with the same id and name. getXmlRequest sends an
 * empty filter with the gen_info and hosting datasets. parseXml runs a state machine whose
 * start-tag branches descend one level per expected element and whose end-tag branches climb back,
 * so the state mirrors the nesting. Each completed data block adds its webspace to the returned
 * list. After the document ends, an unbalanced state, a system error status or an error status
 * inside a result is thrown, checked in that order.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The webspaces built here form the object graph the other controllers walk: the site ids and
 * names set here are what GetDomainsStatsController and GetSubdomainController write into their
 * filters.
 */
public class GetWebspaceController extends XmlRequestController<List<WebSpace>> {

    private static final String TAG_DATA = "data";
    private static final String TAG_VRT_HST = "vrt_hst";
    private static final String TAG_WEBSPACE = "webspace";
    private static final String TAG_GET = "get";
    private static final String TAG_FILTER = "filter";
    private static final String TAG_DATASET = "dataset";
    private static final String TAG_GEN_INFO = "gen_info";
    private static final String TAG_HOSTING = "hosting";
    private static final String TAG_ID = "id";
    private static final String TAG_PROPERTY = "property";
    private static final String TAG_VALUE = "value";
    private static final String TAG_NAME = "name";

    public GetWebspaceController(Account account) {
		super(account);
	}

	@Override
    protected void getXmlRequest(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "packet");
        serializer.attribute(null, "version", getProtocolVersion());
            serializer.startTag(null, TAG_WEBSPACE);
                serializer.startTag(null, TAG_GET);
                    // The filter element carries no criteria. Only the gen_info and hosting
                    // datasets are requested, and these are the only two blocks parseXml reads.
                    serializer.startTag(null, TAG_FILTER);
                    serializer.endTag(null, TAG_FILTER);
                    serializer.startTag(null, TAG_DATASET);
                        serializer.startTag(null, TAG_GEN_INFO);
                        serializer.endTag(null, TAG_GEN_INFO);
                        serializer.startTag(null, TAG_HOSTING);
                        serializer.endTag(null, TAG_HOSTING);
                    serializer.endTag(null, TAG_DATASET);
                serializer.endTag(null, TAG_GET);
            serializer.endTag(null, TAG_WEBSPACE);
        serializer.endTag(null, "packet");
    }

	@Override
    protected List<WebSpace> parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        // возвращаемое значение
        List<WebSpace> ret = new ArrayList<WebSpace>();

        // поле с кодом ошибки
        int error_code = -1;

        // поле с текстом ощибки
        String error_text = null;

        // объект веб-пространства для заполнения данными
        WebSpace current_space = null;

        // объект веб-сайта, связанного с веб-пространством
        WebSite current_site = null;

        // ключ и значение свойств занчений для заполнения полей веб-пространства
        String property_name = null;
        String property_value = null;

        // состояния конечного автомата разбора XML
		int state = 0;
        // States are only compared for equality. ST_START doubles as the finished state: the
        // closing packet tag returns to it, and the check after the loop requires it.
        final int ST_START = 0;
        final int ST_PACKET = 1;
        final int ST_SYSTEM = 21;
        final int ST_WEBSPACE = 22;
        final int ST_GET = 3;
        final int ST_RESULT = 4;
        final int ST_DATA = 5;
        final int ST_GEN_INFO = 61;
        final int ST_HOSTING = 62;
        final int ST_VRT_HST = 7;
        final int ST_PROPERTY = 8;

        // флаг аварийного завершения операции
        boolean with_error = false;

        // флаг ошибки выполнения операции в блоке результата
        boolean with_result_error = false;

        // цикл до конца документа
        while (true) {

            // After nextText the parser sits on that element's end tag, which the bottom
            // parser.next() steps over. Leaf end tags therefore never reach the END_TAG branches;
            // only container end tags move the state back up.
            int event_type = parser.getEventType();

			// START TAG
			if (event_type == XmlPullParser.START_TAG) {
                String tag_name = parser.getName();
                if (state == ST_START) {
                    if (tag_name.equalsIgnoreCase("packet")) {
                        state = ST_PACKET;
                    }
                }
                else if (state == ST_PACKET) {
                    if (tag_name.equalsIgnoreCase("system")) {
                        state = ST_SYSTEM;
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_WEBSPACE)) {
                        state = ST_WEBSPACE;
                    }
                }
                else if (state == ST_WEBSPACE) {
                    if (tag_name.equalsIgnoreCase(TAG_GET)) {
                        state = ST_GET;
                    }
                }
                else if (state == ST_GET) {
                    if (tag_name.equalsIgnoreCase("result")) {
                        state = ST_RESULT;
                    }
                }
                else if (state == ST_SYSTEM) {
                    if (tag_name.equalsIgnoreCase("status")) {
                        // An error status only sets a flag. The errcode and errtext that follow
                        // are kept, and the exception is raised after the whole document is read.
                        if (parser.nextText().equalsIgnoreCase("error")) {
                            with_error = true;
                        }
                    }
                    else if (tag_name.equalsIgnoreCase("errcode")) {
                        error_code = Integer.valueOf(parser.nextText());
                    }
                    else if (tag_name.equalsIgnoreCase("errtext")) {
                        error_text = parser.nextText();
                    }
                }
                else if (state == ST_HOSTING) {
                    if (tag_name.equalsIgnoreCase(TAG_VRT_HST)) {
                        state = ST_VRT_HST;
                    }
                }
                else if (state == ST_VRT_HST) {
                    if (tag_name.equalsIgnoreCase(TAG_PROPERTY)) {
                        state = ST_PROPERTY;
                    }
                }
                else if (state == ST_PROPERTY) {
                    if (tag_name.equalsIgnoreCase(TAG_NAME)) {
                        property_name = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_VALUE)) {
                        property_value = parser.nextText();
                    }
                }
                else if (state == ST_RESULT) {
                    // Status, errcode and errtext inside a result share the error fields with the
                    // system block, so whichever is read last supplies the code and text of the
                    // exception.
                    if (tag_name.equalsIgnoreCase("status")) {
                        if (parser.nextText().equalsIgnoreCase("error")) {
                            with_result_error = true;
                        }
                    }
                    else if (tag_name.equalsIgnoreCase("errcode")) {
                        error_code = Integer.valueOf(parser.nextText());
                    }
                    else if (tag_name.equalsIgnoreCase("errtext")) {
                        error_text = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_ID)) {
                        // A webspace and its single site are created together from the same id,
                        // and the site is linked into the space's sites at once, so later gen_info
                        // fields can go to either object.
                        String string_id = parser.nextText();
                        current_space = new WebSpace(Integer.parseInt(string_id));
                        current_site = new WebSite(Integer.parseInt(string_id));
                        current_space.sites.add(current_site);
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_DATA)) {
                        state = ST_DATA;
                    }
                }
                else if (state == ST_DATA) {
                    if (tag_name.equalsIgnoreCase(TAG_GEN_INFO)) {
                        state = ST_GEN_INFO;
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_HOSTING)) {
                        state = ST_HOSTING;
                    }
                }
                else if (state == ST_GEN_INFO) {
                    // The same element names mean different things by state: status here is the
                    // site's numeric status, while status under system or result is an ok or error
                    // word.
                    if (tag_name.equalsIgnoreCase("cr_date")) {
                        current_site.crDate = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_NAME)) {
                        // The name goes to both the webspace and its site; GetSubdomainController
                        // relies on this when it looks up a webspace by the site name it sent as a
                        // parent.
                        String name = parser.nextText();
                        current_space.setName(name);
                        current_site.setName(name);
                    }
                    else if (tag_name.equalsIgnoreCase("ascii-name")) {
                        current_site.asciiName = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase("status")) {
                        current_site.status = Integer.parseInt(parser.nextText());
                    }
                    else if (tag_name.equalsIgnoreCase("real_size")) {
                        current_site.realSize = Long.parseLong(parser.nextText());
                    }
                    else if (tag_name.equalsIgnoreCase("owner-id")) {
                        current_space.ownerID = Integer.parseInt(parser.nextText());
                    }
                    else if (tag_name.equalsIgnoreCase("dns_ip_address")) {
                        current_site.dnsIPAddress = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase("htype")) {
                        current_site.setHostingType(WebSite.HostingType.convertStringToType(parser.nextText()));
                    }
                    else if (tag_name.equalsIgnoreCase("guid")) {
                        current_site.guid = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase("vendor-guid")) {
                        current_space.vendorGuid = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase("external-id")) {
                        current_space.externalID = parser.nextText();
                    }
                }
            }
			// END TAG
			else if (event_type == XmlPullParser.END_TAG) {
                String tag_name = parser.getName();
                if (state == ST_PACKET) {
                    if (tag_name.equalsIgnoreCase("packet")) {
                        state = ST_START;
                    }
                }
                else if (state == ST_WEBSPACE) {
                    if (tag_name.equalsIgnoreCase(TAG_WEBSPACE)) {
                        state = ST_PACKET;
                    }
                }
                else if (state == ST_SYSTEM) {
                    if (tag_name.equalsIgnoreCase("system")) {
                        state = ST_PACKET;
                    }
                }
                else if (state == ST_GET) {
                    if (tag_name.equalsIgnoreCase(TAG_GET)) {
                        state = ST_WEBSPACE;
                    }
                }
                else if (state == ST_RESULT) {
                    if (tag_name.equalsIgnoreCase("result")) {
                        state = ST_GET;
                    }
                }
                else if (state == ST_PROPERTY) {
                    if (tag_name.equalsIgnoreCase(TAG_PROPERTY)) {
                        // Name and value are applied only when the property closes, since either
                        // may come first. Only ftp_login and ftp_password are kept; any other
                        // property is read and dropped.
                        if ("ftp_login".equalsIgnoreCase(property_name)) {
                            current_space.setFtpLogin(property_value);
                        }
                        else if ("ftp_password".equalsIgnoreCase(property_name)) {
                            current_space.setFtpPassword(property_value);
                        }
                        state = ST_VRT_HST;
                    }
                }
                else if (state == ST_GEN_INFO) {
                    if (tag_name.equalsIgnoreCase(TAG_GEN_INFO)) {
                        state = ST_DATA;
                    }
                }
                else if (state == ST_VRT_HST) {
                    if (tag_name.equalsIgnoreCase(TAG_VRT_HST)) {
                        state = ST_HOSTING;
                    }
                }
                else if (state == ST_HOSTING) {
                    if (tag_name.equalsIgnoreCase(TAG_HOSTING)) {
                        state = ST_DATA;
                    }
                }
                else if (state == ST_DATA) {
                    if (tag_name.equalsIgnoreCase(TAG_DATA)) {
                        // окончание текущей части ответа

                        // перенести заполненный объект веб-пространства полученный в последней итерации в финальный список
                        ret.add(current_space);
                        current_space = null;

                        state = ST_RESULT;
                    }
                }
            }
            else if (event_type == XmlPullParser.END_DOCUMENT) {
				break;
			}
            parser.next();
        }
        // Any state other than ST_START means the document ended before the closing packet tag was
        // seen, for example a response cut off inside a result.
        if (state != ST_START)
			throw processUnexpectedEndOfDocument();

        // A system-level error wins over a result error. Both use the last error_code and
        // error_text read, and error_code stays -1 if no code was given.
        if (with_error)
			throw processStatusError(error_code, error_text);

        if (with_result_error)
			throw processOperationError(error_code, error_text);

        return ret;
	}
	
}
