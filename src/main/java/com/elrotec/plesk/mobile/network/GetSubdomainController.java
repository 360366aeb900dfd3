/*
 * Asks the server for the subdomains of every known site, naming each site as a parent. Each
 * returned subdomain is appended as a new WebSite to the webspace it belongs to. getXmlRequest
 * writes one parent-name filter entry per site. parseXml runs a small state machine that follows
 * packet, subdomain, get, result and data, plus the system block that reports protocol errors.
 * Nothing is returned: the account's webspace site lists grow as a side effect, and an error
 * status is thrown after parsing stops.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Контроллер поддоменов веб-сайтов
 */
public class GetSubdomainController extends XmlRequestController<Void> {
    private final static String TAG_SUBDOMAIN = "subdomain";
    private final static String TAG_GET = "get";
    private final static String TAG_FILTER = "filter";
    private final static String TAG_PARENT_NAME = "parent-name";
    private final static String TAG_ID = "id";
    private final static String TAG_FILTER_ID = "filter-id";
    private final static String TAG_DATA = "data";


    public GetSubdomainController(Account account) {
        super(account);
    }

    @Override
    protected void getXmlRequest(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "packet");
        serializer.attribute(null, "version", getProtocolVersion());
            serializer.startTag(null, TAG_SUBDOMAIN);
                serializer.startTag(null, TAG_GET);
                    serializer.startTag(null, TAG_FILTER);
                    // Parent names come from site.getName() for every site of every webspace.
                    // Because parseXml appends subdomains to these same lists, a later run also
                    // lists earlier-added subdomains as parents.
                    for (WebSpace webSpace: account.webSpaces) {
                        for (WebSite site: webSpace.sites) {
                            serializer.startTag(null, TAG_PARENT_NAME);
                            serializer.text(site.getName());
                            serializer.endTag(null, TAG_PARENT_NAME);
                        }
                    }

                    serializer.endTag(null, TAG_FILTER);
                serializer.endTag(null, TAG_GET);
            serializer.endTag(null, TAG_SUBDOMAIN);
        serializer.endTag(null, "packet");
    }

    @Override
    protected Void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        // признак что разбор завершен со статусом ошибки
        boolean with_error = false;

        // поле с кодом ошибки
        String error_code = null;

        // поле с текстом ощибки
        String error_text = null;

        // идентификтор текущей веб-пространства
        WebSpace current_space = null;

        // идентификтор текущего домена
        WebSite current_site = null;

        // внутреннее состояние сценария разбора
        int state = 0;

        // States are only compared for equality, so their values need only be distinct.
        // ST_OUT_OF_STATE ends the loop before the parser is advanced again.
        final int ST_OUT_OF_STATE = -1;
        final int ST_START = 0;
        final int ST_PACKET = 1;
        final int ST_SYSTEM = 121;
        final int ST_SUBDOMAIN = 21;
        final int ST_GET = 22;
        final int ST_RESULT = 23;
        final int ST_DATA = 31;
        final int ST_PROPERTY = 32;

        // ЦИКЛ =============================================================
        while (true) {

            int event_type = parser.getEventType();

            // start tag
            if (event_type == XmlPullParser.START_TAG)
            {
                String tag_name = parser.getName();

                if (state == ST_START) {
                    if (tag_name.equalsIgnoreCase("packet")) {
                        state = ST_PACKET;
                    }
                } else if (state == ST_PACKET) {
                    if (tag_name.equalsIgnoreCase(TAG_SUBDOMAIN)) {
                        state = ST_SUBDOMAIN;
                    }
                    else if (tag_name.equalsIgnoreCase("system")) {
                        state = ST_SYSTEM;
                    }
                } else if (state == ST_SYSTEM) {
                    // An ok status returns to ST_PACKET, so the closing system tag is not seen in
                    // ST_SYSTEM and parsing goes on into the subdomain block. An error status
                    // keeps ST_SYSTEM, so errcode and errtext are still captured and the closing
                    // system tag then stops the loop.
                    if (tag_name.equalsIgnoreCase("status")) {
                        String status = parser.nextText();
                        if (status.equalsIgnoreCase("ok")) {
                            // успешный статус возвращает разбор на уровень пакета
                            state = ST_PACKET;
                        }
                        else if (status.equalsIgnoreCase("error")) {
                            with_error = true;
                        }
                    }
                    else if (tag_name.equalsIgnoreCase("errcode")) {
                        error_code = parser.nextText();
                    }
                    else if (tag_name.equalsIgnoreCase("errtext")) {
                        error_text = parser.nextText();
                    }
                } else if (state == ST_SUBDOMAIN) {
                    if (tag_name.equalsIgnoreCase(TAG_GET)) {
                        state = ST_GET;
                    }
                } else if (state == ST_GET) {
                    if (tag_name.equalsIgnoreCase("result")) {
                        state = ST_RESULT;
                    }
                } else if (state == ST_RESULT) {
                    if (tag_name.equalsIgnoreCase(TAG_ID)) {
                        String id = parser.nextText();
                        // Each result's id creates a fresh WebSite for the subdomain; it is
                        // attached to a webspace only when the result closes while in ST_DATA.
                        current_site = new WebSite(Integer.parseInt(id));
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_FILTER_ID)) {
                        // filter-id is looked up as a webspace name. This matches the parent names
                        // sent in the request because GetWebspaceController gives each webspace
                        // and its site the same name.
                        current_space = account.getWebSpaceByName(parser.nextText());
                    }
                    else if (tag_name.equalsIgnoreCase(TAG_DATA)) {
                        state = ST_DATA;
                    }
                } else if (state == ST_DATA) {
                    if (tag_name.equalsIgnoreCase("property")) {
                        state = ST_PROPERTY;
                    }
                    else if (tag_name.equalsIgnoreCase("name")) {
                        // A name is read only directly under data; a name inside property is
                        // skipped, because ST_PROPERTY ignores start tags until the property
                        // closes.
                        current_site.setName(parser.nextText());
                    }
                }
            }
            // end tag
            else if (event_type == XmlPullParser.END_TAG)
            {
                String tag_name = parser.getName();

                if (state == ST_SYSTEM) {
                    if (tag_name.equalsIgnoreCase("system")) {
                        state = ST_OUT_OF_STATE;
                    }
                }
                else if (state == ST_SUBDOMAIN) {
                    if (tag_name.equalsIgnoreCase(TAG_GET)) {
                        state = ST_OUT_OF_STATE;
                    }
                }
                else if (state == ST_DATA) {
                    if (tag_name.equalsIgnoreCase("result")) {
                        // The subdomain is added only here, so a result must provide id, filter-id
                        // and data before it closes. The state returns to ST_GET so the next
                        // result is accepted.
                        current_space.sites.add(current_site);
                        state = ST_GET;
                    }
                }
                else if (state == ST_PROPERTY) {
                    if (tag_name.equalsIgnoreCase("property")) {
                        state = ST_DATA;
                    }
                }
            }

            // end of document
            if (event_type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            // out of state
            if (state == ST_OUT_OF_STATE) {
                break;
            }
            else {
                parser.next();
            }
        }

        // ошибка выполнения операции на уровне протокола
        if (with_error) {
            // error_code is still text here, so a missing or non-numeric code raises
            // NumberFormatException instead of the status error.
            throw processStatusError(Integer.valueOf(error_code), error_text);
        }

        return null;
    }

}
