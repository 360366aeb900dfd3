/*
 * Asks for a password and, on OK, passes it to the server's reboot controller and starts the
 * request. The caller can also hand over a progress view and an icon, which are swapped once the
 * request starts. The button listeners are attached after the dialog is shown, so OK can keep the
 * dialog open when the password is blank. On tablets, pressing Enter in the password field submits
 * as well.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.Extras;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.Utils;

/**
 * Asks for the server password and sends a reboot request. The server's id is kept in the
 * arguments Bundle; the two views are held in fields and are null in a fragment recreated by the
 * framework.
 */
public class RebootServerDialog extends DialogFragment {
    private Server server;
    private View restartServerProgress;
    private View icon;
    private EditText passwdEdit;

    public static RebootServerDialog newInstance(Server server, View restartServerProgress, View icon) {
        RebootServerDialog fragment = new RebootServerDialog();
        // The two views go only into fields, never into the Bundle, so they are lost if the
        // framework recreates the fragment.
        fragment.restartServerProgress = restartServerProgress;
        fragment.icon = icon;
        Bundle args = new Bundle();
        // Only the server's id is stored; onCreateDialog looks the server up again from it.
        args.putLong("serverId", server.card.getID());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        server = Extras.getServer(getArguments());
        // The buttons are declared with null listeners here; real listeners are set on the Button
        // objects after show(), replacing the builder's handling.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(server.card.getName())
                .setPositiveButton(R.string.BUTTON_OK, null)
                .setNegativeButton(R.string.BUTTON_CANCEL, null);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_reboot_server, null);
        passwdEdit = (EditText) dialogView.findViewById(R.id.serverPasswordEdit);
        passwdEdit.setTypeface(Typeface.DEFAULT);

        builder.setView(dialogView);
        // show() is called here rather than create(), so that getButton below returns the dialog's
        // buttons.
        final AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);

        Button buttonCancel = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        Button buttonOk = dialog.getButton(Dialog.BUTTON_POSITIVE);

        // Because this listener replaces the builder's, a click does not close the dialog by
        // itself; it closes only when onOk returns true.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped when the fragment is not shown as a dialog.
                if (getShowsDialog()) {
                    if (onOk()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before dismissing so it does not stay open over
                        // the screen beneath.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        RebootServerDialog.this.dismiss();
                    }
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                RebootServerDialog.this.dismiss();
            }
        });

        // The Enter-key shortcut is installed only when Utils.isTablet() is true.
        if (Utils.isTablet()) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                private boolean handleThisEnter = false;

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // the flag toggles on every Enter event, so only every other one is handled
                    if (keyCode == KeyEvent.KEYCODE_ENTER && passwdEdit.isFocused() && (handleThisEnter = !handleThisEnter)) {
                        if (getShowsDialog() && onOk()) {
                            RebootServerDialog.this.dismiss();
                        }
                        // Returning true consumes the Enter event; any other key, or Enter while
                        // the field lacks focus, returns false and is handled normally.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Returns true only when a request was sent; a blank password shows a toast and returns false,
     * so callers keep the dialog open.
     */
    boolean onOk() {
        if (passwdEdit.length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.DIALOG_ERROR_BLANK_PASSWORD, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            String pass = passwdEdit.getText().toString();
            server.serverRebootController.setArgs(pass);
            server.serverRebootController.request();
            // restartServerProgress is null in a recreated fragment, so the swap is skipped; when
            // it is set, icon is expected to be set as well.
            if (restartServerProgress != null) {
                restartServerProgress.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
            }
            return true;
        }
    }
}
