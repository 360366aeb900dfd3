/*
 * Shows the traffic usage of one domain as a round progress image with a percentage label.
 * addContentView is static so the composite widget can reuse it for its right region. updateWidget
 * wraps that content in the small template, or shows an error view when no domain is linked.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.androidwidget.RoundProgressImage;
import com.elrotec.plesk.mobile.logic.server.ServerStat;

import java.util.Locale;

public final class DomainTrafficUsageWidget extends DomainBaseWidget {

    /**
     * Created lazily in getInstance with double-checked locking; volatile publishes the finished
     * object to other threads.
     */
    private static volatile DomainTrafficUsageWidget instance;

    public DomainTrafficUsageWidget() {
        super(DomainTrafficUsageWidget.class);
    }

    public static DomainTrafficUsageWidget getInstance() {
        if (instance == null) {
            synchronized (DomainTrafficUsageWidget.class) {
                if (instance == null) {
                    instance = new DomainTrafficUsageWidget();
                }
            }
        }
        return instance;
    }

    static void addContentView(@NonNull Context context, @NonNull RemoteViews target, int targetViewId, Domain domain) {
        // Reuses the disk chart layout; only the label and the values differ from the disk widget.
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.widget_element_disk_usage_chart);

        float percent;
        String percentStr;
        // Unlimited traffic shows the infinity sign, and the image uses whatever memToPercents
        // returns for zero usage and a zero limit.
        if (domain.hasUnlimitedTraffic()) {
            percent = ServerStat.memToPercents(0, 0);
            percentStr = context.getString(R.string.SIGN_INFINITY);
        } else {
            percent = ServerStat.memToPercents(domain.getAllTrafficUsage(), domain.getTrafficLimit());
            // One decimal in the device locale, e.g. 80.0 becomes "80.0%", or "80,0%" where the
            // comma is the decimal mark.
            percentStr = String.format(Locale.getDefault(), "%.1f%%", percent);
        }

        content.setTextViewText(R.id.disk_name, context.getString(R.string.LABEL_TRAFFIC));
        content.setImageViewBitmap(R.id.device_img, RoundProgressImage.getImage(percent, percentStr));

        target.addView(targetViewId, content);

        Log.d("UpdateWidget", "DomainTrafficUsageWidget webSpace = " + domain.getName() + ", percent = " + percentStr);
    }

    @Override
    protected void updateWidget(@NonNull Context context, int widgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);

        Domain domain = getDomainLinkedWithWidget(context, widgetId);
        // With no linked domain the error view replaces the content and no update time is stored.
        if (domain == null) {
            updateWidgetWithError(context, widgetId, context.getString(R.string.LABEL_EMPTY_LOG));
            return;
        }

        updateViews.setTextViewText(R.id.name_text_view, domain.getName());

        updateViews.removeAllViews(R.id.widget_container);
        // The server icon is hidden because this widget shows a domain, not a server.
        updateViews.setViewVisibility(R.id.server_icon, View.GONE);

        addContentView(context, updateViews, R.id.widget_container, domain);

        updateWidgetNormally(context, widgetId, domain.getId(), updateViews);
    }

}
