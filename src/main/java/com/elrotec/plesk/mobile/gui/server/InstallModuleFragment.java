/*
 * Asks for credentials to install a module on one server and starts the installation. newInstance
 * builds the dialog for a server id and an optional flag that shows an authorization failure
 * message. onCreate resolves the server again from that id. The dialog replaces the standard
 * button handling so that the Install button closes it only after onOk accepts the input. When the
 * server card already holds a password, the fields are hidden and the stored login and password
 * are used.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.NetworkConnection;

public class InstallModuleFragment extends DialogFragment {
    private final static String DEFAULT_LOGIN = "admin";
    private EditText editLogin;
    private EditText editPassword;
    private Server server = null;
    private boolean authErr;

    public static InstallModuleFragment newInstance(final long id, boolean autherr) {
        InstallModuleFragment fragment = new InstallModuleFragment();
        Server server = App.getInstance().getServerById(id);
        // Returns null instead of a dialog when the server's hasExtensionExist() is false, so
        // callers must check the result before showing it.
        if (!server.hasExtensionExist())
            return null;
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putBoolean("autherr", autherr);

        fragment.setArguments(args);

        return fragment;
    }

    public static InstallModuleFragment newInstance(final long id) {
        return newInstance(id, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
        // The server is looked up again from the id argument, so the dialog still works after the
        // fragment is recreated.
        server = App.getInstance().getServerById(getArguments().getLong("id"));
        authErr = getArguments().getBoolean("autherr");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The buttons get null listeners here and their own listeners after show(); this stops the
        // positive button from closing the dialog by default, so a failed check keeps the dialog
        // open.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(server.card.getName())
                .setPositiveButton(R.string.BUTTON_INSTALL, null)
                .setNegativeButton(R.string.BUTTON_CANCEL, null);
        View v = View.inflate(getActivity(), R.layout.layout_install_module, null);
        TextView textDescription = (TextView)v.findViewById(R.id.textDescription);
        textDescription.setVisibility(View.GONE);
        if (authErr) {
            textDescription.setText(getResources().getString(R.string.LABEL_MODULE_INSTALLATION_FAILED) + ": " 
                + getResources().getString(R.string.SERVER_STATUS_AUTHORIZATION));
            textDescription.setVisibility(View.VISIBLE);
        }

        View panelCredentials = v.findViewById(R.id.credentials);

        // With a stored password the credential fields are hidden, and onOk uses the card's own
        // login and password.
        if (server.card.getPassword() != null) {
            panelCredentials.setVisibility(View.GONE);
        } else {
            panelCredentials.setVisibility(View.VISIBLE);
        }

        editLogin = (EditText) v.findViewById(R.id.serverLoginEdit);
        if (server == null)
            editLogin.setText(DEFAULT_LOGIN);
        else
            editLogin.setText(server.card.getLogin());

        editPassword = (EditText) v.findViewById(R.id.serverPasswordEdit);
        builder.setView(v);
        // show() must run before getButton, because the buttons exist only once the dialog is
        // shown.
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        final Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getShowsDialog())
                    return;
                // Closes the dialog and clears the shared MainActivity.installModuleDialog
                // reference only when onOk returns true; the first branch returns early when the
                // fragment is not acting as a dialog.
                if (onOk()) {
                    dismiss();
                    MainActivity.installModuleDialog = null;
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard using the button's window token before the dialog
                // closes.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dismiss();
                MainActivity.installModuleDialog = null;
            }
        });

        return dialog;
    }

    /**
     * Returns false, keeping the dialog open, only when a field is blank. A failed install still
     * returns true, so the dialog closes whenever the input passes these checks.
     */
    boolean onOk() {

        if (server.card.getPassword() != null) {
            if (server.installModule(server.card.getLogin(), server.card.getPassword())) {
                App.getInstance().showIntallModuleIndication(true, server.card, getActivity());
            }
        }
        else {
            // Checks login before password, so with both fields empty only the blank-login toast
            // appears.
            if (editLogin.length() == 0) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.DIALOG_ERROR_BLANK_LOGIN, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (editPassword.length() == 0) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.DIALOG_ERROR_BLANK_PASSWORD, Toast.LENGTH_SHORT).show();
                return false;
            }

            if (server.installModule(editLogin.getText().toString(), editPassword.getText().toString())) {
                App.getInstance().showIntallModuleIndication(true, server.card, getActivity());
            }
            // Entered credentials are saved to the card as basic auth whether or not installModule
            // succeeded, except when the card uses X_SECRET_KEY authentication.
            if (server.card.getAuthType() != NetworkConnection.AuthType.X_SECRET_KEY)
                server.card.setBasicAuth(editLogin.getText().toString(), editPassword.getText().toString());
        }

        return true;
    }
}
