/*
 * Base app-widget provider that keeps per-widget settings in one private preferences file and
 * renders widgets through subclass hooks. Each widget id owns three entries: update frequency in
 * minutes, last update time in milliseconds and a data id. They are written by
 * addWidgetInformationToPrefs and updateWidgetNormally, read by isNeedUpdate and the getters, and
 * removed when the host deletes the widget. System update broadcasts make the subclass
 * updateWidget run for every instance of the concrete provider class, and each render attaches the
 * same three click targets. A tap on the refresh icon comes back as a broadcast with
 * MANUAL_WIDGET_ACTION and schedules a one-off updating work.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.worker.DomainWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.WorkManagerHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class BaseWidget extends AppWidgetProvider implements Widget {
    /**
     * Action put on the refresh-icon intent; onReceive matches it to tell a manual refresh from
     * the standard widget broadcasts.
     */
    private static final String MANUAL_WIDGET_ACTION = "com.elrotec.plesk.mobile.MANUAL_WIDGET_ACTION";

    /**
     * Keys are suffixed with the widget id so widgets sharing the preference file keep separate
     * entries; for id 17 this gives "_last_update_time_17".
     */
    private static String LAST_UPDATE_TIME_KEY(int widgetId) {
        return "_last_update_time_" + widgetId;
    }

    private static String FREQUENCY_UPDATE_KEY(int widgetId) {
        return "_update_frequency_" + widgetId;
    }

    private static String DATA_ID_KEY(int widgetId) {
        return "_data_id_" + widgetId;
    }

    /**
     * Concrete provider class given by the subclass; used to build the ComponentName whose
     * instances AppWidgetManager reports as active ids.
     */
    private Class<?> widgetTypeClass;

    protected BaseWidget(Class<?> type) {
        widgetTypeClass = type;
    }

    protected abstract Intent createIntentForWidgetClick(Context context, int widgetId, long dataId);

    protected abstract Intent createIntentForManualUpdateClick(Context context, int widgetId, long dataId, String action);

    protected abstract Intent createIntentForSettingsClick(Context context, int widgetId, long dataId);

    /**
     * Builds and pushes the views for one widget id; called once per active id by
     * updateActiveWidgetInstances.
     */
    protected abstract void updateWidget(Context context, int widgetId);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The ids passed by the system are not used; every active instance of this provider class
        // is refreshed instead.
        updateActiveWidgetInstances(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        deleteWidgetInformationFromPrefs(context, appWidgetIds);
        DomainWidgetUpdatingWork.stopIfAllWidgetsDeletedFromHomeScreen(context);
    }

    public void deleteWidgetInformationFromPrefs(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor(context);

        for (int appWidgetId : appWidgetIds) {
            sharedPreferencesEditor.remove(FREQUENCY_UPDATE_KEY(appWidgetId));
            sharedPreferencesEditor.remove(LAST_UPDATE_TIME_KEY(appWidgetId));
            sharedPreferencesEditor.remove(DATA_ID_KEY(appWidgetId));
        }

        // All removals are committed in one asynchronous apply rather than one per key.
        sharedPreferencesEditor.apply();
    }

    @Override
    public void updateActiveWidgetInstances(Context context) {
        int[] activeWidgetIds = getActiveWidgetIds(context);

        for (int activeWidgetId : activeWidgetIds) {
            updateWidget(context, activeWidgetId);
        }
    }

    /**
     * An unset frequency reads as -1 minutes, i.e. -60000 ms, so an unconfigured widget never
     * needs an update. With 15 minutes (900000 ms) and no stored update time, the last time reads
     * 0, the delta is the whole epoch time and the result is true.
     */
    public boolean isNeedUpdate(Context context, int widgetId) {
        long frequencyInMillis = TimeUnit.MINUTES.toMillis(getWidgetUpdateFrequencyMinute(context, widgetId));
        long lastUpdateTimeInMillis = getWidgetLastUpdateTime(context, widgetId);
        Date now = new Date();
        long deltaInMillis = now.getTime() - lastUpdateTimeInMillis;

        return frequencyInMillis > 0 && deltaInMillis > frequencyInMillis;
    }

    public int getUpdateFrequencyMinutes(Context context, int widgetId) {
        // Narrows the stored long to int; an unset widget yields -1.
        return (int) getWidgetUpdateFrequencyMinute(context, widgetId);
    }

    public long getDataId(Context context, int widgetId) {
        return getWidgetDataId(context, widgetId);
    }


    /**
     * Returns only the ids of this concrete provider class, not those of sibling widget classes
     * that share the preference file.
     */
    public int[] getActiveWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, widgetTypeClass);

        return appWidgetManager.getAppWidgetIds(componentName);
    }

    /**
     * Linear scan of the active ids; false for an id of another provider class or one already
     * removed.
     */
    public boolean isMyInstance(Context context, int widgetId) {
        int[] activeWidgetIds = getActiveWidgetIds(context);
        for (int id : activeWidgetIds) {
            if (widgetId == id) return true;
        }
        return false;
    }

    /**
     * The frequency is widened to long because all entries are read back with getLong; the last
     * update time is not touched here.
     */
    public void addWidgetInformationToPrefs(Context context, int widgetId, long dataId, int updateFrequencyMinutes) {
        getSharedPreferencesEditor(context)
                .putLong(FREQUENCY_UPDATE_KEY(widgetId), updateFrequencyMinutes)
                .putLong(DATA_ID_KEY(widgetId), dataId)
                .apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first dispatches the standard widget broadcasts such as update and
        // delete; only the custom refresh action is handled here.
        super.onReceive(context, intent);
        if (MANUAL_WIDGET_ACTION.equals(intent.getAction())) {
            startWidgetsUpdate(context, intent);
        }
    }

    /**
     * Writes only when the id is an active instance of this class, so a call for a deleted widget
     * does not recreate its entry.
     */
    public void setLastTimeUpdate(Context context, int widgetId, long timeInMillis) {
        int[] activeWidgetIds = getActiveWidgetIds(context);

        for (int activeWidgetId : activeWidgetIds) {
            if (activeWidgetId == widgetId) {
                getSharedPreferencesEditor(context).
                        putLong(LAST_UPDATE_TIME_KEY(activeWidgetId), timeInMillis)
                        .apply();
                break;
            }
        }
    }

    public long getWidgetUpdateFrequencyMinute(Context context, int widgetId) {
        return getSharedPreferences(context).
                getLong(FREQUENCY_UPDATE_KEY(widgetId), -1);
    }

    public long getWidgetLastUpdateTime(Context context, int widgetId) {
        // The default of 0 makes a never-updated widget look maximally stale to isNeedUpdate.
        return getSharedPreferences(context).
                getLong(LAST_UPDATE_TIME_KEY(widgetId), 0);
    }

    public long getWidgetDataId(Context context, int widgetId) {
        return getSharedPreferences(context).
                getLong(DATA_ID_KEY(widgetId), -1);
    }

    /**
     * Hides the main and server-icon views and replaces the container contents with the message.
     * Unlike updateWidgetNormally it records no update time, so isNeedUpdate keeps reporting the
     * widget as due.
     */
    public void updateWidgetWithError(Context context, int widgetId, String errorMessage) {
        RemoteViews updateViews;
        RemoteViews error = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
        error.setTextViewText(R.id.appwidget_message, errorMessage);

        updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);
        updateViews.setViewVisibility(R.id.widget, View.GONE);
        updateViews.setViewVisibility(R.id.server_icon, View.GONE);
        updateViews.removeAllViews(R.id.widget_container);
        updateViews.addView(R.id.widget_container, error);

        // Click intents get -1 because the error view carries no data.
        final long dataId = -1;

        setupWidgetClickListeners(context, widgetId, dataId, updateViews);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, updateViews);
    }

    public void updateWidgetNormally(Context context, int widgetId, long dataId, RemoteViews updateViews) {
        // Undoes the GONE set by an earlier error rendering of the same widget.
        updateViews.setViewVisibility(R.id.widget, View.VISIBLE);

        setupWidgetClickListeners(context, widgetId, dataId, updateViews);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, updateViews);

        // The time is stored after the views are pushed, so isNeedUpdate measures from the last
        // successful render.
        setLastTimeUpdate(context, widgetId, new Date().getTime());
    }

    private void setupWidgetClickListeners(Context context, int widgetId, long dataId, RemoteViews updateViews) {
        Intent intent;
        PendingIntent pendingIntent;

        intent = createIntentForWidgetClick(context, widgetId, dataId);
        // Request codes are derived from the widget id, e.g. widgetId 3 gives 6, 8 and 10, so each
        // widget keeps its own pending intents; with FLAG_UPDATE_CURRENT a matching pending intent
        // would have its extras replaced.
        pendingIntent = PendingIntent.getActivity(context, widgetId << 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        intent = createIntentForManualUpdateClick(context, widgetId, dataId, MANUAL_WIDGET_ACTION);
        pendingIntent = PendingIntent.getBroadcast(context, (widgetId << 1) + 2,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_update_img, pendingIntent);

        intent = createIntentForSettingsClick(context, widgetId, dataId);
        pendingIntent = PendingIntent.getActivity(context, (widgetId << 1) + 4,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_settings_img, pendingIntent);
    }


    private SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.edit();
    }

    private SharedPreferences getSharedPreferences(Context context) {
        // A single file is shared by all widget provider classes; entries are kept apart only by
        // the widget-id key suffix.
        return context.getSharedPreferences("WidgetsPrefs", Context.MODE_PRIVATE);
    }

    private void startWidgetsUpdate(Context context, Intent intent) {
        // Reads the extras written by the subclass refresh intent, falling back to -1 and 0 when
        // they are missing.
        long serverId = intent.getLongExtra("id", -1);
        long period = intent.getLongExtra("period", 0L);

        WorkManagerHelper.startWork(context,
                WorkManagerHelper.createRequest(DomainWidgetUpdatingWork.class,
                        DomainWidgetUpdatingWork.createInitialData(serverId, period),
                        0L),
                "com.elrotec.plesk.mobile.DOMAIN_WIDGET_UPDATING_WORK_ID",
                "com.elrotec.plesk.mobile.DOMAIN_WIDGET_UPDATING_WORK_NAME");
    }

}
