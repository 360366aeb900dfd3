/*
 * Lets the user choose which event notifications one server sends and how many events it keeps.
 * The activity titles itself with the server picked by the "id" extra and forwards setting clicks
 * to CustomizeFragment. The fragment loads the same server, fills its checkboxes and history label
 * from the server's stored state, and toggles them locally as rows are clicked. Nothing is saved
 * until onPause: each changed setting is then written back to the server and logged to analytics,
 * and one preferences request follows when any event subscription or the history size changed.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

public class CustomizeEventsActivity extends FragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_events);
        ActionBar actionBar = getActionBar();
        
        Bundle bundle = getIntent().getExtras();
        // The title and subtitle are set only when an id is supplied; with no id the action bar
        // keeps its default title.
        if(bundle.getLong("id", -1) != -1) {
            actionBar.setTitle(App.getInstance().getServerById(
                getIntent().getExtras().getLong("id", -1) ).card.getName());
            actionBar.setSubtitle(getResources().getString(R.string.LABEL_EVENTS_NOTIFICATION));
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);             
    }
    
    /**
     * Entry point for setting row clicks; it needs the fragment with id customize_fragment to be a
     * CustomizeFragment in this layout, or the cast fails.
     */
    public void onSettingClick(View v) {
        ((CustomizeFragment)getSupportFragmentManager().findFragmentById(R.id.customize_fragment)).onSettingClick(v);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The home arrow, enabled in onCreate, goes to the parent activity.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Keeps the edited values only in its checkboxes and the historySize field; the server is
     * changed in onPause, so leaving the screen is what applies the edits.
     */
    public static class CustomizeFragment extends Fragment implements SizeDialogFragment.OnSizeSelectedListener {
        private Checkable eventsNotification, license_expired, service_started,
        service_stopped, domain_exceeded, health_changed;
        private Server server;
        private TextView history_size_description;
        /**
         * Pending history size chosen in the dialog; 0 means unlimited, as shown by
         * setHistorySize.
         */
        private int historySize;
            
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true); 
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.layout_customize_events, container, false);
        }
        
        /**
         * Views are bound here, after onCreateView, because getView() is needed; a missing or
         * unknown id leaves server null and aborts with IllegalArgumentException.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                           
            super.onActivityCreated(savedInstanceState);
            Bundle bundle = getActivity().getIntent().getExtras();
            
            if (bundle != null) {
                long id = bundle.getLong("id", -1);
                if (id != -1) {
                    server = App.getInstance().getServerById(id);
                } 
            }
            if(server == null) {
                throw new IllegalArgumentException("Server was not specified before attaching fragment"); 
            }
            View view = getView();
            eventsNotification = (Checkable)view.findViewById(R.id.eventNotification);
            license_expired = (Checkable)view.findViewById(R.id.license_expired);
            service_started = (Checkable)view.findViewById(R.id.service_started);
            service_stopped = (Checkable)view.findViewById(R.id.service_stopped);
            domain_exceeded = (Checkable)view.findViewById(R.id.domain_exceeded);
            health_changed = (Checkable)view.findViewById(R.id.health_changed);
            history_size_description = (TextView)view.findViewById(R.id.history_size_description);
            // Starts the pending size at the stored value so onPause sees no change until the user
            // picks a different size.
            historySize = server.eventsPrefsController.historySize;
            // Must follow the view lookups above, since it writes into those views.
            resetValues();
        }
        
        /**
         * Compares each control with the server's stored value and writes only the differences;
         * every changed subscription sets diffValue.
         */
        @Override
        public void onPause() {
            boolean diffValue = false;
            
            // The push switch is stored through setPushEnabled and does not set diffValue, so
            // changing only push sends no preferences request below.
            if (eventsNotification.isChecked() !=
                server.card.syncMode.pushEnabled) {
                if (eventsNotification.isChecked()) {
                    server.setPushEnabled(true);
                    FirebaseEvents.logEvent("push_enable", 
                            "Android: UI_ServerEventSettings", "Push enable");
                } else {
                    server.setPushEnabled(false);
                    FirebaseEvents.logEvent("push_disable", 
                            "Android: UI_ServerEventSettings", "Push disable");
                }      
            }
            
            // Each event row follows the same pattern: if the box differs from the stored state,
            // store the new state and log a subscribe or unsubscribe event named after the row.
            if (license_expired.isChecked() != 
                server.getEventPreferenceState(
                        PleskEvent.EventClass.LICENSE, PleskEvent.EventType.EXPIRED)) {
                server.setEventPreferenceState(
                        PleskEvent.EventClass.LICENSE, PleskEvent.EventType.EXPIRED, 
                        license_expired.isChecked());
                diffValue = true;
                FirebaseEvents.logEvent(license_expired.isChecked() ? "subscribe_license_expired" : "unsubscribe_license_expired",
                            "Android: UI_ServerEventSettings", license_expired.isChecked() ? 
                        "Subscribe license expired" : "Unsubscribe license expired");
            }
            
            if (service_started.isChecked() != 
                server.getEventPreferenceState(
                PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STARTED)) {
                server.setEventPreferenceState(
                        PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STARTED, 
                        service_started.isChecked());
                diffValue = true;
                FirebaseEvents.logEvent(service_started.isChecked() ? "subscribe_service_started" : "unsubscribe_service_started",
                        "Android: UI_ServerEventSettings", service_started.isChecked() ? 
                        "Subscribe service started" : "Unsubscribe service started");
            }
            
            if (service_stopped.isChecked() != 
                server.getEventPreferenceState(
                PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STOPPED)) {
                server.setEventPreferenceState(
                        PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STOPPED, 
                        service_stopped.isChecked());
                diffValue = true;
                FirebaseEvents.logEvent(service_stopped.isChecked() ? "subscribe_service_stoped" : "unsubscribe_service_stoped",
                        "Android: UI_ServerEventSettings", service_stopped.isChecked() ? 
                        "Subscribe service stoped" : "Unsubscribe service stoped");
            }
            
            if (domain_exceeded.isChecked() != 
                server.getEventPreferenceState(
                PleskEvent.EventClass.DOMAIN, PleskEvent.EventType.EXCEEDED)) {
                server.setEventPreferenceState(
                        PleskEvent.EventClass.DOMAIN, PleskEvent.EventType.EXCEEDED, 
                        domain_exceeded.isChecked());
                diffValue = true;
                FirebaseEvents.logEvent(domain_exceeded.isChecked() ? "subscribe_domains_exceeded" : "unsubscribe_domains_exceeded",
                        "Android: UI_ServerEventSettings", domain_exceeded.isChecked() ? 
                        "Subscribe domains exceeded" : "Unsubscribe domains exceeded");
            }
            
            if (health_changed.isChecked() != 
                server.getEventPreferenceState(
                PleskEvent.EventClass.HEALTH, PleskEvent.EventType.CHANGED)) {
                server.setEventPreferenceState(PleskEvent.EventClass.HEALTH, PleskEvent.EventType.CHANGED,
                        health_changed.isChecked());   
                diffValue = true;
                FirebaseEvents.logEvent(health_changed.isChecked() ? "subscribe_server_health" : "unsubscribe_server_health",
                        "Android: UI_ServerEventSettings", health_changed.isChecked() ? 
                        "Subscribe server health" : "Unsubscribe server health");
            }
            
            // Logged once, however many event subscriptions changed; a change of history size
            // alone does not trigger it, because the size is checked afterwards.
            if (diffValue) {                
                FirebaseEvents.logEvent("subscription_changed", 
                        "Android: UI_ServerEventSettings", "Subscription changed");
            }        
            
            // Saves the new limit and trims the stored event list to it, e.g. lowering the size
            // from 100 to 50 calls delete(50); the size is also logged as a string.
            if (this.historySize != server.eventsPrefsController.historySize) {
                diffValue = true;
                server.eventsPrefsController.historySize = this.historySize;
                server.eventListController.delete(this.historySize);
                FirebaseEvents.logEvent("change_cache_size",
                        "Android: UI_ServerEventSettings", "Cache size change", 
                        "Change events cache size", String.valueOf(this.historySize));
            }            
            
            // A single request for all changes made above.
            if (diffValue)
                server.eventsPrefsController.request();
            super.onPause();
        }
        
        /**
         * Each row's view tag selects the control to toggle; an unknown tag does nothing. Toggles
         * only change the screen until onPause saves them.
         */
        public void onSettingClick(View v){
            String tag = (String) v.getTag();
            switch(tag){
                case "push":
                    eventsNotification.setChecked(!eventsNotification.isChecked());
                    break;
                case "license":
                    license_expired.setChecked(!license_expired.isChecked());
                    break;
                case "service_started":
                    service_started.setChecked(!service_started.isChecked());
                    break;
                case "service_stoped":
                    service_stopped.setChecked(!service_stopped.isChecked());
                    break;
                case "exceeded":
                    domain_exceeded.setChecked(!domain_exceeded.isChecked());
                    break;
                case "health":
                    health_changed.setChecked(!health_changed.isChecked());
                    break;
                case "size":
                    // The dialog reports back through onSizeSelected, since this fragment is
                    // passed to it as listener.
                    SizeDialogFragment.newInstance(this).show(getFragmentManager(), null);
                    break;
            }
            
        }
        
        /**
         * Copies the server's stored push flag, the five event subscriptions and the history size
         * into the controls, discarding any unsaved edits.
         */
        private void resetValues() {
            
            eventsNotification.setChecked(server.card.syncMode.pushEnabled);
            
            license_expired.setChecked(server.getEventPreferenceState(
                    PleskEvent.EventClass.LICENSE, PleskEvent.EventType.EXPIRED));
            service_started.setChecked(server.getEventPreferenceState(
                    PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STARTED));
            service_stopped.setChecked(server.getEventPreferenceState(
                    PleskEvent.EventClass.SERVICE, PleskEvent.EventType.STOPPED));
            domain_exceeded.setChecked(server.getEventPreferenceState(
                    PleskEvent.EventClass.DOMAIN, PleskEvent.EventType.EXCEEDED));
            health_changed.setChecked(server.getEventPreferenceState(
                    PleskEvent.EventClass.HEALTH, PleskEvent.EventType.CHANGED));
            
            setHistorySize(server.eventsPrefsController.historySize);
        }
        
        /**
         * Updates both the pending size and its label, so the size is saved in onPause only if it
         * differs from the server's value.
         */
        private void setHistorySize(int size) {
            this.historySize = size;
            Resources res = getResources();
            // A nonzero size shows the cache-size label, a space and the size formatted with
            // LABEL_CACHE_FORMAT, e.g. 50 is passed to that format string; 0 shows the unlimited
            // label instead.
            String result = (size != 0) ? res
                    .getString(R.string.LABEL_CACHE_SIZE)
                    + " "
                    + String.format(
                            res.getString(R.string.LABEL_CACHE_FORMAT),
                            size) : res
                    .getString(R.string.LABEL_UNLIMITED_SHOW);
            history_size_description.setText(result);
        }
        
        /**
         * The name argument is ignored; only the number is kept.
         */
        @Override
        public void onSizeSelected(int size, String name) {
            setHistorySize(size);            
        }
    }
    
}
