/*
 * Single shared entry point that knows the four domain widget types and finds which one owns a
 * given widget id. getInstance creates the instance lazily, using a volatile field and a second
 * null check inside the lock, so concurrent first calls create only one instance.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class DomainWidgetsFacade {
    private static volatile DomainWidgetsFacade instance;

    private DomainWidgetsFacade() {
    }

    public static DomainWidgetsFacade getInstance() {
        if (instance == null) {
            synchronized (DomainWidgetsFacade.class) {
                if (instance == null)
                    instance = new DomainWidgetsFacade();
            }
        }

        return instance;
    }

    public List<? extends Widget> getSupportedWidgets() {
        return Arrays.asList(
                DomainDiskUsageWidget.getInstance(),
                DomainTrafficUsageWidget.getInstance(),
                DomainResourcesUsageWidget.getInstance(),
                DomainCompositeWidget.getInstance()
        );
    }

    /**
     * Checks the types in list order and returns the first whose isMyInstance is true, or null
     * when none claims the id.
     */
    public Widget getWidget(Context context, int widgetId) {
        for (Widget widget : getSupportedWidgets()) {
            if (widget.isMyInstance(context, widgetId))
                return widget;
        }

        return null;
    }
}
