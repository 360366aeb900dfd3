/*
 * Drives the domain widgets the same way, reusing ServerWidgetsTest's launcher helpers, except
 * that configuration runs through DomainWidgetConfigureActivity: a subscription list, then the
 * frequency screen. Per-widget settings live in the "WidgetsPrefs" preferences under keys such as
 * "_data_id_<id>" and "_last_update_time_<id>". Refreshes run as work pending under
 * DomainWidgetUpdatingWork and ForceDomainWidgetUpdatingWork. Accounts are added and loaded before
 * any screen is built, because the subscription list comes from the App's accounts.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import static com.elrotec.plesk.mobile.gui.androidwidget.ServerWidgetsTest.bind;
import static com.elrotec.plesk.mobile.gui.androidwidget.ServerWidgetsTest.configureIntent;
import static com.elrotec.plesk.mobile.gui.androidwidget.ServerWidgetsTest.frequency;
import static com.elrotec.plesk.mobile.gui.androidwidget.ServerWidgetsTest.pick;
import static com.elrotec.plesk.mobile.gui.androidwidget.ServerWidgetsTest.shown;
import static com.elrotec.plesk.mobile.gui.androidwidget.ServerWidgetsTest.systemUpdate;
import static com.elrotec.plesk.mobile.gui.androidwidget.ServerWidgetsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.impl.model.WorkSpec;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.ResourceUsageActivity;
import com.elrotec.plesk.mobile.gui.androidwidget.WizardFrequencyScreen;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.worker.DomainWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.EventsUpdatingWorkTest;
import com.elrotec.plesk.mobile.worker.ForceDomainWidgetUpdatingWork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** Domain widgets placed, configured, tapped and refreshed the way a launcher does it. */
@RunWith(RobolectricTestRunner.class)
public class DomainWidgetsTest
{
    /**
     * Same setup as the server widget tests.
     */
    @Before
    public void standIn()
    {
        TestSupport.standIn();
        EventsUpdatingWorkTest.device();
    }

    /** Adds an account and loads its subscriptions, as selecting it on the main screen does. */
    private static Account withSubscriptions(String login, String password)
    {
        Account account = TestSupport.addAccount(login, password);
        // Loads the subscriptions the configure screen lists. The wait requires every one of them
        // to have limits and stats, since the widgets draw from both.
        account.updateAccount();
        TestSupport.waitFor(login + "'s subscriptions", () -> account.getStatus() == HasStatus.Status.NORMAL
                && !account.getWebSpaces().isEmpty() && account.getWebSpaces().stream().allMatch(w -> w.limits != null && w.stat != null));
        return account;
    }

    /** Runs the configure screen from the launcher's call: a subscription, then a frequency. */
    private static Activity configure(Intent configure, int site, int frequency)
    {
        Activity screen = Robolectric.buildActivity(DomainWidgetConfigureActivity.class, configure).setup().get();
        // pick returns the frequency screen's intent, and frequency runs that screen and returns
        // its result to the configure screen.
        frequency(screen, pick(screen, site), frequency);
        return screen;
    }

    private static String rows(Activity screen)
    {
        ListView list = screen.findViewById(R.id.list_view);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Each row is built fresh through the adapter and read at its name view, so the order
            // is the adapter's order.
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_text_view)).getText()).append('\n');
        }
        return names.toString();
    }

    @Test
    public void configureEachDomainWidgetShowingItsSubscription() throws Exception
    {
        // Client first, then admin. Both accounts have example.test, so the list tells them apart
        // by login.
        withSubscriptions(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        withSubscriptions(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        Class<?>[] providers = {DomainDiskUsageWidget.class, DomainTrafficUsageWidget.class, DomainResourcesUsageWidget.class, DomainCompositeWidget.class};
        String resources = "Domains\n2\n / \n5\nMailboxes\n4\n / \n10\nDatabases\n2\n / \n5\n";
        String[] shows = {"example.test\nDisk space\n", "demo.test\nTraffic\n", "example.test\n" + resources,
                "example.test\nDisk space\nTraffic\n" + resources};
        for (int id = 1; id <= providers.length; id++)
        {
            AppWidgetProviderInfo info = bind(providers[id - 1], id);
            Activity screen = Robolectric.buildActivity(DomainWidgetConfigureActivity.class, configureIntent(info, id)).setup().get();
            assertEquals("names made unique by login", "john@example.test\nadmin@example.test\ndemo.test\n", rows(screen));
            // id % 3 picks a row. Ids 1 and 4 get row 1 (admin's example.test), id 2 gets row 2
            // (demo.test) and id 3 gets row 0 (john's example.test), which matches the names in
            // shows.
            frequency(screen, pick(screen, id % 3), 1);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            assertEquals(shows[id - 1], shown(id));
            systemUpdate(info, id);
            assertEquals("redrawn from its settings", shows[id - 1], shown(id));
        }
        WorkSpec work = EventsUpdatingWorkTest.pending(DomainWidgetUpdatingWork.WORK_NAME);
        // Frequency row 1 gives the 15-minute period.
        assertEquals(15, work.input.getLong("period", 0));
        assertEquals(1, work.input.getLong("id", 0));
        // Widget 2's stored data id must resolve to the subscription it showed.
        assertEquals("demo.test", App.getInstance().getWebSpaceById(prefs().getLong("_data_id_2", 0)).getName());

        EventsUpdatingWorkTest.device();
        // After device() and the app's onCreate, the work must be scheduled again with the same
        // period.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("the app's start restarts it", 15, EventsUpdatingWorkTest.pending(DomainWidgetUpdatingWork.WORK_NAME).input.getLong("period", 0));
    }

    private static SharedPreferences prefs()
    {
        return App.getInstance().getSharedPreferences("WidgetsPrefs", 0);
    }

    @Test
    public void configureAndWidgetRules() throws Exception
    {
        AppWidgetProviderInfo info = bind(DomainTrafficUsageWidget.class, 1);
        Activity screen = Robolectric.buildActivity(DomainWidgetConfigureActivity.class, configureIntent(info, 1)).setup().get();
        // With no account, the configure screen shows its empty-list view.
        assertEquals("no subscriptions yet", View.VISIBLE, screen.findViewById(R.id.empty_list).getVisibility());

        Account admin = withSubscriptions(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        // A new screen is built because the first one was built before the admin's subscriptions
        // existed.
        screen = Robolectric.buildActivity(DomainWidgetConfigureActivity.class, configureIntent(info, 1)).setup().get();
        Intent next = pick(screen, 1);
        Robolectric.buildActivity(WizardFrequencyScreen.class, next).setup().get().onBackPressed();
        shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertEquals("back leaves the widget unplaced", Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A cancelled wizard stores no subscription for the widget; the -1 default tells the key
        // is absent.
        assertEquals(-1, prefs().getLong("_data_id_1", -1));

        // Row 1 of the admin's list is demo.test; the settings tap below reopens the same screen,
        // where row 0 is example.test.
        configure(configureIntent(info, 1), 1, 0);
        assertEquals("demo.test\nTraffic\n", shown(1));
        configure(tap(1, R.id.widget_settings_img), 0, 0);
        assertEquals("reconfigured", "example.test\nTraffic\n", shown(1));
        App.getInstance().deleteAccount(admin);
        systemUpdate(info, 1);
        // Once the subscription's account is deleted, the redraw shows only the empty-log label.
        assertEquals("subscription gone", App.getInstance().getString(R.string.LABEL_EMPTY_LOG) + "\n", shown(1));
    }

    @Test
    public void widgetButtonsRefreshAndOpenTheSubscriptionsResourceUsage() throws Exception
    {
        Account john = withSubscriptions(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        configure(configureIntent(bind(DomainResourcesUsageWidget.class, 1), 1), 0, 1);
        // The draw time stored by the configure step; a run that is not due must leave it
        // unchanged.
        long drawn = prefs().getLong("_last_update_time_1", 0);
        // The first run schedules the next one 15 minutes on, from frequency row 1.
        assertEquals(TimeUnit.MINUTES.toMillis(15), EventsUpdatingWorkTest.run(DomainWidgetUpdatingWork.WORK_NAME).initialDelay);
        TestSupport.waitFor("the account update", () -> john.getStatus() == HasStatus.Status.NORMAL);
        assertEquals("not due within 15 minutes", drawn, prefs().getLong("_last_update_time_1", 0));

        tap(1, R.id.widget_update_img);
        // The refresh tap replaces the pending work with one that carries id 1.
        WorkSpec refresh = EventsUpdatingWorkTest.pending(DomainWidgetUpdatingWork.WORK_NAME);
        assertEquals(1, refresh.input.getLong("id", 0));
        assertEquals(TimeUnit.HOURS.toMillis(1), EventsUpdatingWorkTest.run(DomainWidgetUpdatingWork.WORK_NAME).initialDelay);
        // That run queues a separate redraw work, which is run here to draw the widget.
        TestSupport.waitFor("the redraw work", () -> EventsUpdatingWorkTest.pending(ForceDomainWidgetUpdatingWork.WORK_NAME) != null);
        EventsUpdatingWorkTest.run(ForceDomainWidgetUpdatingWork.WORK_NAME);
        assertTrue(prefs().getLong("_last_update_time_1", 0) > drawn);
        assertTrue(shown(1).startsWith("example.test\nDomains"));

        // The container's intent opens the main screen. The main screen then starts the resource
        // usage screen, read from the application, for john's account and site 1.
        Robolectric.buildActivity(MainActivity.class, tap(1, R.id.widget_container)).setup();
        Intent usage = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(ResourceUsageActivity.class.getName(), usage.getComponent().getClassName());
        assertEquals(john.id, usage.getLongExtra("accountId", 0));
        assertEquals(1, usage.getIntExtra("siteId", 0));
        // Built once with that intent to check that it starts from these extras.
        Robolectric.buildActivity(ResourceUsageActivity.class, usage).setup();
    }
}
