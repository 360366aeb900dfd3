/*
 * Builds an XML packet that sets a new password for the account's customer login, and turns the
 * response into either the new password or a thrown MyError. The caller must call setPasswords
 * first. The old password is what this controller gives as credentials, and the new password goes
 * into the request body. After a successful parse, the new password is stored in data and
 * returned.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.server.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ChangeAccountPasswordController extends XmlRequestController<String> {
    private static final String TAG_CUSTOMER = "customer";
    private static final String TAG_SET = "set";
    private static final String TAG_VALUES = "values";
    private static final String TAG_FILTER = "filter";
    private static final String TAG_LOGIN = "login";

    private static final String TAG_GEN_INFO = "gen_info";
    private static final String TAG_PASSWD = "passwd";

    private String oldPassword;
    private String newPassword;

    public ChangeAccountPasswordController(Account account) {
        super(account);
    }

    /**
     * Both values are kept until the request is built. getXmlRequest checks only newPassword for
     * null, so an unset old password is not detected here.
     */
    public void setPasswords(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    /**
     * The old password is returned as the credentials, so the change is made under the password
     * that is being replaced.
     */
    @Override
    protected String getCredentials() {
        return oldPassword;
    }

    @Override
    protected void getXmlRequest(XmlSerializer serializer) throws IOException {
        if (newPassword == null) {
            throw new IllegalStateException("must call `setPasswords` before");
        }
        // The packet nests packet/customer/set, with a filter that picks the customer by login and
        // values/gen_info/passwd that carries the new password. Each startTag must be matched by
        // its endTag in reverse order, or the serializer produces malformed XML.
        serializer.startTag(null, "packet");
        serializer.attribute(null, "version", getProtocolVersion());

        serializer.startTag(null, TAG_CUSTOMER);

        serializer.startTag(null, TAG_SET);

        serializer.startTag(null, TAG_FILTER);

        serializer.startTag(null, TAG_LOGIN);
        serializer.text(account.login);
        serializer.endTag(null, TAG_LOGIN);

        serializer.endTag(null, TAG_FILTER);

        serializer.startTag(null, TAG_VALUES);

        serializer.startTag(null, TAG_GEN_INFO);

        serializer.startTag(null, TAG_PASSWD);
        serializer.text(newPassword);
        serializer.endTag(null, TAG_PASSWD);

        serializer.endTag(null, TAG_GEN_INFO);

        serializer.endTag(null, TAG_VALUES);

        serializer.endTag(null, TAG_SET);

        serializer.endTag(null, TAG_CUSTOMER);

        serializer.endTag(null, "packet");
    }

    /**
     * Walks every event to the end of the document. When a system or result element's next tag is
     * status and its text is error, the texts of the next two tags are read as the error code and
     * the error text. A later match overwrites an earlier code and text.
     */
    @Override
    protected String parseXml(XmlPullParser xpp) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        int eventType = xpp.getEventType();
        String errCode = null;
        String errText = null;
        boolean systemError = false;
        boolean resultError = false;
        boolean isError;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase("system")) {
                    String nextName = getNameNextTag(xpp);
                    if (nextName.equalsIgnoreCase("status")) {
                        String text = xpp.nextText();
                        if (text.equalsIgnoreCase("error")) {
                            errCode = getTextFromNextTag(xpp);
                            errText = getTextFromNextTag(xpp);
                            systemError = true;
                        }
                    }
                } else if (tag.equalsIgnoreCase("result")) {
                    String nextName = getNameNextTag(xpp);
                    if (nextName.equalsIgnoreCase("status")) {
                        String text = xpp.nextText();
                        if (text.equalsIgnoreCase("error")) {
                            errCode = getTextFromNextTag(xpp);
                            errText = getTextFromNextTag(xpp);
                            resultError = true;
                        }
                    }
                }
            }
            eventType = xpp.next();
        }
        // A system error always ends in processStatusError. A result error goes there only for
        // codes 1030 or 1005; any other code goes to processOperationError. For example, result
        // error 1023 becomes processOperationError(1023, text). A non-numeric code makes
        // Integer.valueOf throw NumberFormatException.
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
                throw processOperationError(Integer.valueOf(errCode), errText);
            }
        }
        // The response is reached without an error only when the change succeeded, so the password
        // just sent is the result.
        data = newPassword;
        return newPassword;
    }

    /**
     * Code 1001 is mapped to the localized incorrect-password message, which here means the old
     * password was wrong. Every other code falls through to the base mapping.
     */
    @Override
    protected final MyError processStatusError(int errCode, String errText) {
        if (errCode == 1001) {
            return new MyError(Utils.getRString(R.string.DIALOG_ERROR_INCORRECT_PASSWORD));
        }

        return super.processStatusError(errCode, errText);
    }
}
