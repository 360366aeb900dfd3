/*
 * Polls events for servers set to periodic sync, but only while the app's own process is listed
 * among running processes; each run then enqueues the next one under a unique name, replacing any
 * pending request. How often a server is polled depends on whether the app is interactive. In the
 * foreground with the screen on, its own sync period applies; otherwise twenty minutes apply. The
 * interval is measured against the lastUpdate time stored on the server card.
 */
package com.elrotec.plesk.mobile.worker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Polls events for servers in period sync mode and reschedules itself every App.getUpdatePeriod()
 * seconds.
 */
public class EventsUpdatingWork extends Worker {

    public static final String WORK_ID = "com.elrotec.plesk.mobile.EVENTS_UPDATING_WORK_ID";
    public static final String WORK_NAME = "com.elrotec.plesk.mobile.EVENTS_UPDATING_WORK_NAME";

    private static final long DEFAULT_UPDATE_PERIOD = TimeUnit.MINUTES.toMillis(20);

    public EventsUpdatingWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        updateEvents();
        // No input data is passed, and the delay comes from App's update period in seconds,
        // converted to milliseconds.
        OneTimeWorkRequest request = WorkManagerHelper.createRequest(EventsUpdatingWork.class, null,
                TimeUnit.SECONDS.toMillis(App.getInstance().getUpdatePeriod()));
        WorkManagerHelper.startWork(getApplicationContext(), request, WORK_ID, WORK_NAME);
        return Result.success();
    }

    private void updateEvents() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Without either system service nothing is polled, yet doWork still schedules the next
        // run.
        if (activityManager == null || powerManager == null) return;
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (!processInfo.processName.equalsIgnoreCase(getApplicationContext().getPackageName())) {
                continue;
            }
            long updatePeriod = DEFAULT_UPDATE_PERIOD;
            boolean isInteractive = isForeground(processInfo) && powerManager.isScreenOn();
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            for (Server server : App.getInstance().getServerList()) {
                if (server.card.syncMode.mode == ServerCard.SyncMode.PERIOD_MODE) {
                    long elapsedMillis = currentTimeMillis - server.card.syncMode.lastUpdate;
                    // Example: with a 60 s period while interactive, a server last polled 90 s ago
                    // has 90,000 > 60,000 ms elapsed and gets a request. When not interactive, it
                    // has to wait more than 1,200,000 ms.
                    if (isInteractive) updatePeriod = TimeUnit.SECONDS.toMillis(server.card.syncMode.period);
                    if (elapsedMillis > updatePeriod) {
                        server.smartEventGetController.request();
                        // lastUpdate is set to this run's timestamp as soon as the request is
                        // made.
                        server.card.syncMode.lastUpdate = currentTimeMillis;
                    }
                }
            }
            // Only the first process with the app's package name is handled.
            break;
        }
    }

    private boolean isForeground(ActivityManager.RunningAppProcessInfo processInfo) {
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
