/*
 * Home-screen widget that shows one chosen disk of a server as a round chart bitmap instead of a
 * bar. It reads the same WidgetsPrefs keys per widget id: prefix_ for the server id, update_ for
 * the refresh setting, and the selected-disk key that addWidget writes. Every entry point ends in
 * the seven-argument updateWidget, which lets the base provider apply its shared setup, sets the
 * name and status light, and adds one content element. addContentView renders the chart through
 * RoundProgressImage.getImage, which paints a new bitmap on each call.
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

public class DiskUsageWidgetChart extends ServerPleskWidgetProvider {

    /**
     * Stores the disk index with apply, which does not block, and draws at once from the arguments
     * instead of rereading preferences.
     */
    public static void addWidget(Context context, int appWidgetId, int diskNumber, int update, Server server, AppWidgetManager appWidgetManager) {
        ServerPleskWidgetProvider.addWidget(context, appWidgetId, update, server);

        SharedPreferences.Editor prefs = context.getSharedPreferences("WidgetsPrefs", 0).edit();
        prefs.putInt(SELECTED_DISK_WIDGET + appWidgetId, diskNumber);
        prefs.apply();

        updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server);
    }

    /**
     * Redraws every placed instance of this widget class from the stored settings.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DiskUsageWidgetChart.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Runs the base provider's start-up step for this class before the same full redraw.
     */
    public static void updateWidgetsForStart(Context context) {
        ServerPleskWidgetProvider.updateWidgetsForStart(context, DiskUsageWidgetChart.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DiskUsageWidgetChart.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Takes the stat the server currently holds; the server id must resolve, because the result is
     * used without a check.
     */
    public static void updateWidgetForServer(long serverId, Context context) {
        updateWidgetForServer(serverId, App.getInstance().getServerById(serverId).getStat(), context);
    }

    /**
     * Only widgets whose stored server id equals serverId are touched. Each one has its update
     * time recorded through the base provider and is then redrawn with the supplied stat. A widget
     * with no stored id reads -1.
     */
    public static void updateWidgetForServer(long serverId, ServerStat stat, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WidgetsPrefs", 0);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DiskUsageWidgetChart.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int appWidgetId : appWidgetIds)  {

            long widgetServerId = prefs.getLong("prefix_" + appWidgetId, -1);

            if (serverId == widgetServerId) {

                int update = prefs.getInt("update_" + appWidgetId, 0);
                int diskNumber = prefs.getInt(SELECTED_DISK_WIDGET + appWidgetId, -1);

                Server server = App.getInstance().getServerById(widgetServerId);

                ServerPleskWidgetProvider.updated(widgetServerId, context, DiskUsageWidgetChart.class, Calendar.getInstance().getTimeInMillis());
                updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server, stat);
            }
        }
    }

    /**
     * Delegates to the base provider, keyed by this chart class.
     */
    public static boolean isUpdateNeeded(long serverId, Context context, long currentTimeMillis) {
        return ServerPleskWidgetProvider.isUpdateNeeded(serverId, context, DiskUsageWidgetChart.class, currentTimeMillis);
    }

    /**
     * A stored server id that no longer resolves turns the widget into the not-found message. A
     * missing disk index reads -1, which later yields the no-disks message.
     */
    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences("WidgetsPrefs", 0);
        for (int appWidgetId : appWidgetIds) {
            long widgetServerId = prefs.getLong("prefix_" + appWidgetId, -1);

            Server server = App.getInstance().getServerById(widgetServerId);
            int diskNumber = prefs.getInt(SELECTED_DISK_WIDGET + appWidgetId, -1);

            if (server == null) {
                ServerPleskWidgetProvider.updateWidgetBroken(context, appWidgetManager, appWidgetId, context.getResources().getString(R.string.LABEL_SERVER_NOT_FOUND));
                continue;
            }

            updateWidget(context, appWidgetManager, appWidgetId, diskNumber,
                    prefs.getInt("update_" + appWidgetId, 0), server);
        }
    }

    /**
     * Draws with the stat the server currently holds.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int diskNumber, int update, Server server) {
        updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server, server.getStat());
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int diskNumber, int update, Server server, ServerStat stat) {
        // Construct the RemoteViews object

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);

        ServerPleskWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId, diskNumber, update, server, DiskUsageWidgetChart.class, remoteViews);

        remoteViews.setTextViewText(R.id.name_text_view, server.card.getName());
        // Cleared so that exactly one element from the switch below ends up in the container.
        remoteViews.removeAllViews(R.id.widget_container);

        HasStatus.Status status = server.card.getStatus();

        // Both NORMAL and UNKNOWN render the chart and differ only in the light colour. ERROR
        // replaces the chart with the status error's type text.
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
     * Chooses one element. It is the controller's error text without a stat, the no-disks message
     * when the index is negative or not below the device count, and the chart otherwise.
     */
    private static void addContentView(Context context, RemoteViews remoteViews, Server server, int diskNumber, ServerStat stat) {

        if (stat == null) {

            RemoteViews errorView = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
            errorView.setTextViewText(R.id.appwidget_message, server.statController.getErrorString());
            remoteViews.addView(R.id.widget_container, errorView);

        } else if (diskNumber < 0 || diskNumber >= stat.getDevices().size()) {

            // No disk stored (-1), or the server now reports fewer devices: there is no chart to draw.
            RemoteViews noDisk = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
            noDisk.setTextViewText(R.id.appwidget_message, context.getString(R.string.LABEL_NO_DISKS));
            remoteViews.addView(R.id.widget_container, noDisk);

        } else {

            ServerStat.Device device = stat.getDevices().get(diskNumber);

            RemoteViews deviceUsageRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_element_disk_usage_chart);

            float percentFillSpace = ServerStat.memToPercents(device.getUsed(), device.getTotal());
            // The same percentage is formatted to one decimal, for example 42.37 becomes 42.4%,
            // and drawn inside the bitmap.
            String percentage = String.format("%.1f%%", percentFillSpace);

            deviceUsageRemoteViews.setTextViewText(R.id.disk_name, device.getName());
            // The percentage text is painted into the image itself, so this layout needs no
            // separate percent text view.
            deviceUsageRemoteViews.setImageViewBitmap(R.id.device_img, RoundProgressImage.getImage(percentFillSpace, percentage));

            remoteViews.addView(R.id.widget_container, deviceUsageRemoteViews);

            Log.d("UpdateWidget", "DiskUsageWidgetChart device = " + device.getName() + ", percent = " + percentFillSpace);
        }
    }

    /**
     * The base step runs before these ids are redrawn from the stored settings.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // There may be multiple widgets active, so update all of them
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
}
