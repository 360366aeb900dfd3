/*
 * Supplies the click intents and the domain lookup shared by all domain widgets. A widget tap
 * opens the main activity with a marker extra and the data id, which checkExtras and
 * extractDomainId read back on the receiving side. The refresh icon broadcasts back to the
 * concrete provider, and the settings icon opens the configuration activity for the widget id.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.server.ServerOverviewFragment;

public abstract class DomainBaseWidget extends BaseWidget {
    /**
     * The marker extra holds its own key as value; checkExtras accepts a bundle only when both
     * match, and a null bundle is rejected.
     */
    protected static final String EXTRA_CHECK_VALUE = "DomainBaseWidget_Check";
    protected static final String EXTRA_DATA_ID = "DomainBaseWidget_DataId";

    protected DomainBaseWidget(Class<?> type) {
        super(type);
    }

    public static boolean checkExtras(Bundle extras) {
        return extras != null && TextUtils.equals(extras.getString(EXTRA_CHECK_VALUE), EXTRA_CHECK_VALUE);
    }

    public static long extractDomainId(Bundle extras) {
        // Returns -1 when the bundle has no data id.
        return extras.getLong(EXTRA_DATA_ID, -1);
    }

    @Override
    protected Intent createIntentForWidgetClick(Context context, int widgetId, long dataId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tab", ServerOverviewFragment.class.getName());
        intent.putExtra(EXTRA_CHECK_VALUE, EXTRA_CHECK_VALUE);
        intent.putExtra(EXTRA_DATA_ID, dataId);
        return intent;
    }

    @Override
    protected Intent createIntentForManualUpdateClick(Context context, int widgetId, long dataId, String action) {
        // Targets the runtime class so the broadcast reaches the same concrete provider, whose
        // onReceive then starts the manual update.
        return new Intent(context, this.getClass())
                .setAction(action)
                .putExtra("id", dataId)
                .putExtra("period", 0);
    }

    @Override
    protected Intent createIntentForSettingsClick(Context context, int widgetId, long dataId) {
        Intent intent = new Intent(context, DomainWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return intent;
    }

    protected Domain getDomainLinkedWithWidget(@NonNull Context context, int widgetId) {
        // Uses the data id stored for the widget, which is -1 when none was configured.
        long webSpaceId = getWidgetDataId(context, widgetId);
        return App.getInstance().getWebSpaceById(webSpaceId);
    }
}
