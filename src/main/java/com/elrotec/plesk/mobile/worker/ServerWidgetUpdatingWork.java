/*
 * Keeps server stat, disk usage and traffic widgets current through a self-rescheduling chain of
 * one-time requests, with the same first-run and delay rules as the domain widget worker. Periodic
 * runs, and first runs with a nonzero period, check every server while the app's own process is
 * running. If any stat or disk widget for a server needs an update, its stat controller is asked;
 * servers on protocol 1.1.0 or later may also get a traffic request. The observer fields receive
 * the controller results and push them into the widgets for the server's card id.
 */
package com.elrotec.plesk.mobile.worker;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.androidwidget.DiskUsageWidget;
import com.elrotec.plesk.mobile.gui.androidwidget.DiskUsageWidgetChart;
import com.elrotec.plesk.mobile.gui.androidwidget.StatWidget;
import com.elrotec.plesk.mobile.gui.androidwidget.StatWidgetChart;
import com.elrotec.plesk.mobile.gui.androidwidget.TrafficWidget;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.logic.server.TrafficData;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.network.server.JsonRequestController;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ServerWidgetUpdatingWork extends Worker {

    public static final String WORK_ID = "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_ID";
    public static final String WORK_NAME = "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_NAME";

    private static final String UPDATING_CURRENT_TIME =
            "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_CURRENT_TIME";
    private static final String FIRST_WORK =
            "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_FIRST_WORK";
    private static final long DEFAULT_UPDATE_PERIOD = TimeUnit.HOURS.toMillis(1);

    public ServerWidgetUpdatingWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Defaults to true, so only requests without the flag run the first-run branch.
        boolean isFirstWork = getInputData().getBoolean(FIRST_WORK, true);
        long currentTime = getInputData().getLong(UPDATING_CURRENT_TIME, 0);
        if (isFirstWork) {
            // The period is read as an int of minutes and converted to milliseconds; 0 means no
            // period was given.
            long updateFrequency = TimeUnit.MINUTES.toMillis(getInputData().getInt("period", 0));
            currentTime = updatePeriodTime(currentTime, updateFrequency);
            if (updateFrequency == 0) {
                // A missing id defaults to 0. If no server matches, updateWidgetForServer gets
                // null and redraws all server widgets without any request.
                Server serverById = App.getInstance().getServerById(getInputData().getLong("id", 0));
                // The timestamp 0 is passed on to each isUpdateNeeded check.
                updateWidgetForServer(getApplicationContext(), serverById, 0);
            } else {
                updateWidgets();
            }
        } else {
            updateWidgets();
        }
        // The delay chosen on the first run travels in the input data and is reused as the initial
        // delay on every later run.
        OneTimeWorkRequest request = WorkManagerHelper.createRequest(ServerWidgetUpdatingWork.class,
                createInputData(currentTime),
                currentTime);
        WorkManagerHelper.startWork(getApplicationContext(), request, WORK_ID, WORK_NAME);
        return Result.success();
    }

    private long updatePeriodTime(long currentTime, long updateFrequency) {
        // Example: a stored 3,600,000 ms and a new frequency of 900,000 ms give 900,000; with both
        // at 0 the one hour default is used.
        if (currentTime == 0 || currentTime > updateFrequency && updateFrequency > 0) {
            currentTime = updateFrequency;
        }
        return currentTime == 0 ? DEFAULT_UPDATE_PERIOD : currentTime;
    }

    private void updateWidgets() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return;
        // Servers are checked only when a process with the app's package name is running, and the
        // break stops at the first match.
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (!processInfo.processName.equalsIgnoreCase(getApplicationContext().getPackageName())) {
                continue;
            }
            // One timestamp is shared by all servers in this pass.
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            for (Server server : App.getInstance().getServerList()) {
                updateWidgetForServer(getApplicationContext(), server, currentTimeMillis);
            }
            break;
        }
    }

    private void updateWidgetForServer(Context context, Server server, long currentTimeMillis) {
        // Without a server, all five widget types are redrawn from their current state and nothing
        // is requested.
        if (server == null) {
            StatWidget.updateAllWidgets(context);
            StatWidgetChart.updateAllWidgets(context);
            DiskUsageWidget.updateAllWidgets(context);
            DiskUsageWidgetChart.updateAllWidgets(context);
            TrafficWidget.updateAllWidgets(context);
        } else {
            // One stat request serves the four stat and disk widget types, so it is made when any
            // of them needs an update.
            if (StatWidget.isUpdateNeeded(server.card.getID(), context, currentTimeMillis)
                    || DiskUsageWidget.isUpdateNeeded(server.card.getID(), context, currentTimeMillis)
                    || StatWidgetChart.isUpdateNeeded(server.card.getID(), context, currentTimeMillis)
                    || DiskUsageWidgetChart.isUpdateNeeded(server.card.getID(), context, currentTimeMillis)) {
                // Results are delivered to the widgets by statObserver, which is set on the
                // controller.
                server.statController.request();
                server.statController.setDataObserver(statObserver);
            }
            // Servers below protocol 1.1.0 get no traffic request; the stat check above still runs
            // for them.
            if (server.card.getProtocolVersion().less(Version.v_1_1_0)) {
                return;
            }
            if (TrafficWidget.isUpdateNeeded(server.card.getID(), context, currentTimeMillis)) {
                server.trafficController.request();
                server.trafficController.setDataObserver(trafficObserver);
            }
        }
    }

    /**
     * Both callbacks push the controller's current data into the four stat and disk widget types
     * for that card id. A failed request therefore redraws the widgets with whatever data the
     * controller still holds.
     */
    private final RequestController.DataObserver<ServerStat> statObserver = new RequestController.DataObserver<ServerStat>() {
        @Override
        public boolean onChange(RequestController<ServerStat> rc) {
            // The cast is needed for getCard, which supplies the server id; a controller of
            // another type would fail with ClassCastException.
            JsonRequestController<ServerStat> controller = (JsonRequestController<ServerStat>) rc;
            ServerStat data = controller.getData();
            StatWidget.updateWidgetForServer(controller.getCard().getID(), data, getApplicationContext());
            StatWidgetChart.updateWidgetForServer(controller.getCard().getID(), data, getApplicationContext());
            DiskUsageWidget.updateWidgetForServer(controller.getCard().getID(), data, getApplicationContext());
            DiskUsageWidgetChart.updateWidgetForServer(controller.getCard().getID(), data, getApplicationContext());
            return true;
        }

        @Override
        public boolean onFail(RequestController<ServerStat> rc) {
            JsonRequestController<ServerStat> controller = (JsonRequestController<ServerStat>) rc;
            ServerStat stat = controller.getData();
            StatWidget.updateWidgetForServer(controller.getCard().getID(), stat, getApplicationContext());
            StatWidgetChart.updateWidgetForServer(controller.getCard().getID(), stat, getApplicationContext());
            DiskUsageWidget.updateWidgetForServer(controller.getCard().getID(), stat, getApplicationContext());
            DiskUsageWidgetChart.updateWidgetForServer(controller.getCard().getID(), stat, getApplicationContext());
            return true;
        }
    };

    /**
     * Same pattern as statObserver, for the traffic widget: success and failure both redraw it
     * from the controller's data.
     */
    private RequestController.DataObserver<List<TrafficData>> trafficObserver = new RequestController.DataObserver<List<TrafficData>>() {
        @Override
        public boolean onChange(RequestController<List<TrafficData>> rc) {
            JsonRequestController<List<TrafficData>> controller = (JsonRequestController<List<TrafficData>>) rc;
            List<TrafficData> data = controller.getData();
            TrafficWidget.updateWidgetForServer(controller.getCard().getID(), data, getApplicationContext());
            return true;
        }

        @Override
        public boolean onFail(RequestController<List<TrafficData>> rc) {
            JsonRequestController<List<TrafficData>> controller = (JsonRequestController<List<TrafficData>>) rc;
            List<TrafficData> data = controller.getData();
            TrafficWidget.updateWidgetForServer(controller.getCard().getID(), data, getApplicationContext());
            return true;
        }
    };

    /**
     * FIRST_WORK false sends later runs down the updateWidgets path, with currentTime as their
     * delay.
     */
    private Data createInputData(long currentTime) {
        return new Data.Builder()
                .putLong(UPDATING_CURRENT_TIME, currentTime)
                .putBoolean(FIRST_WORK, false)
                .build();
    }

}
