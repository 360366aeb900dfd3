/*
 * Asks the server to create a session for the account's login and returns the session id found in
 * the response. getXmlRequest writes a packet/server/create_session request. parseXml follows the
 * nesting of the response with a small integer state machine and stops as soon as the system or
 * result element it is reading closes. The collected error flags are then turned into a thrown
 * MyError; if there is no error, the id is stored in data and returned.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.Account;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CreateSessionController extends XmlRequestController<String> {
    private static final String CREATE_SESSION = "create_session";
    private static final String LOGIN = "login";
    private static final String TAG_ID = "id";

    public CreateSessionController(Account account) {
        super(account);
    }

    /**
     * The request carries only the login. The session is created for that login, under the
     * credentials the base class supplies.
     */
    @Override
    protected void getXmlRequest(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "packet");
        serializer.attribute(null, "version", getProtocolVersion());

        serializer.startTag(null, "server");

        serializer.startTag(null, CREATE_SESSION);

        serializer.startTag(null, LOGIN);
        serializer.text(account.login);
        serializer.endTag(null, LOGIN);

        serializer.endTag(null, CREATE_SESSION);

        serializer.endTag(null, "server");

        serializer.endTag(null, "packet");
    }

    @Override
    protected String parseXml(XmlPullParser xpp) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        int eventType = xpp.getEventType();
        String errCode = null;
        String errText = null;
        String id = null;

        // The states record how deep the parser is: 0 before packet, 1 inside packet, 21 inside
        // system, 31 inside server, 32 inside create_session, and 33 inside result. The value -1
        // means stop reading.
        int state = 0;
        final int AFTER_PACKET = 1;
        final int AFTER_SYSTEM = 21;
        final int AFTER_SERVER = 31;
        final int AFTER_CREATE_SESSION = 32;
        final int AFTER_RESULT = 33;

        boolean resultError = false;
        boolean systemError = false;
        boolean isError;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = xpp.getName();
                    // A tag is acted on only when it is expected in the current state. Unexpected
                    // tags, including those nested deeper, are ignored and do not change the
                    // state.
                    if (state == 0 && tag.equalsIgnoreCase("packet")) {
                        state = AFTER_PACKET;
                    } else {
                        switch (state) {
                            case AFTER_PACKET:
                                if (tag.equalsIgnoreCase("system")) {
                                    state = AFTER_SYSTEM;
                                    break;
                                } else if (tag.equalsIgnoreCase("server")) {
                                    state = AFTER_SERVER;
                                }
                                break;
                            case AFTER_SYSTEM:
                                if (tag.equalsIgnoreCase("status")) {
                                    String text = xpp.nextText();
                                    // A status of ok sends the state back to AFTER_PACKET so that
                                    // a following server element is still recognised. On error the
                                    // state stays at AFTER_SYSTEM so the parser can collect
                                    // errcode and errtext, and the closing system tag then stops
                                    // the scan.
                                    if (text.equalsIgnoreCase("ok")) {
                                        state = AFTER_PACKET;
                                    } else if (text.equalsIgnoreCase("error")) {
                                        systemError = true;
                                    }
                                } else if (tag.equalsIgnoreCase("errcode")) {
                                    errCode = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("errtext")) {
                                    errText = xpp.nextText();
                                }
                                break;
                            case AFTER_SERVER:
                                if (tag.equalsIgnoreCase(CREATE_SESSION)) {
                                    state = AFTER_CREATE_SESSION;
                                }
                                break;
                            case AFTER_CREATE_SESSION:
                                if (tag.equalsIgnoreCase("result")) {
                                    state = AFTER_RESULT;
                                }
                                break;
                            case AFTER_RESULT:
                                if (tag.equalsIgnoreCase("status")) {
                                    String text = xpp.nextText();
                                    if (text.equalsIgnoreCase("error")) {
                                        resultError = true;
                                    }
                                } else if (tag.equalsIgnoreCase("errcode")) {
                                    errCode = xpp.nextText();
                                } else if (tag.equalsIgnoreCase("errtext")) {
                                    errText = xpp.nextText();
                                } else if (tag.equalsIgnoreCase(TAG_ID)) {
                                    id = xpp.nextText();
                                }
                                break;
                        }
                    }
                    break;
                // When system closes while still in the error state, or result closes, the state
                // is set to -1. The loop then breaks before calling xpp.next(), so the rest of the
                // document is never read. Tracing packet, system with status ok, server,
                // create_session, result, id "abc" and then the close of result gives states 1,
                // 21, 1, 31, 32, 33, then -1, and the method returns "abc".
                case XmlPullParser.END_TAG:
                    tag = xpp.getName();
                    if (state == AFTER_SYSTEM && tag.equalsIgnoreCase("system")) {
                        state = -1;
                    } else if (state == AFTER_RESULT && tag.equalsIgnoreCase("result")) {
                        state = -1;
                    }
                    break;
            }
            if (state == -1) {
                break;
            }
            eventType = xpp.next();
        }
        // A system error always goes to processStatusError. A result error goes there only for
        // codes 1030 and 1005; otherwise it becomes REQUEST_ERROR with the code.
        isError = systemError;
        if (resultError) {
            if (errCode.equalsIgnoreCase("1030")
                    || errCode.equalsIgnoreCase("1005")) {
                isError = true;
            }
        }
        if (isError) {
            throw processStatusError(Integer.valueOf(errCode), errText);
        } else {
            if (resultError) {
                throw new MyError(MyError.REQUEST_ERROR, Integer.valueOf(errCode), errText);
            }
        }
        // The id is stored in data as well as returned, for callers that read the controller's
        // data afterwards.
        data = id;
        return id;
    }
}
