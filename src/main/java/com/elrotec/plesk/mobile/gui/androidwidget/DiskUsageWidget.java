/*
 * Home-screen widget that shows one disk of a chosen server as a progress bar with a percentage.
 * Per-widget settings live in the WidgetsPrefs preferences under keys ending in the widget id: the
 * server id (prefix_), the refresh setting (update_) and the disk index that addWidget stores.
 * Configuration, app start, the system's onUpdate and a fresh server stat all resolve these
 * settings and end in the seven-argument updateWidget. That method lets the base provider apply
 * its shared setup, then picks a status light and one content element; addContentView draws the
 * device row.
 */
package com.elrotec.plesk.mobile.gui.androidwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerStat;

import java.util.Calendar;

public class DiskUsageWidget extends ServerPleskWidgetProvider {

    /**
     * The disk index is written asynchronously with apply. The first draw then uses the passed
     * arguments directly, so it does not wait for that write.
     */
    public static void addWidget(Context context, int appWidgetId, int diskNumber, int update, Server server, AppWidgetManager appWidgetManager) {
        ServerPleskWidgetProvider.addWidget(context, appWidgetId, update, server);

        SharedPreferences.Editor prefs = context.getSharedPreferences("WidgetsPrefs", 0).edit();
        prefs.putInt(SELECTED_DISK_WIDGET + appWidgetId, diskNumber);
        prefs.apply();

        updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server);
    }

    /**
     * Runs the base provider's start-up step for this class, then redraws every placed instance of
     * this widget.
     */
    public static void updateWidgetsForStart(Context context) {
        ServerPleskWidgetProvider.updateWidgetsForStart(context, DiskUsageWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DiskUsageWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * The same redraw as at start, without the base start-up step.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DiskUsageWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Uses the stat the server currently holds; getServerById must find the server, because its
     * result is used without a check.
     */
    public static void updateWidgetForServer(long serverId, Context context) {
        updateWidgetForServer(serverId, App.getInstance().getServerById(serverId).getStat(), context);
    }

    /**
     * Redraws only the widgets bound to serverId, and it uses the given stat instead of the
     * server's own. Before each redraw it records the update time through the base provider, so
     * that isUpdateNeeded sees it. Widgets with no stored server read -1 and only match when
     * serverId is -1.
     */
    public static void updateWidgetForServer(long serverId, ServerStat stat, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WidgetsPrefs", 0);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DiskUsageWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int appWidgetId : appWidgetIds)  {

            long widgetServerId = prefs.getLong("prefix_" + appWidgetId, -1);

            if (serverId == widgetServerId) {

                int update = prefs.getInt("update_" + appWidgetId, 0);
                int diskNumber = prefs.getInt(SELECTED_DISK_WIDGET + appWidgetId, -1);

                Server server = App.getInstance().getServerById(widgetServerId);

                ServerPleskWidgetProvider.updated(widgetServerId, context, DiskUsageWidget.class, Calendar.getInstance().getTimeInMillis());
                updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server, stat);
            }
        }
    }

    /**
     * Delegates to the base provider, keyed by this widget class.
     */
    public static boolean isUpdateNeeded(long serverId, Context context, long currentTimeMillis) {
        return ServerPleskWidgetProvider.isUpdateNeeded(serverId, context, DiskUsageWidget.class, currentTimeMillis);
    }

    /**
     * Missing settings fall back to server -1, disk -1 and update 0. A server id that no longer
     * resolves gets the not-found message instead of a render, and the loop goes on to the next
     * widget.
     */
    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences("WidgetsPrefs", 0);
        for (int appWidgetId : appWidgetIds) {
            long widgetServerId = prefs.getLong("prefix_" + appWidgetId, -1);
            int diskNumber = prefs.getInt(SELECTED_DISK_WIDGET + appWidgetId, -1);
            int update = prefs.getInt("update_" + appWidgetId, 0);

            Server server = App.getInstance().getServerById(widgetServerId);
            if (server == null) {
                ServerPleskWidgetProvider.updateWidgetBroken(context, appWidgetManager, appWidgetId, context.getResources().getString(R.string.LABEL_SERVER_NOT_FOUND));
                continue;
            }

            updateWidget(context, appWidgetManager, appWidgetId,
                    diskNumber, update, server);
        }
    }

    /**
     * Draws with the stat the server currently holds.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,

                                    int appWidgetId, int diskNumber, int update, Server server) {

        updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server, server.getStat());
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,

                                    int appWidgetId, int diskNumber, int update, Server server, ServerStat stat) {
        // Construct the RemoteViews object

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);

        ServerPleskWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server, DiskUsageWidget.class, remoteViews);

        remoteViews.setTextViewText(R.id.name_text_view, server.card.getName());
        // Empties the container so that at most one element, added in the switch below, shows in
        // it.
        remoteViews.removeAllViews(R.id.widget_container);

        HasStatus.Status status = server.card.getStatus();

        // NORMAL and UNKNOWN differ only in the light colour and both show disk content. ERROR
        // shows the status error's type text instead of any usage.
        switch (status) {

            case NORMAL:
                remoteViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_green);
                addContentView(context, remoteViews, server, diskNumber, stat);
                break;

            case UNKNOWN:
                remoteViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_yellow);
                addContentView(context, remoteViews, server, diskNumber, stat);
                break;

            case ERROR:
                remoteViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_red);
                RemoteViews errorView = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
                errorView.setTextViewText(R.id.appwidget_message, server.card.getStatusError().getTypeString());
                remoteViews.addView(R.id.widget_container, errorView);
                break;
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Adds exactly one element. It is the stat controller's error text when there is no stat, the
     * no-disks message when the index is outside the device list, and the usage row otherwise. For
     * example, index 2 with two devices fails 2 < 2 and shows the message.
     */
    private static void addContentView(Context context, RemoteViews remoteViews, Server server, int diskNumber, ServerStat stat) {
        if (stat == null) {

            RemoteViews errorView = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
            errorView.setTextViewText(R.id.appwidget_message, server.statController.getErrorString());
            remoteViews.addView(R.id.widget_container, errorView);

        } else if (diskNumber < 0 || diskNumber >= stat.getDevices().size()) {

            // No disk stored (-1), or the server now reports fewer devices: there is no usage row to draw.
            RemoteViews noDisk = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
            noDisk.setTextViewText(R.id.appwidget_message, context.getString(R.string.LABEL_NO_DISKS));
            remoteViews.addView(R.id.widget_container, noDisk);

        } else {

            ServerStat.Device device = stat.getDevices().get(diskNumber);

            RemoteViews deviceUsageRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_element_disk_usage);

            // For example, 73.64 fills the 0..100 bar to 73 because the cast truncates, while the
            // label shows 73.6%.
            float percentFillSpace = ServerStat.memToPercents(device.getUsed(), device.getTotal());

            deviceUsageRemoteViews.setProgressBar(R.id.disk_mem_bar, 100, (int)percentFillSpace, false);
            deviceUsageRemoteViews.setTextViewText(R.id.disk_mem_percents, String.format("%.1f%%", percentFillSpace));
            deviceUsageRemoteViews.setTextViewText(R.id.disk_name, device.getName());

            remoteViews.addView(R.id.widget_container, deviceUsageRemoteViews);

            Log.d("UpdateWidget", "DiskUsageWidget device = " + device.getName() + ", percent = " + percentFillSpace);
        }
    }

    /**
     * The base step runs first, then only the ids the system passes in are redrawn.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // There may be multiple widgets active, so update all of them
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
}
