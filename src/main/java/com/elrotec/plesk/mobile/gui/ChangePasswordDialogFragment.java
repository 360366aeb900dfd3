/*
 * Shows a modal form for changing an account's password and passes the entered values to the
 * hosting activity. newInstance stores only the account id in the arguments, and onCreateDialog
 * turns that id back into an Account through Extras. The dialog's own OK and Cancel handlers are
 * replaced with listeners that run onOk first, so invalid input leaves the dialog open with a
 * toast. Only after validation passes are the old and new passwords sent to a Listener activity;
 * then the keyboard is hidden and the dialog is dismissed.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;

public class ChangePasswordDialogFragment extends DialogFragment {
    private Account account;
    private EditText oldPasswd;
    private EditText newPasswd;
    private EditText confirmPasswd;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Throws MissingExtraException when the arguments lack "accountId", or
        // ObjectNotFoundException when no account has that id, so the dialog is never built for an
        // unknown account.
        account = Extras.getAccount(getArguments());
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DIALOG_LABEL_CHANGE_ACCOUNT_PASSWD)
                .setPositiveButton(R.string.BUTTON_OK, null)
                .setNegativeButton(R.string.BUTTON_CANCEL, null);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View formElementsView = inflater.inflate(R.layout.change_account_password, null);

        oldPasswd = (EditText) formElementsView.findViewById(R.id.oldPassword);
        newPasswd = (EditText) formElementsView.findViewById(R.id.newPassword);
        confirmPasswd = (EditText) formElementsView.findViewById(R.id.confirmPassword);

        oldPasswd.setTypeface(Typeface.DEFAULT);
        newPasswd.setTypeface(Typeface.DEFAULT);
        confirmPasswd.setTypeface(Typeface.DEFAULT);

        alert.setView(formElementsView);

        // The dialog is shown here because getButton returns the buttons only once the dialog has
        // been shown, and the listeners below need them.
        AlertDialog alertDialog = alert.show();
        // Closing the dialog takes an explicit button press, so typed passwords are not lost by a
        // stray tap.
        alertDialog.setCanceledOnTouchOutside(false);

        // Own button listeners keep the dialog open when the input is invalid.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dismiss();
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when the fragment is not acting as a dialog.
                if (!getShowsDialog()) {
                    return;
                }

                if (onOk()) {
                    String oldPassword = oldPasswd.getText().toString();
                    String newPassword = newPasswd.getText().toString();

                    // An activity that does not implement Listener still gets the dialog closed,
                    // but the passwords are dropped.
                    if (getActivity() instanceof Listener) {
                        ((Listener) getActivity()).onChangePasswordConfirmed(account, oldPassword, newPassword);
                    }

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dismiss();
                }
            }
        });
        return alertDialog;
    }

    public static ChangePasswordDialogFragment newInstance(Account account) {
        ChangePasswordDialogFragment fragment = new ChangePasswordDialogFragment();
        // Kept in the arguments, so a fragment recreated by the framework finds its account again.
        Bundle args = new Bundle();
        args.putLong("accountId", account.id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Checks run in a fixed order and the first failure shows its toast and returns false. First
     * the old password must be non-empty. Then the new password and its confirmation must be
     * equal. Last, the new password must be non-empty. For example, old "x" with new and confirm
     * both "" passes the match check but fails the blank check. An empty old password reports only
     * the incorrect-password message, whatever the other fields hold.
     */
    boolean onOk(){
        if(oldPasswd.length()==0){
            Context context = getActivity().getApplicationContext();
            Toast.makeText(context, R.string.DIALOG_ERROR_INCORRECT_PASSWORD, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!newPasswd.getText().toString().equals(confirmPasswd.getText().toString())){
            Context context = getActivity().getApplicationContext();
            Toast.makeText(context, R.string.DIALOG_ERROR_PASSWORDS_MATCH, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(newPasswd.length()==0){
            Context context = getActivity().getApplicationContext();
            Toast.makeText(context, R.string.DIALOG_ERROR_BLANK_PASSWORD, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Implemented by the hosting activity to receive the validated input.
     */
    public interface Listener {
        void onChangePasswordConfirmed(Account account, String oldPassword, String newPassword);
    }
}
