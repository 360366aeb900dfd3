/*
 * Confirmation dialog for removing one account: newInstance hands the Account to a new fragment,
 * onCreateDialog builds an AlertDialog titled with its hostname, and the delete button's listener
 * removes the account through the App singleton and then logs an analytics event.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

/**
 * Asks before deleting an account. Only the delete button removes it; cancel just closes the
 * dialog.
 */
public class DeleteDialogFragment extends DialogFragment {
    /**
     * Set only by newInstance; read when the dialog is built and again when delete is tapped.
     */
    private Account account;

    public static DeleteDialogFragment newInstance(Account account) {
        DeleteDialogFragment fragment = new DeleteDialogFragment();
        fragment.account = account;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(account.hostname)
                .setMessage(R.string.LABEL_DELETE_ACCOUNT_CONFIRM)
                .setPositiveButton(R.string.BUTTON_DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs first, so the event is logged only after deleteAccount
                        // returns without throwing.
                        App.getInstance().deleteAccount(account);
                        FirebaseEvents.logEvent("delete_account", "Android: UI_MainScreen", "Delete account");
                    }
                })
                .setNegativeButton(R.string.BUTTON_CANCEL, null)
                .create();
    }
}
