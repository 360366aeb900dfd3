/*
 * Stores which account is current by keeping its id in a private SharedPreferences file named by
 * ACCOUNT_TAG, and turns that id back into a position in the app-wide account list. A missing id
 * reads as -1; getCurrentAccountIndex then returns -1 without a lookup, and otherwise the app
 * singleton resolves the index.
 */
package com.elrotec.plesk.mobile.logic.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.Account;

import java.util.List;

public class AccountStorage {
    public static final String ACCOUNT_ID = "accountId";
    private static final String ACCOUNT_TAG = "currentAccount";

    private SharedPreferences sharedPreferences;

    public AccountStorage(Context context) {
        sharedPreferences = context.getSharedPreferences(ACCOUNT_TAG, Context.MODE_PRIVATE);
    }

    public int getCurrentAccountIndex() {
        long currentAccountId = getCurrentAccountId();
        if (currentAccountId != -1) {
            return getAccountIndexById(currentAccountId);
        } else {
            return -1;
        }
    }

    public long getCurrentAccountId() {
        return sharedPreferences.getLong(ACCOUNT_ID, -1);
    }

    public void saveCurrentAccount(Account account) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(ACCOUNT_ID, account.id);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read made right after this call already sees the new id.
        edit.apply();
    }

    //region Proxy methods
    public List<Account> getAccounts() {
        return App.getInstance().accounts;
    }

    private int getAccountIndexById(long accountId) {
        return App.getInstance().getAccountIndexById(accountId);
    }
    //endregion
}
