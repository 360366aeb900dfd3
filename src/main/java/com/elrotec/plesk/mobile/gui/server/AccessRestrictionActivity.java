/*
 * Shows one server's access-restriction rules for the current mode and lets the user refresh them,
 * switch between allow and deny mode, and add, edit or delete rules. The activity looks up the
 * server from the "id" extra and hands it to the list fragment declared in its layout. It
 * registers five observers on the server's access-restriction object in onResume and removes them
 * in onPause. Their callbacks, like the rule callbacks arriving from AddRuleFragment through
 * AccessRulesObserver, call notifyDataChanged. That method reloads the list for the current mode,
 * sets the progress indicator and updates the mode caption. The nested fragment filters rules by
 * address as the search text changes and opens an edit/delete dialog on long press.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.Utils;
import com.elrotec.plesk.mobile.gui.widget.server.MyListAdapter;
import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.network.server.AccessRestriction;
import com.elrotec.plesk.mobile.network.server.RestrictionChangeModeController;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.ArrayList;
import java.util.List;

public class AccessRestrictionActivity extends FragmentActivity implements AddRuleFragment.AccessRulesObserver
{
    /**
     * Found in the layout during onCreate; notifyDataChanged and the click handlers dereference
     * it, so it must be set before onResume runs.
     */
    private AccessListFragment accessFragment;
    private Server server;
    /**
     * Observer for the rule-list request; on both success and failure it rebuilds the list, which
     * also hides the progress indicator once no request is in progress.
     */
    private RequestController.DataObserver<AccessRestriction.AccessRestrictionData> accessListObserver = new RequestController.DataObserver<AccessRestriction.AccessRestrictionData>() {
        @Override
        public boolean onChange(RequestController<AccessRestriction.AccessRestrictionData> controller) {
            notifyDataChanged();
            return true;
        }
        @Override
        public boolean onFail(RequestController<AccessRestriction.AccessRestrictionData> controller) {
            // On failure the server's error details are shown under a message saying access
            // restriction is not supported, with no title.
            Utils.showError(AccessRestrictionActivity.this, null, R.string.DIALOG_ACCESS_RESTRICTION_NOT_SUPPORTED, controller.getError().getDetails());
            notifyDataChanged();
            return true;
        }
    };
    /**
     * Observer for the mode-switch request; on failure it explains why the switch was refused and,
     * in one case, offers a way to retry it.
     */
    private RequestController.DataObserver<Void> changeModeObserver = new RequestController.DataObserver<Void>() {
        @Override
        public boolean onChange(RequestController<Void> controller) {
            notifyDataChanged();
            return true;
        }
        @Override
        public boolean onFail(final RequestController<Void> changeController) {
            // Refresh first so the list, caption and indicator show the unchanged mode while the
            // dialog is open.
            notifyDataChanged();
            String message = null;
            boolean isConfirmation=false;
            Resources res = getResources();
            String template = res.getString(R.string.DIALOG_UNABLE_CHANGE_MODE);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AccessRestrictionActivity.this);
            switch (changeController.getError().code) {
                // the change would block the current client
                case 101:
                    dialogBuilder.setTitle(R.string.DIALOG_LABEL_ATTENTION);
                    // For the blocking error, allow mode only gets a warning, while deny mode gets
                    // a confirmation dialog offering to add the client's own address before
                    // switching; in any other mode the message stays null.
                    if (server.accessRestriction.getAccessMode()==AccessRule.AccessMode.AllowMode) {
                        message = res.getString(R.string.DIALOG_WOULD_BLOCK_IP);
                    } else if (server.accessRestriction.getAccessMode()==AccessRule.AccessMode.DenyMode) {
                        message = res.getString(R.string.DIALOG_CHANGE_MODE_ERROR);
                        isConfirmation=true;
                    }
                    break;
                default:
                    dialogBuilder.setTitle(R.string.DIALOG_LABEL_ERROR);
                    message = changeController.getError().getDetails();
            }
            // The default case puts the server's error details into the same unable-to-change-mode
            // template.
            dialogBuilder.setMessage(Utils.formatDetailedMessage(template, message));
            if (isConfirmation) {
                dialogBuilder.setPositiveButton(R.string.BUTTON_ADD, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rule's address is the remote address reported by the controller this
                        // observer is registered on, which must therefore be a
                        // RestrictionChangeModeController.
                        AccessRule rule = new AccessRule(((RestrictionChangeModeController)changeController).getRemoteAddress());
                        rule.mode = AccessRule.AccessMode.AllowMode;
                        server.accessRestriction.addAccessRule(rule, new RequestController.DataObserver<Integer>() {
                            @Override
                            public boolean onChange(RequestController<Integer> controller) {
                                // The switch to allow mode is retried only after the client's
                                // address has been added, so it no longer triggers the blocking
                                // error; a failed add is dropped without a message.
                                server.accessRestriction.changeAccessMode(AccessRule.AccessMode.AllowMode);
                                accessFragment.showActivityIndicator(true);
                                return false;
                            }
                            @Override
                            public boolean onFail(RequestController<Integer> controller) {
                                return false;
                            }
                        });
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            } else {
                dialogBuilder.setPositiveButton(R.string.BUTTON_OK,  new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            dialogBuilder.create().show();
            return true;
        }
    };

    /**
     * Observer for rule additions; a failure shows a dialog and rebuilds the list from the current
     * data.
     */
    private RequestController.DataObserver<Integer> addObserver = new RequestController.DataObserver<Integer>() {
        @Override
        public boolean onChange(RequestController<Integer> controller) {
            return true;
        }
        @Override
        public boolean onFail(RequestController<Integer> controller) {
            showErrorDialog(AccessRestrictionActivity.this, R.string.DIALOG_UNABLE_TO_ADD_ACCESS_RULE, controller.getError());
            notifyDataChanged();
            return true;
        }
    };

    /**
     * Observer for rule updates; unlike add and delete, a failure only shows the dialog and leaves
     * the list as it is.
     */
    private RequestController.DataObserver<Integer> updateObserver = new RequestController.DataObserver<Integer>() {
        @Override
        public boolean onChange(RequestController<Integer> controller) {
            return true;
        }
        @Override
        public boolean onFail(RequestController<Integer> controller) {
            showErrorDialog(AccessRestrictionActivity.this, R.string.DIALOG_UNABLE_TO_UPDATE_ACCESS_RULE, controller.getError());
            return true;
        }
    };

    /**
     * Observer for rule deletions; a failure shows a dialog and rebuilds the list.
     */
    private RequestController.DataObserver<Integer> deleteObserver = new RequestController.DataObserver<Integer>() {
        @Override
        public boolean onChange(RequestController<Integer> controller) {
            return true;
        }
        @Override
        public boolean onFail(RequestController<Integer> controller) {
            showErrorDialog(AccessRestrictionActivity.this, R.string.DIALOG_UNABLE_TO_REMOVE_ACCESS_RULE, controller.getError());
            notifyDataChanged();
            return true;
        }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server is looked up by the long "id" extra, the same key AddRuleFragment uses for
        // its own lookup.
        server = App.getInstance().getServerById(getIntent().getExtras().getLong("id"));
        setContentView(R.layout.activity_access_restriction);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setTitle(server.card.getName());
        getActionBar().setSubtitle(R.string.LABEL_ACCESS_RESTRICTION);
        this.accessFragment = (AccessListFragment) getSupportFragmentManager().findFragmentById(R.id.accessFragment);
        // Set here because the fragment's onActivityCreated reads server to build its adapter.
        this.accessFragment.server = server;

        // The search close button only hides the keyboard; clearing the search text is left to
        // changeVisibilitySearchView.
        ImageView search = (ImageView) findViewById(R.id.search_close_btn);
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        
        Button searchBtn = (Button) findViewById(R.id.access_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accessFragment.changeVisibilitySearchView();
                // The search button's selected state follows whether the search bar is visible
                // after the toggle.
                v.setSelected(accessFragment.searchBar.isShown());
                FirebaseEvents.logEvent("search_access_rules", "Android: UI_ServerAccessRestriction", "Search access rules");
            }
        });
        
    }
    
    @Override
    protected void onPause() {
        // Removes every observer added in onResume so request callbacks do not update this screen
        // while it is paused.
        server.accessRestriction.listController.removeDataObserver(accessListObserver);
        server.accessRestriction.changeModeController.removeDataObserver(changeModeObserver);
        server.accessRestriction.removeOnAddDataObserver(addObserver);
        server.accessRestriction.removeOnDeleteDataObserver(deleteObserver);
        server.accessRestriction.removeOnUpdateDataObserver(updateObserver);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // After registering, notifyDataChanged shows the current data, which picks up results that
        // arrived while the screen was paused.
        server.accessRestriction.listController.setDataObserver(accessListObserver);
        server.accessRestriction.changeModeController.setDataObserver(changeModeObserver);
        server.accessRestriction.setOnAddDataObserver(addObserver);
        server.accessRestriction.setOnDeleteDataObserver(deleteObserver);
        server.accessRestriction.setOnUpdateDataObserver(updateObserver);
        notifyDataChanged();
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
        

    /**
     * Rebuilds the list from all rules of the current mode, which replaces any search-filtered
     * list. The indicator stays visible while either the list request or the mode change is in
     * progress. For example, after a refresh completes with no mode change pending, both checks
     * are false and the indicator is hidden. The mode is also passed to the fragment so later
     * searches filter the right rules.
     */
    protected void notifyDataChanged() {
        AccessRule.AccessMode mode = server.accessRestriction.getAccessMode();
        @SuppressWarnings("unchecked")
        MyListAdapter<AccessRule> adapter = (MyListAdapter<AccessRule>) accessFragment.getListAdapter();
        adapter.resetList(server.accessRestriction.getAccessRules(mode));
        accessFragment.showActivityIndicator(server.accessRestriction.listController.isInProgress() || server.accessRestriction.changeModeController.isInProgress());
        accessFragment.setMode(mode);
    }
    
    
    /**
     * Takes a View so it can serve as a click handler; the indicator shown here is hidden by
     * accessListObserver's notifyDataChanged when the request finishes.
     */
    public void doRefresh(View v) {
        accessFragment.showActivityIndicator(true);
        server.accessRestriction.listController.request();
        FirebaseEvents.logEvent("refresh_access_rules", "Android: UI_ServerAccessRestriction", "Refresh access rules");
    }
    
    
    public void doSwitch(View v) {
        // Deny mode switches to allow mode; allow mode, or any other value, switches to deny mode.
        AccessRule.AccessMode newMode = (server.accessRestriction.getAccessMode() == AccessRule.AccessMode.DenyMode) ? AccessRule.AccessMode.AllowMode : AccessRule.AccessMode.DenyMode;
        server.accessRestriction.changeAccessMode(newMode);
        accessFragment.showActivityIndicator(true);
        // Clearing the search text triggers afterTextChanged, which reloads the unfiltered rules
        // of the mode still in effect until the switch completes.
        accessFragment.searchBar.setText("");
        FirebaseEvents.logEvent("change_access_mode", "Android: UI_ServerAccessRestriction", "Change access mode");
    }
    
    public void addRule(final View v) {
        // With no arguments the dialog opens empty and its OK reports a new rule to
        // onAccessRuleAdded.
        AddRuleFragment f = AddRuleFragment.newInstance();
        f.show(getSupportFragmentManager(), null);
    }
    
    
    /**
     * List fragment showing the rules, with a search box that filters by address and a long-press
     * menu for editing or deleting a rule.
     */
    public static class AccessListFragment extends ListFragment implements AdapterView.OnItemLongClickListener, ContextDialogFragment.onContextMenuListener, TextWatcher {
        
        private EditText searchBar;
        /**
         * Mode whose rules are listed and searched; it stays null until the activity first calls
         * setMode.
         */
        private AccessRule.AccessMode mode;
        private Server server;
        private TextView textMode;
        private TextView emptyText;
        private ProgressBar progress;
        private View searchView;
        /**
         * Host activity, cast in onActivityCreated; delete requests from the context menu are
         * forwarded to it.
         */
        private AddRuleFragment.AccessRulesObserver listener;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            progress = (ProgressBar) getView().findViewById(R.id.activityIndicator);
            searchBar = (EditText) getView().findViewById(R.id.searchBar);
            // The fragment is its own TextWatcher, so each edit of the search text re-filters the
            // list in afterTextChanged.
            searchBar.addTextChangedListener(this);
            emptyText = (TextView)getView().findViewById(R.id.empty_label);
            emptyText.setText(R.string.LABEL_EMPTY_ACCESS);
            textMode = (TextView) getView().findViewById(R.id.text_mode);
            searchView = getView().findViewById(R.id.searchView);
            // The host must implement AccessRulesObserver; otherwise a ClassCastException with a
            // clearer message is thrown.
            try {
                listener = (AddRuleFragment.AccessRulesObserver) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity should implement AccessRulesObserver listener");
            }
            setListAdapter(new AccessRulesAdapter(getActivity(), server.accessRestriction.getAccessRules(mode)));
            getListView().setOnItemLongClickListener(this);
            getListView().setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    // Scrolling the list hides the keyboard; returning false lets the list still
                    // handle the touch and scroll.
                    if (event.getAction() == MotionEvent.ACTION_MOVE)  {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.layout_access_rules, container, false);
        }
        
        
        
        public void showActivityIndicator(boolean show) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        
        
        /**
         * Stores the mode for search filtering and shows it in the caption through the
         * FORMAT_POLICY_TITLE template; a mode that is neither allow nor deny is shown as the none
         * label.
         */
        public void setMode(AccessRule.AccessMode aMode) {
            mode = aMode;
            int modeId;
            switch (mode) {
            case AllowMode: 
                modeId = R.string.RESTRICT_POLICY_ALLOW;
                break;
            case DenyMode: 
                modeId = R.string.RESTRICT_POLICY_DENY;
                break;
            default:
                modeId = R.string.LABEL_NONE;
            }
            String template = getResources().getString(R.string.FORMAT_POLICY_TITLE);
            textMode.setText(String.format(template, getResources().getString(modeId)));
        }
        
        
        /**
         * Adapter drawing each rule as its address representation plus an optional description
         * line.
         */
        private class AccessRulesAdapter extends MyListAdapter<AccessRule> {
            
            private class ViewHolder { private TextView address; private TextView description; }
            
            public AccessRulesAdapter (Context context, List<AccessRule> list) { 
                super(context, list);
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                View view = convertView;
                // New rows are inflated once and their text views cached in a ViewHolder tag;
                // recycled rows reuse the cached views.
                if (view == null) {
                    view = inflater.inflate(R.layout.item_access_rule, null);
                    holder = new ViewHolder();
                    holder.address = (TextView) view.findViewById(R.id.address);
                    holder.description = (TextView) view.findViewById(R.id.description);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                AccessRule rule = list.get(position);
                holder.address.setText(rule.getRepresentation());
                // Rows with a null or empty description hide that line entirely, so a recycled row
                // cannot keep the previous rule's text.
                if (rule.description!=null && rule.description.length()>0) {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(rule.description);
                } else {
                    holder.description.setVisibility(View.GONE);
                }
                
                return view;
            }
        }


        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            AccessRule rule = (AccessRule) parent.getItemAtPosition(position);
            // The position is passed to the dialog and returned to onContextMenuClicked to find
            // the rule again.
            ContextDialogFragment f = ContextDialogFragment.newInstance(this, new int[]{ContextDialogFragment.EDIT, ContextDialogFragment.DELETE}, rule.getRepresentation(), position);
            f.show(getFragmentManager(), null);
            return true;
        }
        
        
        @Override
        public void onContextMenuClicked(int action, int position) {
            // The position indexes the adapter's current list, which may be filtered, the same
            // list the long-pressed position came from.
            AccessRule rule = (AccessRule) getListAdapter().getItem(position);
            switch (action) {
            case ContextDialogFragment.DELETE:
                listener.onAccessRuleDeleted(rule);
                FirebaseEvents.logEvent("delete_access_rule", "Android: UI_ServerAccessRestriction", "Delete access rule");
                break;
            case ContextDialogFragment.EDIT:
                // The edit dialog gets the server card's ID and the rule, from which it looks the
                // rule up again by mode and rule ID.
                AddRuleFragment f = AddRuleFragment.newInstance(server.card.getID(), rule);
                f.show(getFragmentManager(), null);
                break;
            }
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing required here
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing required here
        }

        
        @Override
        public void afterTextChanged(Editable s) {
            List<AccessRule> result;
            if (s.length()==0) {
                emptyText.setText(R.string.LABEL_EMPTY_ACCESS);
                result = server.accessRestriction.getAccessRules(mode);
            }
            else {
                emptyText.setText(R.string.SEARCH_NO_MATCHES);
                result=new ArrayList<AccessRule>();
                for (AccessRule item : server.accessRestriction.getAccessRules(mode)) {
                    if (item.getIpAddress().contains(s.toString())) {
                        result.add(item);
                    }
                }
            }
            @SuppressWarnings("unchecked")
            MyListAdapter<AccessRule> adapter = (MyListAdapter<AccessRule>) getListAdapter();
            adapter.resetList(result);
        }


        /**
         * Toggles the search bar: showing it focuses the input, and hiding it clears the text,
         * which through afterTextChanged restores the full list.
         */
        protected final void changeVisibilitySearchView()
        {
            int visibility = searchView.isShown() ? View.GONE : View.VISIBLE;
            searchView.setVisibility(visibility);
            if (searchView.isShown()) {
                searchBar.requestFocus();
            } else {
                searchBar.setText("");
            }
        }
    }


    /**
     * The update request is sent, then the list is rebuilt at once from the current data without
     * waiting for the reply.
     */
    @Override
    public void onAccessRuleUpdated(AccessRule rule) {
        server.accessRestriction.updateAccessRule(rule, updateObserver);
        notifyDataChanged();
    }


    @Override
    public void onAccessRuleAdded(AccessRule rule) {
        // New rules always take the current access mode, replacing any mode set by the dialog,
        // including the deny mode of a blocked-IP rule.
        rule.mode = server.accessRestriction.getAccessMode();
        server.accessRestriction.addAccessRule(rule, addObserver);
        notifyDataChanged();
    }


    @Override
    public void onAccessRuleDeleted(AccessRule rule) {
        server.accessRestriction.deleteAccessRule(rule, deleteObserver);
        notifyDataChanged();
    }


    /**
     * Shared by the add, update and delete observers: the blocking error gets an attention title
     * and a fixed explanation, and any other error gets an error title and the server's details,
     * both placed under the caller's message template.
     */
    static void showErrorDialog(Context context, int messageTemplateId, MyError error) {
        int titleId;
        String detailedMessage;
        switch (error.getCode()) {
        // the change would block the current client
        case 101:
            titleId = R.string.DIALOG_LABEL_ATTENTION;
            detailedMessage = context.getString(R.string.DIALOG_WOULD_BLOCK_IP);
            break;
        default:
            titleId = R.string.DIALOG_LABEL_ERROR;
            detailedMessage = error.getDetails();
            break;
        }

        Utils.showError(context, titleId, messageTemplateId, detailedMessage);
    }
}
