/*
 * Hosts LogViewFragment for one log of a server and connects it to the server's request
 * controllers. The intent's "id" picks the server and "logIndex" picks a log from the server's log
 * list. Pull-down requests go to logsReverseController and pull-up requests to
 * logsDirectController. Both controllers report back through observers that either make the
 * fragment re-render or reset its controls and show an error. Observers are registered in onResume
 * and removed in onPause, and blocked addresses from the fragment arrive through
 * onAccessRuleAdded.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.Utils;
import com.elrotec.plesk.mobile.gui.widget.server.PullToRefreshBase;
import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.LogFile;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.Vector;

public class LogsActivity extends FragmentActivity implements PullToRefreshBase.OnRefreshListener2<ScrollView>, AddRuleFragment.AccessRulesObserver {

    /**
     * Index into server.logsListController's data; it changes only when selectLogAtIndex accepts
     * an index.
     */
    private int selectedLog;

    private Server server;

    private LogViewFragment logFragment;

    /**
     * Both log observers act the same way: success re-renders the fragment, and failure resets its
     * controls and shows the request's error details.
     */
    private RequestController.DataObserver logReverseObserver = new RequestController.DataObserver() {

        @Override
        public boolean onChange(RequestController source) {
            logFragment.onDataLoaded();
            return true;
        }

        @Override
        public boolean onFail(RequestController source) {
            logFragment.resetVisibility();

            Utils.showError(LogsActivity.this, null, R.string.DIALOG_UNABLE_RETRIEVE_LOG_DATA, source.getError().getDetails());
            return true;
        }

    };

    private RequestController.DataObserver logDirectObserver = new RequestController.DataObserver() {

        @Override
        public boolean onChange(RequestController source) {
            logFragment.onDataLoaded();
            return true;
        }

        @Override
        public boolean onFail(RequestController source) {
            logFragment.resetVisibility();

            Utils.showError(LogsActivity.this, null, R.string.DIALOG_UNABLE_RETRIEVE_LOG_DATA, source.getError().getDetails());
            return true;
        }

    };

    /**
     * Only failures are surfaced, as an error dialog; a successful add changes nothing on this
     * screen.
     */
    private RequestController.DataObserver<Integer> addObserver = new RequestController.DataObserver<Integer>() {
        @Override
        public boolean onFail(RequestController<Integer> source) {
            AccessRestrictionActivity.showErrorDialog(LogsActivity.this, R.string.DIALOG_UNABLE_TO_ADD_ACCESS_RULE, source.getError());
            return true;
        }

        @Override
        public boolean onChange(RequestController<Integer> source) {
            return true;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_log);

        // As in the fragment, an "id" extra naming a known server is required.
        server = App.getInstance().getServerById(
                getIntent().getExtras().getLong("id"));

        if (server == null) {
            throw new IllegalArgumentException("The server has not been specified");
        }

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(server.card.getName());

        selectedLog = getIntent().getExtras().getInt("logIndex");

        logFragment = (LogViewFragment) getSupportFragmentManager()
                .findFragmentById(R.id.logFragment);
    }

    @Override
    protected void onPause() {
        server.logsDirectController.removeDataObserver(logDirectObserver);
        server.logsReverseController.removeDataObserver(logReverseObserver);
        server.accessRestriction.removeOnAddDataObserver(addObserver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, matching the removals in onPause, so callbacks reach the
        // fragment only during that time.
        server.logsDirectController.setDataObserver(logDirectObserver);
        server.logsReverseController.setDataObserver(logReverseObserver);
        server.accessRestriction.setOnAddDataObserver(addObserver);

        // Runs on every resume, so returning to the activity cancels pending log requests and
        // re-renders the selected log.
        selectLogAtIndex(selectedLog);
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
        switch(item.getItemId()) {
            case android.R.id.home: {

                NavUtils.navigateUpFromSameTask(this);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores an index past the end of the list, or a list not loaded yet. Both controllers drop
     * pending requests before taking the new log as their argument, and an empty log then starts
     * loading from the reverse controller right away.
     */
    private void selectLogAtIndex(int selectedLog) {
        Vector<LogFile> logs = server.logsListController.getData();

        if (logs != null && logs.size() > selectedLog) {
            this.selectedLog = selectedLog;

            server.logsDirectController.cancelRequest();
            server.logsReverseController.cancelRequest();

            final LogFile log = logs.get(selectedLog);

            server.logsDirectController.setArgs(log);
            server.logsReverseController.setArgs(log);

            logFragment.onLogSelected(log);
            getActionBar().setSubtitle(log.getName());

            if (log.isEmpty()) {
                server.logsReverseController.request();
                logFragment.animateLoadLog();
            }
        }
    }

    /**
     * Issues the same request as the empty-log path in selectLogAtIndex, plus the progress
     * animation.
     */
    public void loadLog(View view) {
        server.logsReverseController.request();
        logFragment.animateLoadLog();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        server.logsReverseController.request();
        FirebaseEvents.logEvent("pull_down_logs", "Android: UI_ServerLogs", "Pull down logs", "Load new logs");
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        server.logsDirectController.request();
        FirebaseEvents.logEvent("pull_up_logs", "Android: UI_ServerLogs", "Pull up logs", "Load old logs");
    }

    @Override
    public void onAccessRuleAdded(AccessRule accessRule) {
        // The shared addObserver receives the result and reports only failures.
        server.accessRestriction.addAccessRule(accessRule, addObserver);

        FirebaseEvents.logEvent("click_block_ip", "Android: UI_ServerLogs", "Click block IP", "Block IP from logs");
    }

    /**
     * Deleting or updating a rule triggers nothing here.
     */
    @Override
    public void onAccessRuleDeleted(AccessRule accessRule) {

    }

    @Override
    public void onAccessRuleUpdated(AccessRule accessRule) {

    }
}
