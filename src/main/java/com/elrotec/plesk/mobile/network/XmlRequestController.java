/*
 * Specialises request handling for the server's XML API over HTTP with basic authentication.
 * Request bodies are produced by running the subclass's getXmlRequest on a UTF-8 serializer.
 * Responses are fed into a pull parser and handed to the subclass's parseXml, and any failure that
 * is not a MyError is wrapped by processException. The target comes from either an Account, which
 * supplies the XML API URL and the default login and password, or a ServerCard, which supplies the
 * RPC URL. setArgs replaces the login and password used for authentication.
 */
package com.elrotec.plesk.mobile.network;

import android.util.Log;
import android.util.Xml;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class XmlRequestController<TYPE> extends RequestController<TYPE> {
    
    protected static final String TAG_RESULT = "result";
    protected static final String TAG_ERRCODE = "errcode";
    protected static final String TAG_ERRTEXT = "errtext";
    protected static final String TAG_SYSTEM = "system";
    protected static final String TAG_STATUS = "status";
    protected static final String TAG_SERVER = "server";
    protected static final String TAG_PACKET = "packet";

    protected static final String ATTR_VERSION = "version";
    
    protected static final String TEXT_ERROR = "error";
    protected static final String TEXT_OK = "ok";

    /**
     * Each constructor sets exactly one of card and account, and the other stays null.
     */
    protected ServerCard card = null;
    protected Account account = null;
    
    private String password = null;
    private String login = null;

    public XmlRequestController(Account account) {
        super(account);
        this.account = account;
    }

    public XmlRequestController(ServerCard card) {
        super(card);
        this.card = card;
    }

    public XmlRequestController(ServerCard card, boolean affectStatus) {
        super(card, affectStatus);
        this.card = card;
    }

    @Override
    protected String getDescription() {
        if (account != null) {
            return String.format("(%s) %s@%s", account.id, account.login, account.hostname);
        } else if (card != null) {
            return String.format("(%s) %s", card.getID(), card.getName());
        }
        return super.getDescription();
    }

    @Override
    protected URL getURL() {
        // The account is preferred when present; otherwise the card's URL is used.
        return account != null ? account.getXmlApiURL() : card.getApiRpcURL();
    }

    @Override
    protected NetworkConnection.Protocol getProtocol() {
        return NetworkConnection.Protocol.XML;
    }
    
    @Override
    protected NetworkConnection.AuthType getAuthType() {
        return NetworkConnection.AuthType.HTTP_AUTH;
    }

    @Override
    public String getLogin() {
        // A login given to setArgs takes precedence over the account's; the same holds for the
        // password in getCredentials.
        return login == null ? account.login : login;
    }

    @Override
    protected String getCredentials() {
        return password == null ? account.password : password;
    }
    
    protected abstract void getXmlRequest(XmlSerializer serializer) throws IOException, IllegalStateException;

    protected abstract TYPE parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError;

    @Override
    protected String getRequest() throws IllegalStateException, IOException, NumberFormatException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        // Output is encoded as UTF-8, and startDocument declares the same encoding in the XML
        // header.
        serializer.setOutput(os, "UTF-8");
        serializer.startDocument("UTF-8", null);
        getXmlRequest(serializer);
        serializer.endDocument();
        return os.toString();
    }

    @Override
    protected TYPE parse(String in) throws MyError {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration or the bytes.
            parser.setInput(is, null);
            return parseXml(parser);
        } catch (MyError e) {
            throw e;
        } catch (Exception e) {
            Log.e(XmlRequestController.class.getName(), e.getMessage(), e);
            throw processException(e);
        }
    }
    
    /**
     * Passing null for either value falls back to the account's login or password.
     */
    public void setArgs(String login, String password) {
        this.login = login;
        this.password = password;
    }
    

    /**
     * If the first nextTag lands on an end tag, it moves once more to reach a start tag. nextText
     * then returns that element's text and leaves the parser on its end tag.
     */
    protected String getTextFromNextTag(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        parser.nextTag();
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            parser.nextTag();
        }
        return parser.nextText();
    }

    protected String getNameNextTag(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        parser.nextTag();
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            parser.nextTag();
        }
        return parser.getName();
    }
    
    /**
     * Skips text and unrelated end tags until a start tag, whose name it returns. It returns null
     * when an end tag named stopTag, compared ignoring case, comes first.
     */
    protected String getNextTagUnless(String stopTag, XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        int eventType = parser.next();
        while (eventType != XmlPullParser.START_TAG) {
            if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase(stopTag)) {
                return null;
            }
            eventType = parser.next();
        }
        return parser.getName();
    }
    
    protected MyError processUnexpectedEndOfDocument() {
        return new MyError("Unexpected end of XML document");
    }
    
    /**
     * The account's known version is capped at v1_6_6_0 by Version.min, so a newer stored version
     * is sent as v1_6_6_0. Without an account, or with no stored version, v1_6_3_5 is used.
     */
    protected String getProtocolVersion() {
        if (account != null) {
            Version version = account.getXmlProtocolVersion();
            if (version != null) {
                return Version.min(version, Version.v1_6_6_0).toString();
            }
        }
        return Version.v1_6_3_5.toString();
    }
}
