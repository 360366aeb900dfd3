/*
 * Combines the disk, traffic and resource usage of one domain in a single widget. It fills the
 * left, right and bottom regions of its layout by calling the static content builders of the three
 * single-purpose domain widgets. updateWidget resolves the domain from the stored data id, renders
 * it through addContentView and hands the views to the base class, which pushes them and records
 * the update time.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.WebSpace;

public final class DomainCompositeWidget extends DomainBaseWidget {
    /**
     * Created lazily in getInstance with double-checked locking; volatile makes the fully
     * constructed object visible to other threads.
     */
    private static volatile DomainCompositeWidget instance;

    public DomainCompositeWidget() {
        super(DomainCompositeWidget.class);
    }

    public static DomainCompositeWidget getInstance() {
        if (instance == null) {
            synchronized (DomainCompositeWidget.class) {
                if (instance == null) {
                    instance = new DomainCompositeWidget();
                }
            }
        }
        return instance;
    }

    static void addContentView(@NonNull Context context, RemoteViews target, int targetViewId, Domain domain) {
        // The nested layout is built first and added to the target only after all three regions
        // are filled.
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.widget_domain_composite);

        DomainDiskUsageWidget.addContentView(context, content, R.id.widget_domain_composite_container_left, domain);
        DomainTrafficUsageWidget.addContentView(context, content, R.id.widget_domain_composite_container_right, domain);
        DomainResourcesUsageWidget.addContentView(context, content, R.id.widget_domain_composite_container_bottom, domain);

        target.addView(targetViewId, content);

        Log.d("UpdateWidget", "DomainCompositeWidget webSpace = " + domain.getName());
    }

    @Override
    protected void updateWidget(@NonNull Context context, int widgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_template_small);

        Domain domain = getDomainLinkedWithWidget(context, widgetId);
        // A WebSpace without limits leaves the widget as it is, with no error view and no new
        // update time. The instanceof test is false for null, so a missing domain still reaches
        // the error branch.
        if(domain instanceof WebSpace && ((WebSpace)domain).limits == null){
            return;
        }
        if (domain == null) {
            updateWidgetWithError(context, widgetId, context.getString(R.string.LABEL_EMPTY_LOG));
            return;
        }

        updateViews.setTextViewText(R.id.name_text_view, domain.getName());

        updateViews.removeAllViews(R.id.widget_container);
        updateViews.setViewVisibility(R.id.server_icon, View.GONE);

        addContentView(context, updateViews, R.id.widget_container, domain);

        updateWidgetNormally(context, widgetId, domain.getId(), updateViews);
    }

}
