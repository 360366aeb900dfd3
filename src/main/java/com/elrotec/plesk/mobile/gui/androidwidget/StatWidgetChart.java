/*
 * Draws the larger statistics widget the same way StatWidget does, with three differences. On
 * newer Android versions it uses the full template with a visible background, and it draws memory
 * and swap as round bitmaps from RoundProgressImage instead of bars. The card status alone picks
 * the branch, so ERROR hides statistics even when they exist. The entry points mirror StatWidget's
 * and share the base class preferences, work id and tap intents. updateWidgetForServer stamps the
 * update time that isUpdateNeeded reads.
 */
package com.elrotec.plesk.mobile.gui.androidwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerStat;

import java.util.Calendar;

public class StatWidgetChart extends ServerPleskWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Redraws the widgets the system asks for, using each bound server's current getStat().
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StatWidgetChart.class));

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    public static void updateWidgetForServer(long serverID, Context context) {
        // Expects a server to exist for serverID: the result of getServerById is dereferenced
        // without a null check.
        updateWidgetForServer(serverID, App.getInstance().getServerById(serverID).getStat(), context);
    }

    /**
     * Redraws only widgets of this class bound to serverID, using the given stat; a null stat
     * shows the stat error.
     */
    public static void updateWidgetForServer(long serverID, ServerStat stat, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StatWidgetChart.class));

        for (int appWidgetId : appWidgetIds) {
            long id = sharedPref.getLong(PREFERENCE_PREFIX_KEY + appWidgetId, -1);

            if (serverID == id) {
                Server srv = App.getInstance().getServerById(id);

                // Stamps now on every widget of this class bound to id, so the next isUpdateNeeded
                // check for this class counts from here.
                updated(id, context, StatWidgetChart.class, Calendar.getInstance().getTimeInMillis());

                int updateFrequency = sharedPref.getInt(UPDATE_FREQUENCY_PREFIX_KEY + appWidgetId, 0);
                updateWidget(context, appWidgetManager, appWidgetId, updateFrequency, srv, stat);
            }
        }
    }

    /**
     * Starts the periodic work for this class first, then draws every widget right away.
     */
    public static void updateWidgetsForStart(Context context) {
        updateWidgetsForStart(context, StatWidgetChart.class); //запускаем периодическое обновление виджетов

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StatWidgetChart.class));

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    public static boolean isUpdateNeeded(long serverID, Context context, long now) {
        return isUpdateNeeded(serverID, context, StatWidgetChart.class, now);
    }

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            long id = sharedPref.getLong(PREFERENCE_PREFIX_KEY + appWidgetId, -1);

            Server server = App.getInstance().getServerById(id);
            // Widgets whose server lookup returns null get the not-found message instead of data.
            if (server == null) {
                updateWidgetBroken(context, appWidgetManager, appWidgetId,
                        context.getResources().getString(R.string.LABEL_SERVER_NOT_FOUND));
            } else {
                int updateFrequency = sharedPref.getInt(ServerPleskWidgetProvider.UPDATE_FREQUENCY_PREFIX_KEY + appWidgetId, 0);
                updateWidget(context, appWidgetManager, appWidgetId, updateFrequency, server);
            }
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, int updateFrequency, Server server) {
        updateWidget(context, appWidgetManager, appWidgetId, updateFrequency, server, server.getStat());
    }

    /**
     * Picks the template by Android version and lets the base class attach the tap intents and
     * push it. It then fills the remaining views and pushes again.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, int updateFrequency, Server server, ServerStat stat) {
        RemoteViews remoteViews;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { //старые версии Android не могут использовать background внутри layout
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_template);
            // The background view is shown only in the full template; the small template used on
            // API level 10 and older gets none.
            remoteViews.setViewVisibility(R.id.widget_background, View.VISIBLE);
        }

        ServerPleskWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId, updateFrequency,
                server, StatWidgetChart.class, remoteViews);

        //устанавливаем имя сервера
        remoteViews.setTextViewText(R.id.name_text_view, server.card.getName());

        //устанавливаем счетчик событий
        int counter = server.eventListController.getNewEventCount();

        // The count goes through the LABEL_CACHE_FORMAT string resource instead of a plain number,
        // and the badge is hidden when the count is zero.
        remoteViews.setTextViewText(R.id.server_counter, String.format(context.getString(R.string.LABEL_CACHE_FORMAT), counter));

        remoteViews.setViewVisibility(R.id.server_counter, counter == 0 ? View.GONE : View.VISIBLE);

        HasStatus.Status status = server.card.getStatus();

        remoteViews.removeAllViews(R.id.widget_container); //очищаем именно контейнер с содержимым

        // There is no stat override here. A card in ERROR shows its error type even when stat
        // holds data, and NORMAL or UNKNOWN with a null stat show the statController error text.
        switch (status) {
            case NORMAL: {
                remoteViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_green);

                addContentView(context, remoteViews, server, stat);
                break;
            }

            case ERROR: {
                remoteViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_red);

                RemoteViews errorView = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
                errorView.setTextViewText(R.id.appwidget_message, server.card.getStatusError().getTypeString());

                remoteViews.addView(R.id.widget_container, errorView);
                break;
            }

            case UNKNOWN: {
                remoteViews.setImageViewResource(R.id.server_icon, R.drawable.ic_light_yellow);

                addContentView(context, remoteViews, server, stat);
                break;
            }
        }


        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * With no stat, shows statController's error text; otherwise fills the chart layout.
     */
    private static void addContentView(Context context, RemoteViews remoteViews, Server server, ServerStat stat) {
        if (stat == null) {
            RemoteViews errorView = new RemoteViews(context.getPackageName(), R.layout.widget_element_message);
            errorView.setTextViewText(R.id.appwidget_message, server.statController.getErrorString());

            remoteViews.addView(R.id.widget_container, errorView);
        } else {
            RemoteViews statView = new RemoteViews(context.getPackageName(), R.layout.widget_element_statistics_chart);

            // Memory and swap become bitmaps: RoundProgressImage receives the percent and its
            // one-decimal text, so 42.04 is passed with "42.0%".
            float percentMemory = ServerStat.memToPercents(stat.getMemUsed(), stat.getMemTotal());
            String text = String.format("%.1f%%", percentMemory);
            Bitmap bmp = RoundProgressImage.getImage(percentMemory, text);
            // A bitmap set on RemoteViews travels to the widget host with the update, so each
            // redraw sends two new images.
            statView.setImageViewBitmap(R.id.memory_img, bmp);

            float percentSwap = ServerStat.memToPercents(stat.getSwapUsed(), stat.getSwapTotal());
            text = String.format("%.1f%%", percentSwap);
            bmp = RoundProgressImage.getImage(percentSwap, text);
            statView.setImageViewBitmap(R.id.swap_img, bmp);

            float load1 = stat.getCPULoad1();
            float load5 = stat.getCPULoad5();
            float load15 = stat.getCPULoad15();

            int load1Rounded = Math.round(load1);
            int load5Rounded = Math.round(load5);
            int load15Rounded = Math.round(load15);

            int allMax = Math.max(load1Rounded, load5Rounded); //вначале для одного ядра.
            allMax = Math.max(allMax, load15Rounded);
            // The CPU bars share one scale, as in StatWidget: loads of 120.6, 95.2 and 60 round to
            // 121, 95 and 60, giving a maximum of 121.
            allMax = Math.max(allMax, 100); //хотя бы 100 процентов будет; максимум может быть 1000 при десяти ядрах

            statView.setProgressBar(R.id.widget_cpu1_bar, allMax, load1Rounded, false);
            statView.setTextViewText(R.id.widget_cpu1_percents, String.format("%.1f%%", load1));

            statView.setProgressBar(R.id.widget_cpu5_bar, allMax, load5Rounded, false);
            statView.setTextViewText(R.id.widget_cpu5_percents, String.format("%.1f%%", load5));

            statView.setProgressBar(R.id.widget_cpu15_bar, allMax, load15Rounded, false);
            statView.setTextViewText(R.id.widget_cpu15_percents, String.format("%.1f%%", load15));

            remoteViews.addView(R.id.widget_container, statView);

            Log.d("UpdateWidget", "StatWidgetChart server = " + server.card.getName() + ", percentMemory = " + percentMemory +
                    ", percentSwap = " + percentSwap);
        }
    }
}
