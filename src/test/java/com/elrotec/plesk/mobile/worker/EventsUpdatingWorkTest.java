/*
 * Tests EventsUpdatingWork, the unique work that polls server events. Adding a server enqueues it;
 * running its worker by hand asks the server for events and enqueues the next request one minute
 * out; a second run within that period asks nothing; and deleting the account leaves no enqueued
 * request. device, pending and run are public helpers: device fixes the ANDROID_ID and clears
 * leftover work, pending reads the stored WorkSpec of the enqueued request, and run executes that
 * spec's worker synchronously with its input.
 */
package com.elrotec.plesk.mobile.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.TestWorkerBuilder;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.UID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class EventsUpdatingWorkTest
{
    @Before
    public void standIn()
    {
        TestSupport.standIn();
        device();
    }

    /**
     * What a device has before the app starts: an ANDROID_ID (UID.setUID is App.onCreate's step that reads it),
     * and no work left by an earlier test of this JVM.
     */
    public static void device()
    {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes UID.setUID derive the same UID in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
        UID.setUID(app);
        try
        {
            // Waiting on the cancel's result ensures leftover work is gone before the test
            // enqueues anything; any failure becomes an AssertionError so the test fails.
            WorkManager.getInstance(app).cancelAllWork().getResult().get();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** The enqueued request of a unique work, as WorkManager stores it (read off the main thread), or null. */
    public static WorkSpec pending(String name)
    {
        Context app = RuntimeEnvironment.getApplication();
        try
        {
            // Only an ENQUEUED entry counts; cancelled or finished entries under the same name are
            // skipped, and null is returned when none is enqueued.
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get())
            {
                if (info.getState() == WorkInfo.State.ENQUEUED)
                {
                    // The spec is read on another thread because Room rejects database queries on
                    // the main thread by default.
                    return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                            .workSpecDao().getWorkSpec(info.getId().toString())).get();
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs the enqueued request's worker with its input, as WorkManager would, and returns the next request. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static WorkSpec run(String name) throws Exception
    {
        WorkSpec spec = pending(name);
        // The worker class is loaded by the name stored in the spec, and the Runnable::run
        // executor runs work inline, so doWork completes before it returns.
        Worker worker = (Worker) TestWorkerBuilder.from(RuntimeEnvironment.getApplication(),
                (Class) Class.forName(spec.workerClassName), Runnable::run).setInputData(spec.input).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        // The worker enqueues its successor itself, so reading the unique work again yields the
        // next request.
        return pending(name);
    }

    @Test
    public void addingAServerStartsEventPollingThatAsksForEventsAndStopsWithTheServer() throws Exception
    {
        Account account = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        Server server = account.getServer();
        TestSupport.waitFor("the events work", () -> pending(EventsUpdatingWork.WORK_NAME) != null);
        TestSupport.waitFor("the first events", () -> server.eventListController.getData() != null && !server.eventListController.isInProgress());
        // Saved so that a later, larger startTime proves the events were asked for again.
        long asked = server.eventListController.startTime;
        // Resetting lastUpdate to 0 makes the server overdue, so the first manual run must ask for
        // events.
        server.card.syncMode.lastUpdate = 0;

        WorkSpec next = run(EventsUpdatingWork.WORK_NAME);
        TestSupport.waitFor("events asked again", () -> server.eventListController.startTime > asked && !server.eventListController.isInProgress());
        assertTrue(server.card.syncMode.lastUpdate > 0);
        // The next request is delayed 60000 ms, one minute.
        assertEquals(60000, next.initialDelay);

        long again = server.eventListController.startTime;
        run(EventsUpdatingWork.WORK_NAME);
        // lastUpdate was just set, so this run finds the server not yet due and startTime stays
        // unchanged.
        assertEquals("not due within its period", again, server.eventListController.startTime);

        App.getInstance().deleteAccount(account);
        // Deleting the only account leaves no enqueued request under the work's name.
        assertNull(pending(EventsUpdatingWork.WORK_NAME));
    }
}
