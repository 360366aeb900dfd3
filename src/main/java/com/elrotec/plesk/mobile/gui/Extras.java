/*
 * Reads required values from intent extras or fragment arguments and resolves ids to app objects,
 * throwing rather than returning a default. The primitive getters treat a null bundle, an absent
 * key and the marker value -1 alike as missing. getAccount and getServer read "accountId" and
 * "serverId" and look them up through App. getWebSpace reads "webSpaceId" and looks it up on an
 * account, either one passed in or one resolved first from the same bundle.
 */
package com.elrotec.plesk.mobile.gui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.logic.server.Server;

public class Extras {
    /**
     * Unchecked, so lifecycle methods can call the getters without a try block; an uncaught one
     * ends the caller.
     */
    public static class MissingExtraException extends RuntimeException {
        public MissingExtraException(@NonNull String key, @NonNull String typeName) {
            super(String.format("Missing intent extra or fragment argument \"%s\" of type %s", key, typeName));
        }
    }

    @NonNull
    public static long getLong(@Nullable Bundle bundle, @NonNull String key) throws MissingExtraException {
        if (bundle != null) {
            // -1 doubles as the "absent" marker. A key that really stores -1 is therefore reported
            // as missing: putLong("accountId", -1) throws here just as a missing key does.
            long extra = bundle.getLong(key, -1);
            if (extra != -1) {
                return extra;
            }
        }
        throw new MissingExtraException(key, "long");
    }

    @NonNull
    public static int getInt(@Nullable Bundle bundle, @NonNull String key) throws MissingExtraException {
        if (bundle != null) {
            // Same -1 rule as getLong; an int id of -1 cannot be read.
            int extra = bundle.getInt(key, -1);
            if (extra != -1) {
                return extra;
            }
        }
        throw new MissingExtraException(key, "int");
    }

    @NonNull
    public static String getString(@Nullable Bundle bundle, @NonNull String key) throws MissingExtraException {
        if (bundle != null) {
            // An absent key and a key mapped to null both yield null and throw.
            String extra = bundle.getString(key);
            if (extra != null) {
                return extra;
            }
        }
        throw new MissingExtraException(key, "String");
    }

    @NonNull
    public static Account getAccount(@Nullable Bundle intentExtras) throws MissingExtraException, ObjectNotFoundException {
        // A missing id fails with MissingExtraException; an id that App does not know fails with
        // ObjectNotFoundException.
        final long accountId = getLong(intentExtras, "accountId");
        final Account account = App.getInstance().getAccountById(accountId);
        if (account == null) {
            throw new ObjectNotFoundException(Account.class, accountId);
        }
        return account;
    }

    @NonNull
    public static Server getServer(@Nullable  Bundle intentExtras) throws MissingExtraException, ObjectNotFoundException {
        final long serverId = getLong(intentExtras, "serverId");
        final Server server = App.getInstance().getServerById(serverId);
        if (server == null) {
            throw new ObjectNotFoundException(Server.class, serverId);
        }
        return server;
    }

    @NonNull
    public static WebSpace getWebSpace(@Nullable Bundle intentExtras) throws MissingExtraException, ObjectNotFoundException {
        // The bundle must carry both "accountId" and "webSpaceId"; the account is resolved first.
        Account currentAccount = getAccount(intentExtras);
        return getWebSpace(intentExtras, currentAccount);
    }

    @NonNull
    public static WebSpace getWebSpace(@Nullable Bundle intentExtras, @NonNull Account account) throws MissingExtraException, ObjectNotFoundException {
        // The web space id is read as an int, unlike the long account and server ids.
        final int webSpaceId = getInt(intentExtras, "webSpaceId");
        final WebSpace webSpace = account.getWebSpaceByID(webSpaceId);
        if (webSpace == null) {
            throw new ObjectNotFoundException(WebSpace.class, webSpaceId);
        }
        return webSpace;
    }
}
