/*
 * Draws home-screen widgets that show a server's name, a status light and traffic for the http,
 * ftp, smtp and pop3_imap services, each as incoming and outgoing sizes with a bar for the
 * outgoing share. Each widget ID is bound to a server ID and an update period, stored in the
 * "WidgetsPrefs" preferences under "prefix_" and "update_" keys. Every entry point reads these
 * values, looks the server up through App and ends in the six-argument updateWidget. That method
 * builds a fresh RemoteViews, lets the ServerPleskWidgetProvider base fill the shared parts, fills
 * the container according to server status and pushes the result to AppWidgetManager. Refresh
 * bookkeeping goes to the base class, with TrafficWidget.class as the widget kind: updated,
 * isUpdateNeeded and start-up handling.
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
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.logic.server.TrafficData;

import java.util.Calendar;
import java.util.List;

/**
 * Виджет для отображения количества трафика сервера
 */
public class TrafficWidget extends ServerPleskWidgetProvider {


    /**
     * Redraws every placed traffic widget from data the Server objects already hold. No traffic
     * list is passed in, so each widget falls back to server.getTraffic().
     */
    public static void updateAllWidgets(Context context) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TrafficWidget.class));
        updateWidgets(context, manager, ids);
    }

    public static void updateWidgetForServer(long serverId, Context context) {

        // This overload uses the server's cached traffic list and then delegates to the
        // three-argument version.
        Server server = App.getInstance().getServerById(serverId);
        List<TrafficData> trafficData = server.getTraffic();

        updateWidgetForServer(serverId, trafficData, context);
    }

    /**
     * Обновляет виджеты, привязанные к указанному серверу
     */
    public static void updateWidgetForServer(long serverId, List<TrafficData> trafficData, Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences("WidgetsPrefs", Context.MODE_PRIVATE);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TrafficWidget.class));

        for (int widgetID : ids) {

            // A widget with no stored binding yields -1. Comparing with serverId means only
            // widgets bound to this server are redrawn.
            long id = sharedPref.getLong("prefix_" + widgetID, -1L);
            if (serverId == id) {
                Server server = App.getInstance().getServerById(id);
                // Before redrawing, the current time is reported to the base class's updated for
                // this server, with TrafficWidget.class as the widget kind.
                updated(id, context, TrafficWidget.class, Calendar.getInstance().getTimeInMillis());
                // The stored "update_" period defaults to 0 when absent. The trafficData given by
                // the caller is drawn instead of the server's cached list.
                updateWidget(context, manager, widgetID, sharedPref.getInt("update_" + widgetID, 0), server, trafficData);
            }
        }
    }

    /**
     * Обновляет виджеты при запуске
     */
    public static void updateWidgetsForStart(Context context) {

        // Base start-up handling runs first, then every traffic widget is redrawn from cached
        // server data.
        ServerPleskWidgetProvider.updateWidgetsForStart(context, TrafficWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TrafficWidget.class));
        updateWidgets(context, manager, ids);
    }

    /**
     * Проверяет может быть виджет требует обновления
     *
     * @param serverId     - идентификатор сервера
     * @param context      - текущий контекст
     * @param updatePeriod - время обновления данных
     * @return - true если виджет требует обновления, иначе - false
     */
    public static boolean isUpdateNeeded(long serverId, Context context, long updatePeriod) {

        // Delegates with TrafficWidget.class, so the check is made for this widget kind only.
        return ServerPleskWidgetProvider.isUpdateNeeded(serverId, context, TrafficWidget.class, updatePeriod);
    }

    /**
     * Обновляет все виджеты трафика
     *
     * @param context    - текущий контекст
     * @param appWidgets - виджеты которые требуется обновить
     */
    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgets) {

        SharedPreferences sharedPref = context.getSharedPreferences("WidgetsPrefs", Context.MODE_PRIVATE);

        Server server;
        for (int widgetID : appWidgets) {
            long id = sharedPref.getLong("prefix_" + widgetID, -1L);
            server = App.getInstance().getServerById(id);

            // When the stored ID resolves to no server, the widget gets the broken layout with the
            // server-not-found label instead of data.
            if (server == null) {
                updateWidgetBroken(context, appWidgetManager, widgetID, context.getResources().getString(R.string.LABEL_SERVER_NOT_FOUND));
            } else {
                updateWidget(context, appWidgetManager, widgetID, sharedPref.getInt("update_" + widgetID, 0), server);
            }
        }
    }

    /**
     * Обновление виджета
     *
     * @param context - текущий контекст
     * @param widgetID - идентификатор обновляемого виджета
     * @param updatePeriod - время обновления данных
     * @param server - информация сервера
     * @param trafficData - информация о трафике
     */
    public static void updateWidget(Context context, AppWidgetManager widgetManager, int widgetID, int updatePeriod, Server server, List<TrafficData> trafficData) {

        // Each call starts from a new small template, so the widget keeps only what is set here
        // and by the base updateWidget.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);
        updateWidget(context, widgetManager, widgetID, updatePeriod, server, TrafficWidget.class, updateViews);
        updateViews.setTextViewText(R.id.name_text_view, server.card.getName());
        // Clears the content container before the status-specific child is added, so views from an
        // earlier render are not stacked under the new one.
        updateViews.removeAllViews(R.id.widget_container);

        // Green (NORMAL) and yellow (UNKNOWN) lights both show traffic content. Red (ERROR) shows
        // the type string of the status error instead.
        switch (server.card.getStatus()) {
            case NORMAL:
                updateViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_green);
                addContentView(context, updateViews, server, trafficData);
                break;
            case ERROR:
                updateViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_red);
                RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
                remoteView.setTextViewText(R.id.appwidget_message, server.card.getStatusError().getTypeString());
                updateViews.addView(R.id.widget_container, remoteView);
                break;
            case UNKNOWN:
                updateViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_yellow);
                addContentView(context, updateViews, server, trafficData);
                break;
        }

        // Nothing reaches the home screen until this call; the setters above only record changes
        // in updateViews.
        widgetManager.updateAppWidget(widgetID, updateViews);
    }

    /**
     * Обновляет виджет
     *
     * @param context - текущий контекст
     * @param widgetManager - менеджер виджетов
     * @param widgetID - идентификатор обновляемого виджета
     * @param updatePeriod - время обновления данных
     * @param server - информация сервера
     */
    public static void updateWidget(Context context, AppWidgetManager widgetManager, int widgetID, int updatePeriod, Server server) {

        updateWidget(context, widgetManager, widgetID, updatePeriod, server, server.getTraffic());
    }

    /**
     * Устанавливает контент виджета
     *
     * @param context - текущий контекст
     * @param widget  - обновляемый виджет
     * @param server  - информация о сервере
     */
    private static void addContentView(Context context, RemoteViews widget, Server server, List<TrafficData> trafficData) {

        // A null list means no traffic was obtained. If the server supports traffic, the traffic
        // controller's error text is shown, otherwise the version message.
        if (trafficData == null) {
            RemoteViews viewError = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);

            if (server.trafficController.isSupported()) {
                viewError.setTextViewText(R.id.appwidget_message, server.trafficController.getErrorString());
            } else {
                viewError.setTextViewText(R.id.appwidget_message, context.getText(R.string.SERVER_STATUS_VERSION));
            }

            widget.addView(R.id.widget_container, viewError);
        } else {
            // One data-transfer layout holds rows for all four services. Rows whose label is
            // absent from trafficData keep the layout's defaults, and unrecognised labels are
            // ignored.
            RemoteViews dataTransfer = new RemoteViews(context.getPackageName(), R.layout.widget_element_data_transfer);

            float percent;
            String trafficStr = "";
            for (TrafficData data : trafficData) {
                String serviceLabel = data.getServiceLabel();
                if ("http".equals(serviceLabel)) {
                    // The bar runs 0–100, and its value comes from memToPercents of outgoing over
                    // in + out. For in = 300 and out = 100, the call receives 100 and 400.
                    percent = ServerStat.memToPercents(data.getOut(), data.getIn() + data.getOut());
                    // Equal in and out, including both zero, is overwritten with 50 whatever
                    // memToPercents returned, so an empty total still shows a half bar.
                    if (data.getIn() == data.getOut()) {
                        percent = 50;
                    }

                    // The cast truncates the percentage, so 33.9 is drawn as 33.
                    dataTransfer.setProgressBar(R.id.http_bar, 100, (int) percent, false);
                    dataTransfer.setTextViewText(R.id.http_in, ServerStat.memToString(data.getIn(), context.getResources()));
                    dataTransfer.setTextViewText(R.id.http_out, ServerStat.memToString(data.getOut(), context.getResources()));
                    // trafficStr only feeds the debug log below and has no effect on the widget.
                    trafficStr += "[http: " + percent + "%] ";
                } else if ("ftp".equals(serviceLabel)) {
                    // Same outgoing-share calculation and equal-value override as the http branch,
                    // written to the ftp bar and labels.
                    percent = ServerStat.memToPercents(data.getOut(), data.getIn() + data.getOut());
                    if (data.getIn() == data.getOut()) {
                        percent = 50;
                    }

                    dataTransfer.setProgressBar(R.id.ftp_bar, 100, (int) percent, false);
                    dataTransfer.setTextViewText(R.id.ftp_in, ServerStat.memToString(data.getIn(), context.getResources()));
                    dataTransfer.setTextViewText(R.id.ftp_out, ServerStat.memToString(data.getOut(), context.getResources()));
                    trafficStr += "[ftp: " + percent + "%] ";
                } else if ("smtp".equals(serviceLabel)) {
                    // Same calculation as the http branch, written to the smtp bar and labels.
                    percent = ServerStat.memToPercents(data.getOut(), data.getIn() + data.getOut());
                    if (data.getIn() == data.getOut()) {
                        percent = 50;
                    }

                    dataTransfer.setProgressBar(R.id.smtp_bar, 100, (int) percent, false);
                    dataTransfer.setTextViewText(R.id.smtp_in, ServerStat.memToString(data.getIn(), context.getResources()));
                    dataTransfer.setTextViewText(R.id.smtp_out, ServerStat.memToString(data.getOut(), context.getResources()));
                    trafficStr += "[smtp: " + percent + "%] ";
                } else if ("pop3_imap".equals(serviceLabel)) {
                    // pop3_imap data goes to the pop_bar bar and the pop3_in and pop3_out text
                    // views.
                    percent = ServerStat.memToPercents(data.getOut(), data.getIn() + data.getOut());
                    if (data.getIn() == data.getOut()) {
                        percent = 50;
                    }

                    dataTransfer.setProgressBar(R.id.pop_bar, 100, (int) percent, false);
                    dataTransfer.setTextViewText(R.id.pop3_in, ServerStat.memToString(data.getIn(), context.getResources()));
                    dataTransfer.setTextViewText(R.id.pop3_out, ServerStat.memToString(data.getOut(), context.getResources()));
                    trafficStr += "[pop3_imap: " + percent + "%] ";
                }
            }

            // The block is added even when no label matched, leaving every row at its layout
            // defaults.
            widget.addView(R.id.widget_container, dataTransfer);
            Log.d("UpdateWidget", "TrafficWidget server = " + server.card.getName() + ", traffic = " + trafficStr);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {

        // Base provider handling runs first, then each given widget is redrawn from cached server
        // data.
        super.onUpdate(context, widgetManager, appWidgetIds);
        updateWidgets(context, widgetManager, appWidgetIds);
    }
}
