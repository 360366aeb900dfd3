/*
 * Renders home-screen widgets for servers and keeps their per-widget settings in the
 * "WidgetsPrefs" SharedPreferences. Each widget has keys built from a prefix plus its widget id,
 * holding the server id, the update frequency in minutes and the last update time. Subclasses read
 * these keys to draw their widgets. After showing new data they call updated() to stamp the time,
 * and they call isUpdateNeeded() to decide whether a server is due. Refresh taps come back through
 * onReceive and become a one-off ServerWidgetUpdatingWork request. Deleting widgets clears their
 * keys, and the shared work stops once no widget of the five counted provider classes remains.
 */
package com.elrotec.plesk.mobile.gui.androidwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Data;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.worker.ServerWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.WorkManagerHelper;

public abstract class ServerPleskWidgetProvider extends AppWidgetProvider {
    public static String SELECTED_DISK_WIDGET = "SelectedDiskWidget";
    public static String IS_SELECT_DISK_WIDGET = "IsSelectDiskWidget";
    /**
     * Action set on the refresh button's broadcast intent in updateWidget and matched again in
     * onReceive.
     */
    public static String ACTION_APPWIDGET_REFRESH = "ActionReceiverRefresh";
    public static String ACTION_APPWIDGET_SETTINGS = "ActionReceiverSettings";

    public static final String PREFERENCES_NAME = "WidgetsPrefs";
    /**
     * Each key below gets the widget id appended, so widget 17 keeps its server id under
     * "prefix_17", its frequency under "update_17" and its last refresh under "last_update_17".
     */
    protected static final String PREFERENCE_PREFIX_KEY = "prefix_";
    protected static final String UPDATE_FREQUENCY_PREFIX_KEY = "update_";
    protected static final String LAST_UPDATE_PREFIX_KEY = "last_update_";

    /**
     * Sums widget instances across the five concrete provider classes. deleteWidgets stops the
     * shared update work on a zero result, so a provider class missing from this sum would not
     * keep that work running.
     */
    protected static int getCountWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int count = 0;
        count += appWidgetManager.getAppWidgetIds(new ComponentName(context, DiskUsageWidget.class)).length;
        count += appWidgetManager.getAppWidgetIds(new ComponentName(context, DiskUsageWidgetChart.class)).length;
        count += appWidgetManager.getAppWidgetIds(new ComponentName(context, StatWidget.class)).length;
        count += appWidgetManager.getAppWidgetIds(new ComponentName(context, StatWidgetChart.class)).length;
        count += appWidgetManager.getAppWidgetIds(new ComponentName(context, TrafficWidget.class)).length;

        return count;
    }

    /**
     * Drops all three per-widget keys in one editor. apply() writes asynchronously, and nothing
     * below reads these keys back.
     */
    private static void deleteWidgets(Context context, int[] appWidgetIds) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = sharedPref.edit();
        for (int appWidgetId : appWidgetIds) {
            preferenceEditor.remove(PREFERENCE_PREFIX_KEY + appWidgetId);
            preferenceEditor.remove(UPDATE_FREQUENCY_PREFIX_KEY + appWidgetId);
            preferenceEditor.remove(LAST_UPDATE_PREFIX_KEY + appWidgetId);
        }
        preferenceEditor.apply();
        // Every widget refreshes under one work id, so the work stops only when no counted widget
        // of any class remains, not when a single widget is removed.
        if (getCountWidgets(context) == 0) {
            WorkManagerHelper.stopWork(context, "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_ID");
        }
    }

    /**
     * For each widget of the given provider class, submits ServerWidgetUpdatingWork with that
     * widget's stored frequency as "period" and its server id. Every widget uses the same work id
     * and name, so how several submissions combine is decided inside WorkManagerHelper.
     */
    protected static void updateWidgetsForStart(Context context, Class<?> className) { //запускаем периодическое обновление виджетов
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, className));

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            // An unconfigured widget reads -1 as its server id and 0 as its frequency. It is drawn
            // as broken only when getServerById returns null for that id.
            long id = sharedPref.getLong(PREFERENCE_PREFIX_KEY + appWidgetId, -1);
            int updateFrequency = sharedPref.getInt(UPDATE_FREQUENCY_PREFIX_KEY + appWidgetId, 0);

            Server server = App.getInstance().getServerById(id);
            if (server == null) {
                updateWidgetBroken(context, manager, appWidgetId, context.getResources().getString(R.string.LABEL_SERVER_NOT_FOUND));
            } else {
                Data inputData = new Data.Builder()
                        .putInt("period", updateFrequency)
                        .putLong("id", id)
                        .build();

                WorkManagerHelper.startWork(context,
                                            WorkManagerHelper.createRequest(ServerWidgetUpdatingWork.class, inputData, 0L),
                                            "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_ID",
                                            "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_NAME");
            }
        }
    }

    /**
     * Returns true as soon as one widget of the class bound to serverID is due. now == 0 forces
     * true for any bound widget; otherwise a frequency of 0 never counts as due.
     */
    protected static boolean isUpdateNeeded(long serverID, Context context, Class<?> className, long now) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, className));

        for (int appWidgetId : appWidgetIds) {
            long id = sharedPref.getLong(PREFERENCE_PREFIX_KEY + appWidgetId, -1);

            if (serverID == id) {
                // Reading the int into a long makes updateFrequency * 60 * 1000 a long product, so
                // large minute values do not overflow int.
                long updateFrequency = sharedPref.getInt(UPDATE_FREQUENCY_PREFIX_KEY + appWidgetId, 0);
                long lastUpdate = sharedPref.getLong(LAST_UPDATE_PREFIX_KEY + appWidgetId, 0);

                // && binds before ||. Example: a frequency of 15 min is 900000 ms; with lastUpdate
                // 1000000 and now 1900001 the gap is 900001, so the widget is due. A widget never
                // stamped has lastUpdate 0 and is due on the first check.
                if (now == 0 || updateFrequency > 0 && (now - lastUpdate > updateFrequency * 60 * 1000)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes now as the last update time of every widget of this class bound to serverID;
     * isUpdateNeeded later subtracts this value from its own now.
     */
    public static void updated(long serverID, Context context, Class<?> className, long now) { //запоминаем время последнего обновления
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, className));

        for (int appWidgetId : appWidgetIds) {
            long id = sharedPref.getLong(PREFERENCE_PREFIX_KEY + appWidgetId, -1);

            if (serverID == id) {
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putLong(LAST_UPDATE_PREFIX_KEY + appWidgetId, now);
                editor.apply();
            }
        }
    }

    /**
     * Swaps the widget to the small template carrying only a message. The settings icon still
     * opens WizardServersScreen for this widget id, so the widget can be bound to a server again.
     */
    protected static void updateWidgetBroken(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String text) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);
        RemoteViews brokenView = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);

        brokenView.setTextViewText(R.id.appwidget_message, text);

        remoteViews.setViewVisibility(R.id.widget, View.GONE);
        remoteViews.removeAllViews(R.id.widget_container);
        remoteViews.addView(R.id.widget_container, brokenView);

        Intent configIntent = new Intent(context, WizardServersScreen.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request codes are appWidgetId * 2 plus 0 for the app, 2 for refresh and 4 for settings;
        // for example, widget 7 gets 14, 16 and 18. Extras are ignored when PendingIntents are
        // matched, so the distinct codes keep each widget's targets apart, while
        // FLAG_UPDATE_CURRENT refreshes their extras.
        int requestCode = appWidgetId << 1; //-1-го быть не должно!
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode + 4, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_settings_img, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Binds a widget to a server and frequency but writes no last update time. isUpdateNeeded
     * therefore treats the widget as due on its first check whenever the frequency is above 0.
     */
    public static void addWidget(Context context, int appWidgetId, int updateFrequency, Server server) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = sharedPref.edit();
        preferenceEditor.putLong(PREFERENCE_PREFIX_KEY + appWidgetId, server.card.getID());
        preferenceEditor.putInt(UPDATE_FREQUENCY_PREFIX_KEY + appWidgetId, updateFrequency);
        preferenceEditor.apply();
    }

    /**
     * Shorthand that passes -1 as tabIndex.
     */
    protected static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                       int updateFrequency, Server server, Class<?> className, RemoteViews remoteViews) {
        updateWidget(context, appWidgetManager, appWidgetId, -1, updateFrequency, server, className, remoteViews);
    }

    protected static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                       int tabIndex, int updateFrequency, Server server, Class<?> className,
                                       RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.widget, View.VISIBLE);

        Intent configIntentApp = new Intent(context, MainActivity.class);
        // MainActivity selects the server's account and opens tab 1, the server overview.
        configIntentApp.putExtra("tabPos", 1);
        configIntentApp.putExtra("serverId", server.card.getID());
        int requestCode = appWidgetId << 1; //-1-го быть не должно!
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntentApp = PendingIntent.getActivity(context, requestCode + 0, configIntentApp, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_container, pendingIntentApp);

        // The refresh intent targets the concrete provider class, so its broadcast returns to that
        // class's onReceive carrying the server id.
        Intent configIntentRefresh = new Intent(context, className);
        configIntentRefresh.setAction(ACTION_APPWIDGET_REFRESH);
        configIntentRefresh.putExtra("id", server.card.getID());
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, requestCode + 2, configIntentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_update_img, pendingIntentRefresh);

        Intent configIntentSettings = new Intent(context, WizardServersScreen.class);
        configIntentSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntentSettings = PendingIntent.getActivity(context, requestCode + 4, configIntentSettings, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_settings_img, pendingIntentSettings);

        // Pushes the layout with its three tap targets. Subclasses keep filling the same
        // RemoteViews afterwards and push it again.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * A refresh tap queues one run of ServerWidgetUpdatingWork for the tapped server with period
     * 0, while start-up passes the stored frequency. super.onReceive then dispatches the standard
     * widget broadcasts to onUpdate and onDeleted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_APPWIDGET_REFRESH.equals(intent.getAction())) {
            // A missing extra yields server id 0.
            long id = intent.getLongExtra("id", 0);

            Data inputData = new Data.Builder()
                    .putInt("period", 0)
                    .putLong("id", id)
                    .build();

            WorkManagerHelper.startWork(context,
                                        WorkManagerHelper.createRequest(ServerWidgetUpdatingWork.class, inputData, 0L),
                                        "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_ID",
                                        "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_NAME");
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Runs after the base handling: removes the deleted widgets' keys and may stop the shared
        // work.
        deleteWidgets(context, appWidgetIds);
    }
}
