/*
 * Runs domain widget refreshes as a chain of one-time WorkManager requests. Each run updates
 * accounts and widgets, then enqueues the next run under the same unique name, with a delay it
 * carries forward in its input data. startIfHasWidgets seeds the chain with an immediate run for
 * each active widget instance, passing that instance's domain id and update period in minutes.
 * stopIfAllWidgetsDeletedFromHomeScreen cancels the last recorded request once no supported widget
 * type has any instance left. Only the first run looks at the id and period; later runs are
 * flagged as periodic and take the smart update path.
 */
package com.elrotec.plesk.mobile.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.androidwidget.domain.DomainWidgetsFacade;
import com.elrotec.plesk.mobile.gui.androidwidget.domain.Widget;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DomainWidgetUpdatingWork extends Worker {

    public static final String WORK_ID = "com.elrotec.plesk.mobile.DOMAIN_WIDGET_UPDATING_WORK_ID";
    public static final String WORK_NAME = "com.elrotec.plesk.mobile.DOMAIN_WIDGET_UPDATING_WORK_NAME";

    private static final String UPDATING_CURRENT_TIME =
            "com.elrotec.plesk.mobile.DOMAIN_WIDGET_UPDATING_CURRENT_TIME";
    private static final String FIRST_WORK =
            "com.elrotec.plesk.mobile.DOMAIN_WIDGET_FIRST_WORK";
    private static final long DEFAULT_UPDATE_PERIOD = TimeUnit.HOURS.toMillis(1);

    /**
     * Snapshot of the facade's supported widget types, taken when the worker is built and iterated
     * by smartUpdateAllActiveWidgets.
     */
    private final List<Widget> supportedWidgets = new ArrayList<>();

    public DomainWidgetUpdatingWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        supportedWidgets.addAll(DomainWidgetsFacade.getInstance().getSupportedWidgets());
    }

    /**
     * Returns at the first widget type with any active instance, so the work is stopped only when
     * every supported type reports zero instances.
     */
    public static void stopIfAllWidgetsDeletedFromHomeScreen(Context context) {
        for (Widget widget : DomainWidgetsFacade.getInstance().getSupportedWidgets()) {
            int[] activeWidgetIds = widget.getActiveWidgetIds(context);
            if (activeWidgetIds.length != 0) {
                return;
            }
        }
        WorkManagerHelper.stopWork(context, WORK_ID);
    }

    /**
     * Each active instance enqueues an undelayed request under one unique name with REPLACE, so
     * with several instances the request for the last one iterated is the one left pending.
     */
    public static void startIfHasWidgets(Context context) {
        for (Widget widget : DomainWidgetsFacade.getInstance().getSupportedWidgets()) {
            int[] activeWidgetIds = widget.getActiveWidgetIds(context);
            for (int id : activeWidgetIds) {
                long domainId = widget.getDataId(context, id);
                long updatePeriod = widget.getUpdateFrequencyMinutes(context, id);

                OneTimeWorkRequest request = WorkManagerHelper.createRequest(DomainWidgetUpdatingWork.class,
                        createInitialData(domainId, updatePeriod),
                        0);
                WorkManagerHelper.startWork(context, request, WORK_ID, WORK_NAME);
            }
        }
    }

    /**
     * Keys "id" and "period" are read back by doWork; the period is in minutes.
     */
    public static Data createInitialData(long id, long period) {
        return new Data.Builder()
                .putLong("id", id)
                .putLong("period", period)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        // The flag defaults to true, so requests built with createInitialData count as first runs.
        // Those requests carry no stored time, so currentTime starts at 0 there.
        boolean isFirstWork = getInputData().getBoolean(FIRST_WORK, true);
        long currentTime = getInputData().getLong(UPDATING_CURRENT_TIME, 0);
        if (isFirstWork) {
            // Example: a period of 30 becomes 1,800,000 ms, and updatePeriodTime turns the 0 start
            // time into that value; a period of 0 leads to the one hour default.
            long updateFrequency = TimeUnit.MINUTES.toMillis(getInputData().getLong("period", 0));
            currentTime = updatePeriodTime(currentTime, updateFrequency);
            //Если текущий период времени не задан - обновляем только тот виджет у которого пришёл id
            if (updateFrequency == 0) {
                // If no account is returned for the id (default -1 when absent),
                // updateWidgetsLinkedWithData falls back to refreshing every account.
                updateWidgetsLinkedWithData(
                        App.getInstance().getAccountContainsDomainId(
                                getInputData().getLong("id", -1)));
            } else {
                smartUpdateAllActiveWidgets();
            }
        } else {
            smartUpdateAllActiveWidgets();
        }
        // The chosen delay is both the initial delay of the next request and part of its input, so
        // every later run waits the same time.
        OneTimeWorkRequest request = WorkManagerHelper.createRequest(DomainWidgetUpdatingWork.class,
                createPeriodicData(currentTime),
                currentTime);
        WorkManagerHelper.startWork(getApplicationContext(), request, WORK_ID, WORK_NAME);
        return Result.success();
    }

    /**
     * Если текущий период времени задан и заданный период меньше текущего или текущий период не
     * задан вообще, фоновые обновления будут происходить чаще
     */
    private long updatePeriodTime(long currentTime, long updateFrequency) {
        // Example: a stored 3,600,000 ms with a new frequency of 1,800,000 ms gives 1,800,000, the
        // shorter one. A zero frequency keeps the stored value, and if both are 0 the one hour
        // default is returned.
        if (currentTime == 0 || currentTime > updateFrequency && updateFrequency > 0) {
            currentTime = updateFrequency;
        }
        return currentTime == 0 ? DEFAULT_UPDATE_PERIOD : currentTime;
    }

    /**
     * Обновляем только те аккаута, в которых у домена, для которого был поставлен виджет,
     * обновляются данные. Для этого зарегистрируем прослушку обновления аккаунта.
     */
    private void updateWidgetsLinkedWithData(Account accountById) {
        // A missing account, or one in error state, makes every account update instead of just
        // one.
        if (accountById == null || accountById.getStatus() == HasStatus.Status.ERROR){
            for (Account account : App.getInstance().getAccountList()) {
                account.updateAccount();
            }
            return;
        }
        // The shared App observer is removed first and then added, so repeated runs attach it
        // through a single add.
        accountById.removeAccountDataObserver(App.getInstance().accountObserver);
        accountById.addAccountDataObserver(App.getInstance().accountObserver);
        accountById.updateAccount();
    }

    /**
     * Обновляем все аккаунты. При обновлении аккаута будут обновлены и данные о доменах. Затем
     * обновляем активные виджеты, которым нужно обновление.
     */
    private void smartUpdateAllActiveWidgets() {
        for (Account account : App.getInstance().getAccountList()) {
            account.updateAccount();
        }
        // For each widget type, the first instance that needs an update triggers a redraw of all
        // instances of that type, and the break skips the remaining checks for that type.
        for (Widget widget : supportedWidgets) {
            int[] activeWidgetIds = widget.getActiveWidgetIds(getApplicationContext());
            for (int id : activeWidgetIds) {
                if (widget.isNeedUpdate(getApplicationContext(), id)) {
                    widget.updateActiveWidgetInstances(getApplicationContext());
                    break;
                }
            }
        }
    }

    /**
     * FIRST_WORK false sends the next run down the smart update path and makes it reuse
     * currentTime as its delay.
     */
    private Data createPeriodicData(long currentTime) {
        return new Data.Builder()
                .putLong(UPDATING_CURRENT_TIME, currentTime)
                .putBoolean(FIRST_WORK, false)
                .build();
    }

}
