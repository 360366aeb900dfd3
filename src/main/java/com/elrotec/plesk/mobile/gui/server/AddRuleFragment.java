/*
 * Dialog for entering an access rule's address, netmask and description. Its arguments pick one of
 * three uses: a new empty rule, editing an existing rule found by server id, mode and rule id, or
 * adding a deny rule prefilled with a given IP. On OK or the keyboard's Done action, onOk builds
 * or updates the rule and reports it to the host activity, which must implement
 * AccessRulesObserver. The OK button's listener is attached after the dialog is shown, so the
 * dialog closes only when onOk returns true.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

public class AddRuleFragment extends DialogFragment {
    
    EditText address;
    EditText netmask;
    EditText description;
    private AccessRule rule;
    /**
     * True only when created with a blockIP; the rule then counts as new, so the dialog gets the
     * add title and onOk reports an addition.
     */
    private boolean isBlockedIP =false;
    
    /**
     * Callbacks the host activity implements to receive the rule built or changed by this dialog.
     */
    public interface AccessRulesObserver {
        void onAccessRuleUpdated(AccessRule rule);
        void onAccessRuleAdded(AccessRule rule);
        void onAccessRuleDeleted(AccessRule rule);
    }

    public static AddRuleFragment newInstance() {
        // -1 marks the absence of an existing rule, so only the id is stored.
        return newInstance(-1, null);
    }

    public static AddRuleFragment newInstance(long serverId, AccessRule data) {
        AddRuleFragment f = new AddRuleFragment();
        Bundle b = new Bundle();
        b.putLong("id", serverId);
        if (serverId != -1) {
            b.putInt("ruleID", data.ruleID);
            // The mode is stored as 1 for deny and 2 otherwise; onCreate decodes 1 as deny and any
            // other value as allow, so allow mode becomes 2 and back.
            b.putInt("type", data.mode == AccessRule.AccessMode.DenyMode ? 1 : 2);
        }
        f.setArguments(b);
        return f;
    }

    public static AddRuleFragment newInstance(String blockIP) {
        AddRuleFragment f = new AddRuleFragment();
        Bundle b = new Bundle();
        b.putString("blockIP", blockIP);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the lookup yields a server, the rule is fetched by the stored mode and rule ID for
        // editing.
        Server server = App.getInstance().getServerById(getArguments().getLong("id"));
        if (server != null) {
            int id = getArguments().getInt("ruleID");
            AccessRule.AccessMode intToType = getArguments().getInt("type") == 1 ? AccessRule.AccessMode.DenyMode: AccessRule.AccessMode.AllowMode;
            rule = server.accessRestriction.getAccessRuleByID(intToType, id);
        }
        // A blockIP argument takes precedence over any rule loaded above, replacing it with a new
        // deny rule for that address.
        if(getArguments().containsKey("blockIP")) {
            isBlockedIP = true;
            rule = new AccessRule(getArguments().getString("blockIP"));
            rule.mode = AccessRule.AccessMode.DenyMode;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle((rule != null && !isBlockedIP) ? R.string.EDIT_ACCESS_RESTRICTION_RULE : R.string.ADD_ACCESS_RESTRICTION_RULE)
            .setPositiveButton(R.string.BUTTON_OK, null)
            .setNegativeButton(R.string.BUTTON_CANCEL, null);
        View view = View.inflate(getActivity(), R.layout.layout_add_access_rule, null);
        address = (EditText) view.findViewById(R.id.address);
        netmask = (EditText) view.findViewById(R.id.mask);
        description = (EditText) view.findViewById(R.id.description);
        builder.setView(view);
        
        // show() creates the dialog so its buttons exist; getButton is only valid after that.
        @SuppressWarnings("null")
        final AlertDialog dialog = builder.show();

        dialog.setCanceledOnTouchOutside(false);
        final Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);  
        final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the listener on the button itself, not through the builder, keeps the dialog
        // open until onOk succeeds.
        ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getShowsDialog()) {
                    if(onOk()){
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        dismiss();
                    }
                }
            }
        });
        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            dismiss();
            }
        });

        // The Done key on the description field acts as OK and is consumed; other editor actions
        // fall through.
        description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getShowsDialog()) {
                        if (onOk()) {
                            dismiss();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        if (rule != null) {
            // Fields are filled only on first creation; after recreation the EditTexts keep their
            // restored contents.
            if (savedInstanceState == null) {
                address.setText(rule.getIpAddress());
                netmask.setText(rule.getNetmask());
                description.setText(rule.description);
            }
        } else if (savedInstanceState == null) {
            address.setText("");
            netmask.setText("");
            description.setText("");
        }

        return dialog;
    }

    boolean onOk () {
        boolean result = true;
        String address = this.address.getEditableText().toString();
        String netmask = this.netmask.getEditableText().toString();
        String desc = this.description.getEditableText().toString();
        AccessRulesObserver listener = null;
        try {
            listener = (AccessRulesObserver) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity should implement AccessRulesObserver listener");
        }
        if (rule == null) {
            rule = new AccessRule(address);
            // A new rule gets a netmask only when one was typed, while an edited rule always gets
            // the field's value, even an empty one.
            if (this.netmask.length()>0) rule.setNetmask(netmask);
            rule.description = desc;
            listener.onAccessRuleAdded(rule);
            FirebaseEvents.logEvent("add_access_rule", "Android: UI_ServerAccessRestriction", "Add access rule");
        } else {                        
            rule.setIpAddress(address);
            rule.setNetmask(netmask);
            rule.description = desc;
            // A blocked-IP rule is not on the server yet, so it is reported as added rather than
            // updated.
            if (isBlockedIP) {
                listener.onAccessRuleAdded(rule);
            } else {
                listener.onAccessRuleUpdated(rule);
            }
            FirebaseEvents.logEvent("edit_access_rule", "Android: UI_ServerAccessRestriction", "Edit access rule");
        }
        return result;
    }

}
