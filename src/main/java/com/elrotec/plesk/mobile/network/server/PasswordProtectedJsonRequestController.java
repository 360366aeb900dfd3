/*
 * Base for requests that must authenticate with a password supplied per call rather than the
 * card's usual credentials. The password given to setArgs is joined with the card's login as
 * login:password, and the auth type is forced to LOGIN_PASSWORD. Server status 1001 becomes a
 * localized incorrect-password error.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.Utils;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;

public abstract class PasswordProtectedJsonRequestController<TYPE> extends
        JsonRequestController<TYPE>
{

    private String password = null;

    public PasswordProtectedJsonRequestController(ServerCard card)
    {
        super(card);
    }

    public PasswordProtectedJsonRequestController(ServerCard card, boolean affectStatus)
    {
        super(card, affectStatus);
    }

    public void setArgs(String oldPassw)
    {
        this.password = oldPassw;
    }

    protected final NetworkConnection.AuthType getAuthType()
    {
        return NetworkConnection.AuthType.LOGIN_PASSWORD;
    }

    protected final String getCredentials()
    {
        // Uses the password from setArgs, not one stored on the card; clear() resets it, so each
        // new use needs setArgs again.
        return card.getLogin() + ":" + password;
    }

    @Override
    public void clear()
    {
        password = null;

        super.clear();
    }

    protected final MyError processStatusError(final int status, final String message)
    {
        // status 1001: incorrect password
        if(status == 1001)
        {
            return new MyError(Utils.getRString(R.string.DIALOG_ERROR_INCORRECT_PASSWORD));
        }
        else
        {
            return super.processStatusError(status, message);
        }
    }
}
