/*
 * Operations each domain widget type provides: storing a widget's domain id and update period,
 * reading them back, listing its active ids, refreshing them and recognising its own ids.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.content.Context;

public interface Widget {
    void addWidgetInformationToPrefs(Context context, int widgetId, long siteId, int updateFrequency);
    void updateActiveWidgetInstances(Context context);
    int getUpdateFrequencyMinutes(Context context, int widgetId);
    int[] getActiveWidgetIds(Context context);
    long getDataId(Context context, int widgetId);
    boolean isNeedUpdate(Context context, int widgetId);
    boolean isMyInstance(Context context, int widgetId);
}
