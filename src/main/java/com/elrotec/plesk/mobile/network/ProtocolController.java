/*
 * Asks the server's XML API which protocol versions it supports and returns the greatest one.
 * getXmlRequest writes a packet holding server/get_protos; the base classes send it and pass the
 * response to parseXml. parseXml walks the document with strict assert helpers that each check the
 * current event and then move past it, so every call must match the expected document order. The
 * helpers share one convention: after a check the parser rests on the next event, with a
 * whitespace-only text event skipped by next. Status, errcode and errtext are gathered on the way,
 * and only after the end of the document do they decide between a result and an error.
 */
package com.elrotec.plesk.mobile.network;

import android.text.TextUtils;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.utils.DLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProtocolController extends XmlRequestController<Version> {
    
    private static final String TAG_GET_PROTOS = "get_protos";
    private static final String TAG_SERVER = "server";
    private static final String TAG_PROTOS = "protos";
    private static final String TAG_PROTO = "proto";


    public ProtocolController(Account account) {
        super(account);
    }

    @Override
    protected void getXmlRequest(XmlSerializer s) throws IOException, IllegalStateException {
        // The packet's version attribute is fixed at the v1_6_3_5 constant rather than taken from
        // getProtocolVersion().
        s.startTag(null, TAG_PACKET).attribute(null, ATTR_VERSION, Version.v1_6_3_5.toString());
            s.startTag(null, TAG_SERVER);
                s.startTag(null, TAG_GET_PROTOS).endTag(null, TAG_GET_PROTOS);
            s.endTag(null, TAG_SERVER);
        s.endTag(null, TAG_PACKET);
    }

    @Override
    protected Version parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        int tag;
        String status = null;
        // The greatest version starts at v1_6_3_5. An ok response with no protos, or with no proto
        // greater than this, returns that constant.
        Version version = Version.v1_6_3_5;
        String errtext = "";
        // -1 remains if no errcode element appears, and the error mappers then pass it to their
        // default case.
        int errcode = -1;
        boolean systemError = false;
        
        assertStartDocument(parser);
        assertTag(parser, TAG_PACKET);

        // assertTags returns the index of the matched name, so 0 is system and 1 is server. It
        // returns -1 on any end tag, here the expected </packet>. The two blocks may come in any
        // order and any number of times.
        while ((tag = assertTags(parser, TAG_SYSTEM, TAG_SERVER)) != -1) {
            switch (tag) {
                
                case 0:     // <system>
                    while ((tag = assertTags(parser, TAG_STATUS, TAG_ERRCODE, TAG_ERRTEXT)) != -1) {

                        switch (tag) {

                            case 0:     // <status>
                                status = parseText(parser);
                                assertEndTag(parser, TAG_STATUS);
                                break;

                            case 1:     // <errcode>
                                errcode = parseInt(parser);
                                assertEndTag(parser, TAG_ERRCODE);
                                break;

                            case 2:     // <errtext>
                                errtext = parseText(parser);
                                assertEndTag(parser, TAG_ERRTEXT);
                                break;

                        }
                    }
                    assertEndTag(parser, TAG_SYSTEM);
                    // Set after any system block, so an "error" status is mapped by
                    // processStatusError even if the status came from a server block. The last
                    // status read wins.
                    systemError = true;
                    break;
                    
                case 1:     // <server>
                    // A server block must contain exactly get_protos and then result, in that
                    // order, or a wrong-format error is thrown.
                    assertTag(parser, TAG_GET_PROTOS);
                        assertTag(parser, TAG_RESULT);
                            while ((tag = assertTags(parser, TAG_STATUS, TAG_ERRCODE, TAG_ERRTEXT, TAG_PROTOS)) != -1) {

                                switch (tag) {

                                    case 0:     // <status>
                                        status = parseText(parser);
                                        assertEndTag(parser, TAG_STATUS);
                                        break;

                                    case 1:     // <errcode>
                                        errcode = parseInt(parser);
                                        assertEndTag(parser, TAG_ERRCODE);
                                        break;

                                    case 2:     // <errtext>
                                        errtext = parseText(parser);
                                        assertEndTag(parser, TAG_ERRTEXT);
                                        break;
                                        
                                    case 3:     // <protos>
                                        // Each proto text becomes a Version, and only one greater
                                        // than the current maximum replaces it. An empty <proto/>
                                        // fails in parseText, because the parser is then on an end
                                        // tag and not on text.
                                        while (assertTags(parser, TAG_PROTO) != -1) {
                                            Version v = new Version(parseText(parser));
                                            if (v.greater(version)) {
                                                version = v;
                                            }
                                            assertEndTag(parser, TAG_PROTO);
                                        }
                                        assertEndTag(parser, TAG_PROTOS);
                                        break;
                                }
                            }
                            assertEndTag(parser, TAG_RESULT);
                        assertEndTag(parser, TAG_GET_PROTOS);
                    assertEndTag(parser, TAG_SERVER);
                    break;
            }
        }
        assertEndTag(parser, TAG_PACKET);
        assertEndDocument(parser);
        
        // A response that never carried a status element is rejected with a null status.
        if (status == null) {
            throw processWrongStatusError(null);
        }
        // Compared ignoring case, so "OK" and "ok" both succeed.
        if (status.equalsIgnoreCase(TEXT_OK)) {
            return version;
        }
        if (status.equalsIgnoreCase(TEXT_ERROR)) {
            if (systemError) {
                throw processStatusError(errcode, errtext);
            } else {
                throw processOperationError(errcode, errtext);
            }
        }
        // Any status other than ok or error ends up here with its text in the message.
        throw processWrongStatusError(status);
    }

    /**
     * Succeeds only on a start tag whose name matches one of the given names, ignoring case, and
     * then advances past it. An end tag of any name returns -1 without advancing, so the caller's
     * assertEndTag checks that name. Text, end of document or an unmatched start tag are logged
     * and thrown as a wrong-format error.
     */
    protected int assertTags(XmlPullParser parser, String... tag) throws IOException, XmlPullParserException, MyError {
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                String actual = parser.getName();
                for (int i = 0; i < tag.length; i++) {
                    if (tag[i].equalsIgnoreCase(actual)) {
                        next(parser);
                        return i;
                    }
                }
                break;

            case XmlPullParser.END_TAG:
                return -1;
        }
        DLog.e(this, "Expected: one of <%s>\nActual: %s", TextUtils.join(">, <", tag), describeEvent(parser));
        throw processWrongFormat();
    }

    protected void assertTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException, MyError {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            DLog.e(this, "Expected: <%s>\nActual: %s", tag, describeEvent(parser));
            throw processWrongFormat();
        }
        if (!parser.getName().equalsIgnoreCase(tag)) {
            DLog.e(this, "Expected: <%s>\nActual: %s", tag, describeEvent(parser));
            throw processWrongFormat();
        }
        next(parser);
    }

    /**
     * Checks both the event type and the name, ignoring case, then advances. A mismatch is logged
     * with the actual event and thrown as a wrong-format error.
     */
    protected void assertEndTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException, MyError {
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            DLog.e(this, "Expected: </%s>\nActual: %s", tag, describeEvent(parser));
            throw processWrongFormat();
        }
        if (!parser.getName().equalsIgnoreCase(tag)) {
            DLog.e(this, "Expected: </%s>\nActual: %s", tag, describeEvent(parser));
            throw processWrongFormat();
        }
        next(parser);
    }
    
    protected void assertStartDocument(XmlPullParser parser) throws IOException, XmlPullParserException, MyError {
        if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
            DLog.e(this, "Expected: start document\nActual: %s", describeEvent(parser));
            throw processWrongFormat();
        }
        next(parser);
    }
    
    /**
     * Does not advance, so it must be the last check on the parser.
     */
    protected void assertEndDocument(XmlPullParser parser) throws IOException, XmlPullParserException, MyError {
        if (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            DLog.e(this, "Expected: EOF\nActual: %s", describeEvent(parser));
            throw processWrongFormat();
        }
    }

    /**
     * Because next skips a whitespace-only text event, an element holding only spaces, such as
     * <status> </status>, reaches here on its end tag and throws. Non-blank text is returned
     * exactly as read, including any surrounding spaces.
     */
    protected String parseText(XmlPullParser parser) throws IOException, XmlPullParserException, MyError {
        if (parser.getEventType() != XmlPullParser.TEXT) {
            DLog.e(this, "Expected: text\nActual: %s", describeEvent(parser));
            throw processWrongFormat();
        }
        String value = parser.getText();
        next(parser);
        return value;
    }
    
    /**
     * A NumberFormatException is not caught here. XmlRequestController.parse turns it into
     * processException's error.
     */
    protected int parseInt(XmlPullParser parser) throws IOException, XmlPullParserException, MyError, NumberFormatException {
        return Integer.parseInt(parseText(parser));
    }

    // Advances the parser, skipping a single whitespace-only text event
    private void next(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.next();
        if (parser.getEventType() == XmlPullParser.TEXT && parser.isWhitespace()) {
            parser.next();
        }
    }
    
    /**
     * Used only to build log messages for failed checks.
     */
    private String describeEvent(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
            case XmlPullParser.TEXT:
                return '"' + parser.getText() + '"';

            case XmlPullParser.START_TAG:
            case XmlPullParser.END_TAG:
                int type = parser.getEventType();
                return '<' + (type == XmlPullParser.END_TAG ? "/" : "") + parser.getName() + '>';

            case XmlPullParser.END_DOCUMENT:
                return "EOF";

            default:
                return "event type " + parser.getEventType();
        }
    }

    private MyError processWrongFormat() {
        return new MyError("Wrong format of XML API response");
    }
}
