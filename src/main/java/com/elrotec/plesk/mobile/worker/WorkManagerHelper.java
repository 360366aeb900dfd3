/*
 * Wraps WorkManager for the worker classes: requests are one-time, need a connected network, and
 * may carry a delay and input data. startWork enqueues under a unique name with REPLACE and
 * records the request UUID in private shared preferences under a separate id key. stopWork reads
 * and deletes that UUID to cancel exactly that request, so it cancels only the request most
 * recently passed to startWork for the same id.
 */
package com.elrotec.plesk.mobile.worker;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class WorkManagerHelper {

    private WorkManagerHelper() {
    }

    private static final String WORK_MANAGER_PREFERENCES = "com.elrotec.plesk.mobile.WORK_MANAGER_PREFERENCES";

    public static void startWork(Context context, OneTimeWorkRequest request, String uniqueWorkId, String uniqueWorkName) {
        // The UUID is saved before enqueueing, overwriting any earlier one for the same id.
        putRequestUUID(context, uniqueWorkId, request.getId());
        startUniqueWork(context, request, uniqueWorkName);
    }

    public static void stopWork(Context context, String uniqueWorkId) {
        UUID workerId = getRequestUUID(context, uniqueWorkId);
        // The key is removed even when no valid UUID was stored; a null id then cancels nothing.
        removeRequestUUID(context, uniqueWorkId);
        stopWork(context, workerId);
    }

    public static OneTimeWorkRequest createRequest(Class<? extends ListenableWorker> workClass, Data data, long initialDelayMillis) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(workClass)
                .setConstraints(constraints)
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS);
        // With null data the worker sees empty input and falls back to its default values.
        if (data != null) builder = builder.setInputData(data);
        return builder.build();
    }

    private static void startUniqueWork(Context context, OneTimeWorkRequest request, String uniqueWorkName) {
        WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName,
                        ExistingWorkPolicy.REPLACE,
                        request);
    }

    private static void stopWork(Context context, UUID workerId) {
        if (workerId == null) return;
        WorkManager.getInstance(context)
                .cancelWorkById(workerId);
    }

    private static UUID getRequestUUID(Context context, String uniqueWorkId) {
        try {
            // A missing key makes getString return null and UUID.fromString throw, as does a
            // malformed string; both cases return null.
            return UUID.fromString(getSharedPreferences(context)
                    .getString(uniqueWorkId, null));
        } catch (Exception e){
            return null;
        }
    }

    private static void putRequestUUID(Context context, String uniqueWorkId, UUID workerId) {
        getSharedPreferences(context)
                .edit()
                .putString(uniqueWorkId, workerId.toString())
                .apply();
    }

    private static void removeRequestUUID(Context context, String uniqueWorkId) {
        getSharedPreferences(context)
                .edit()
                .remove(uniqueWorkId)
                .apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(WORK_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    }
}
