/*
 * Lists the resource usage of one domain, each item a row with display name, used amount, limit
 * and progress bar. addContentView fills a vertical list with at most three unrestricted items,
 * and the composite widget also calls it for its bottom region. updateWidget wraps that list in
 * the small template, or shows an error view when no domain is linked.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.UsageResourceItem;
import com.elrotec.plesk.mobile.logic.server.ServerStat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DomainResourcesUsageWidget extends DomainBaseWidget {
    /**
     * Upper bound on rows; items after the third unrestricted one are not shown.
     */
    private final static int COUNT_OF_SHOWN_RESOURCE_ITEMS = 3;
    /**
     * Maps resource code names to string resource ids for the row labels; codes not listed are
     * shown by their raw code name.
     */
    private static Map<String, Integer> resourceDisplayName = new HashMap<>();

    /**
     * Created lazily in getInstance with double-checked locking.
     */
    private static volatile DomainResourcesUsageWidget instance;

    static {
        resourceDisplayName.put("max_site", R.string.LABEL_DOMAINS);
        resourceDisplayName.put("max_box", R.string.LABEL_MAILBOXES);
        resourceDisplayName.put("max_db", R.string.LABEL_RESOURCES_DATABASES);
        resourceDisplayName.put("max_subdom", R.string.LABEL_SUBDOMAINS);
        resourceDisplayName.put("max_maillists", R.string.LABEL_MAILING_LISTS);
        resourceDisplayName.put("max_wu", R.string.LABEL_WEB_USERS);
        resourceDisplayName.put("max_webapps", R.string.LABEL_WEB_APPS);
        resourceDisplayName.put("max_mssql_db", R.string.LABEL_MSSQL_DATABASES);
    }

    public DomainResourcesUsageWidget() {
        super(DomainResourcesUsageWidget.class);
    }

    public static DomainResourcesUsageWidget getInstance() {
        if (instance == null) {
            synchronized (DomainResourcesUsageWidget.class) {
                if (instance == null) {
                    instance = new DomainResourcesUsageWidget();
                }
            }
        }
        return instance;
    }

    static void addContentView(@NonNull Context context, @NonNull RemoteViews target, int targetViewId, Domain domain) {
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.vertical_linear_layout);

        int count = 0;
        List<UsageResourceItem> usageResourceItemList = domain.getUsageResourcesInfo();
        // Items keep their list order and restricted ones are skipped without counting, e.g. for
        // restricted, free, restricted, free, free, free the rows are the 2nd, 4th and 5th items.
        for (UsageResourceItem usageResourceItem : usageResourceItemList) {
            if (!usageResourceItem.isRestrict()) {
                content.addView(R.id.vertical_linear_layout_container, createUsageResourceItemView(context, usageResourceItem));
                ++count;
            }

            // Checked after every item so the loop stops right after the third row is added; fewer
            // rows appear when fewer unrestricted items exist.
            if (count == COUNT_OF_SHOWN_RESOURCE_ITEMS) {
                break;
            }
        }

        target.addView(targetViewId, content);

        // The debug log lists every item, restricted or not, not just the shown rows.
        StringBuilder resourceInfo = new StringBuilder();
        for (UsageResourceItem resourceItem : domain.getUsageResourcesInfo()) {
            resourceInfo.append(resourceItem.toString()).append(" ");
        }
        Log.d("UpdateWidget", "DomainResourcesUsageWidget webSpace = " + domain.getName() + ", resources = " + resourceInfo);
    }

    static RemoteViews createUsageResourceItemView(Context context, UsageResourceItem resource) {
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.widget_domain_resource_item);

        content.setTextViewText(R.id.widget_domain_resource_item_name, getItemDisplayName(context, resource));
        // The used amount and the limit are turned into text by string concatenation.
        content.setTextViewText(R.id.widget_domain_resource_item_used_text_view, resource.used() + "");
        if (resource.isUnlimited()) {
            content.setTextViewText(R.id.widget_domain_resource_item_limit_text_view, context.getString(R.string.SIGN_INFINITY));
            // Unlimited items show an empty bar out of 100 with the infinity sign as limit.
            content.setProgressBar(R.id.widget_domain_resource_item_progress_bar, 100, 0, false);
        } else {
            content.setTextViewText(R.id.widget_domain_resource_item_limit_text_view, resource.limit() + "");
            // The percentage is truncated to int for the bar, e.g. a value of 66.7 fills 66 of
            // 100.
            content.setProgressBar(R.id.widget_domain_resource_item_progress_bar, 100, (int) ServerStat.memToPercents(resource.used(), resource.limit()), false);
        }
        return content;
    }

    static String getItemDisplayName(Context context, UsageResourceItem resource) {
        // Unknown code names fall back to the code name itself instead of a localized label.
        if (resourceDisplayName.containsKey(resource.codeName()))
            return context.getString(resourceDisplayName.get(resource.codeName()));
        return resource.codeName();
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
        updateViews.setViewVisibility(R.id.server_icon, View.GONE);

        addContentView(context, updateViews, R.id.widget_container, domain);

        updateWidgetNormally(context, widgetId, domain.getId(), updateViews);
    }

}
