/*
 * Redraws every active instance of every supported domain widget type once. It does not check
 * whether an update is needed and does not reschedule itself, so each enqueued request yields a
 * single pass.
 */
package com.elrotec.plesk.mobile.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elrotec.plesk.mobile.gui.androidwidget.domain.DomainWidgetsFacade;
import com.elrotec.plesk.mobile.gui.androidwidget.domain.Widget;

import java.util.List;

public class ForceDomainWidgetUpdatingWork extends Worker {

    public static final String WORK_ID =
            "com.elrotec.plesk.mobile.FORCE_DOMAIN_WIDGET_UPDATING_WORK_ID";
    public static final String WORK_NAME =
            "com.elrotec.plesk.mobile.FORCE_DOMAIN_WIDGET_UPDATING_WORK_NAME";

    public ForceDomainWidgetUpdatingWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        forceUpdateAllActiveWidgets(DomainWidgetsFacade.getInstance().getSupportedWidgets());
        return Result.success();
    }

    /**
     * Each widget type redraws all its active instances in one call, so the loop does no
     * per-instance work.
     */
    private void forceUpdateAllActiveWidgets(List<? extends Widget> widgets) {
        for (Widget widget : widgets) {
            widget.updateActiveWidgetInstances(getApplicationContext());
        }
    }

}
