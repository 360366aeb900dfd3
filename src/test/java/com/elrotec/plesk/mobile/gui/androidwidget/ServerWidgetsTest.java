/*
 * Drives the app's server widgets through Robolectric the way a launcher and home screen would.
 * bind installs a provider from its manifest entry and appwidget XML and binds an id to it.
 * configure runs the wizard that the configure call opens: server list, disk list for disk
 * widgets, then frequency. shown reads back the texts of the view last applied to an id,
 * systemUpdate redraws a widget as the system does, and tap clicks one of its views. The tests
 * depend on shared state: the App's account list, the widget shared preferences and the work
 * pending under ServerWidgetUpdatingWork.WORK_NAME. The public static helpers are also imported by
 * the domain widget tests.
 */
package com.elrotec.plesk.mobile.gui.androidwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.impl.model.WorkSpec;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.androidwidget.settings.WidgetSettingsSelectDisk;
import com.elrotec.plesk.mobile.gui.androidwidget.settings.WidgetsSettings;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.storage.AccountStorage;
import com.elrotec.plesk.mobile.worker.EventsUpdatingWorkTest;
import com.elrotec.plesk.mobile.worker.ServerWidgetUpdatingWork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.TimeUnit;

/** Server widgets placed, configured, tapped and refreshed the way a launcher does it. */
@RunWith(RobolectricTestRunner.class)
public class ServerWidgetsTest
{
    /**
     * Namespace URI of the android: attributes that bind reads from the appwidget-provider
     * element.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private Server local;
    private Server other;

    /**
     * Each test starts from the state these two calls leave; the first test calls device() again
     * later so that it can check the work the app's start schedules.
     */
    @Before
    public void standIn()
    {
        TestSupport.standIn();
        EventsUpdatingWorkTest.device();
    }

    /** The launcher's part: installs the provider as its manifest entry and appwidget XML declare it, binds the id. */
    public static AppWidgetProviderInfo bind(Class<?> provider, int id) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // GET_META_DATA is needed, or loadXmlMetaData below finds no appwidget-provider resource
        // on the receiver info.
        info.providerInfo = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        info.label = info.providerInfo.loadLabel(pm).toString();
        XmlResourceParser xml = info.providerInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips the document start and anything else before the root element, so the attribute
        // reads below apply to the appwidget-provider tag itself.
        while (xml.next() != XmlPullParser.START_TAG)
        {
        }
        // The configure attribute holds a class name, which is paired with the app's own package.
        info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
        // Falls back to 0 when the XML declares no initialLayout; systemUpdate inflates this
        // resource.
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The provider is installed first and the id bound to it afterwards; the view last applied
        // to that id is what shown and tap later read.
        widgets.addInstalledProvider(info);
        widgets.bindAppWidgetId(id, info.provider);
        return info;
    }

    /** The host's configure call: the provider's configure activity with the widget id. */
    public static Intent configureIntent(AppWidgetProviderInfo info, int id)
    {
        // An explicit component plus the widget id, as the host sends it; the tests build the
        // activity straight from this intent.
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /** Picks a row of a wizard list and returns the intent of the screen it started, if any. */
    public static Intent pick(Activity screen, int position)
    {
        ListView list = screen.findViewById(R.id.list_view);
        // Builds a fresh row through the adapter rather than reading a laid-out child, so this
        // works before the list has been measured.
        View row = list.getAdapter().getView(position, null, list);
        // A row with its own click listener handles the tap and returns true; otherwise the list's
        // item click listener gets the row, its position and the adapter's item id.
        if (!row.performClick())
        {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        // Null when the pick started nothing. Reading the intent also removes it, so each started
        // screen is returned once.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the frequency screen started by the given screen, picks a row, hands its result back. */
    public static void frequency(Activity screen, Intent started, int position)
    {
        // Built from the intent that the calling screen started, so the frequency screen sees the
        // same extras the wizard put on it.
        Activity frequency = Robolectric.buildActivity(WizardFrequencyScreen.class, started).setup().get();
        pick(frequency, position);
        // Delivers the frequency screen's result to the caller as onActivityResult would, matched
        // through the same started intent.
        shadowOf(screen).receiveResult(started, shadowOf(frequency).getResultCode(), shadowOf(frequency).getResultIntent());
    }

    /** All texts the widget shows, one per line. */
    public static String shown(int id)
    {
        StringBuilder texts = new StringBuilder();
        // getViewFor gives the view built from the last RemoteViews applied to the id; its texts
        // are collected depth first, in layout order.
        collect(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts)
    {
        // A view that is not VISIBLE is skipped together with its whole subtree. As a result, "No
        // disks available" only counts when the widget shows it.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps a view of the widget, as the home screen does, and returns an activity it started, if any. */
    public static Intent tap(int id, int viewId)
    {
        Application app = RuntimeEnvironment.getApplication();
        // performClick returns false when the view has no click handler, which means the provider
        // set no action on it. The assertion fails in that case.
        assertTrue(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(viewId).performClick());
        // The condition holds at once; the call sits between the tap and reading what it started.
        TestSupport.waitFor("the tap", () -> true);
        // Null when the tap only sent a broadcast or scheduled work, as the refresh button does.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The system's redraw: the initial layout, then APPWIDGET_UPDATE to a new instance of the provider alone
     * (Robolectric's sendBroadcast would hand an explicit broadcast to every receiver with the action).
     */
    public static void systemUpdate(AppWidgetProviderInfo info, int... ids)
    {
        Context app = RuntimeEnvironment.getApplication();
        for (int id : ids)
        {
            // Every id first gets a bare initial layout, so whatever shown reports afterwards
            // comes from the provider's own redraw and not from an earlier draw.
            AppWidgetManager.getInstance(app).updateAppWidget(id, new RemoteViews(app.getPackageName(), info.initialLayout));
        }
        // Instantiated through its public no-argument constructor and called directly, so the
        // update reaches this provider only, with the ids as the system passes them.
        try
        {
            ((BroadcastReceiver) Class.forName(info.provider.getClassName()).newInstance()).onReceive(app,
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
        catch (ReflectiveOperationException e)
        {
            // Any failure to load or instantiate the provider class becomes a test failure.
            throw new AssertionError(e);
        }
    }

    private void twoServers()
    {
        // Same admin login for both accounts; the second one differs only by the "localhost" host,
        // so each widget's text shows which server it was bound to.
        local = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        App.getInstance().addAccount("localhost", TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        // Index 1 is right only because the list was empty before these two additions.
        other = App.getInstance().accounts.get(1).getServer();
        // Widget texts are compared against fixed figures, so both servers need their stats,
        // traffic and at least one new event before any widget is drawn.
        TestSupport.waitFor("both servers' stats, traffic and new events", () -> local.getStat() != null && local.getTraffic() != null
                && other.getStat() != null && other.getTraffic() != null
                && local.eventListController.getNewEventCount() > 0 && other.eventListController.getNewEventCount() > 0);
    }

    /** Runs the wizard from the launcher's configure call: server, disk for disk widgets, frequency. */
    private Activity configure(Intent configure, int server, int frequency)
    {
        // Started with the launcher's configure intent, which carries the widget id the wizard
        // must return.
        Activity wizard = Robolectric.buildActivity(WizardServersScreen.class, configure).setup().get();
        Intent next = pick(wizard, server);
        // Only disk widgets on a server with stats get the disk screen next; wizardAndWidgetRules
        // shows that a server without stats goes straight to the frequency screen.
        if (next.getComponent().getClassName().equals(WizardDiskScreen.class.getName()))
        {
            Activity disks = Robolectric.buildActivity(WizardDiskScreen.class, next).setup().get();
            // Row 1 is the disk the expected texts show as /var.
            pick(disks, 1);
            shadowOf(wizard).receiveResult(next, shadowOf(disks).getResultCode(), shadowOf(disks).getResultIntent());
            // Once the disk result is delivered, the wizard starts the frequency screen; that
            // intent replaces next.
            next = shadowOf(wizard).getNextStartedActivity();
        }
        frequency(wizard, next, frequency);
        return wizard;
    }

    @Test
    public void wizardPlacesEachServerWidgetShowingItsServersData() throws Exception
    {
        twoServers();
        // Bound to ids 1 to 5 in this order; ids 3 and 4 are the two disk widgets.
        Class<?>[] providers = {StatWidget.class, StatWidgetChart.class, DiskUsageWidget.class, DiskUsageWidgetChart.class, TrafficWidget.class};
        String[] shows = {"localhost\n" + other.eventListController.getNewEventCount() + "\nRAM\n34.4%\nSwap\n4.9%\n1 min\n15.0%\n5 min\n10.0%\n15 min\n5.0%\n",
                "127.0.0.1\n" + local.eventListController.getNewEventCount() + " events\n1 min\n15.0%\n5 min\n10.0%\n15 min\n5.0%\n",
                "localhost\n/var\n15.0%\n",
                "127.0.0.1\n/var\n",
                "localhost\nHTTP\n181.0 MB\n822.0 MB\nFTP\n1.5 MB\n2.0 MB\nSMTP\n6.0 MB\n3.5 MB\nPOP3/IMAP\n2.0 MB\n4.0 MB\n"};
        for (int id = 1; id <= providers.length; id++)
        {
            AppWidgetProviderInfo info = bind(providers[id - 1], id);
            // id % 2 picks the server: id 3, for example, is a disk widget on other, drawn as
            // "localhost\n/var\n15.0%\n". Frequency row 1 is the 15-minute period that the pending
            // work carries below.
            Activity wizard = configure(configureIntent(info, id), id % 2, 1);
            assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
            assertEquals(id, shadowOf(wizard).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            assertEquals(shows[id - 1], shown(id));
            systemUpdate(info, id);
            // A redraw from a bare layout must rebuild the same text, so the provider takes the
            // server and disk from its stored settings.
            assertEquals("redrawn from its settings", shows[id - 1], shown(id));
            if (id == 3 || id == 4)
            {
                // Stores disk index 9 for this widget; commit is synchronous, so the redraw that
                // follows already reads it.
                App.getInstance().getSharedPreferences(ServerPleskWidgetProvider.PREFERENCES_NAME, 0).edit()
                        .putInt(ServerPleskWidgetProvider.SELECTED_DISK_WIDGET + id, 9).commit();
                systemUpdate(info, id);
                assertTrue("a disk the server no longer reports", shown(id).endsWith("\nNo disks available\n"));
            }
        }

        // Opens the widget settings for id 3 with local's card id and the disk flag, as a settings
        // entry would.
        Activity settings = Robolectric.buildActivity(WidgetsSettings.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)
                .putExtra(WidgetsSettings.EXTRA_DATA_ID, local.card.getID()).putExtra(ServerPleskWidgetProvider.IS_SELECT_DISK_WIDGET, true)).setup().get();
        settings.findViewById(R.id.select_disk).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        Activity disks = Robolectric.buildActivity(WidgetSettingsSelectDisk.class, picker).setup().get();
        RadioGroup group = disks.findViewById(R.id.widget_radio_group);
        // Checks the second radio button, the same row-1 disk the wizard picked before.
        group.check(group.getChildAt(1).getId());
        disks.findViewById(R.id.button_ok).performClick();
        shadowOf(settings).receiveResult(picker, shadowOf(disks).getResultCode(), shadowOf(disks).getResultIntent());
        assertEquals("the settings screen keeps the picked disk", "/var", ((TextView) settings.findViewById(R.id.disk_name)).getText().toString());
        // Widget 5, the last one configured, chose server position 1, so the pending work carries
        // other's card id and the 15-minute period.
        WorkSpec work = EventsUpdatingWorkTest.pending(ServerWidgetUpdatingWork.WORK_NAME);
        assertEquals(15, work.input.getInt("period", 0));
        assertEquals(other.card.getID(), work.input.getLong("id", 0));

        EventsUpdatingWorkTest.device();
        // Running the application's onCreate again after device() must schedule the same 15-minute
        // work once more.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("the app's start restarts it", 15, EventsUpdatingWorkTest.pending(ServerWidgetUpdatingWork.WORK_NAME).input.getInt("period", 0));
    }

    @Test
    public void wizardAndWidgetRules() throws Exception
    {
        // A wrong password makes the server end in ERROR with no stats, which changes what the
        // wizard and the widget offer.
        Account account = TestSupport.addAccount(TestSupport.ADMIN, "wrong");
        Server server = account.getServer();
        TestSupport.waitFor("the authorization error", () -> server.card.getStatus() == HasStatus.Status.ERROR);
        AppWidgetProviderInfo disk = bind(DiskUsageWidget.class, 1);
        Activity wizard = Robolectric.buildActivity(WizardServersScreen.class, configureIntent(disk, 1)).setup().get();
        Intent next = pick(wizard, 0);
        // Without stats there is no disk list, so even a disk widget goes straight from the server
        // list to the frequency screen.
        assertEquals("no stat, no disk to pick", WizardFrequencyScreen.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(WizardFrequencyScreen.class, next).setup().get().onBackPressed();
        // Back leaves the frequency screen with no result, so a cancel is handed to the wizard by
        // hand.
        shadowOf(wizard).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertEquals("back leaves the widget unplaced", Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());

        AppWidgetProviderInfo stat = bind(StatWidget.class, 2);
        configure(configureIntent(stat, 2), 0, 0);
        // A server in error shows its host and the error's type string instead of figures.
        assertEquals("127.0.0.1\n" + server.card.getStatusError().getTypeString() + "\n", shown(2));

        App.getInstance().deleteAccount(account);
        // Redrawn after its account is gone, the widget falls back to the server-not-found label.
        systemUpdate(stat, 2);
        assertTrue(shown(2).contains(App.getInstance().getString(R.string.LABEL_SERVER_NOT_FOUND)));
        wizard = Robolectric.buildActivity(WizardServersScreen.class, configureIntent(stat, 2)).setup().get();
        // With no accounts left, the wizard shows its empty-list view.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void widgetButtonsRefreshReconfigureAndOpenTheServer() throws Exception
    {
        twoServers();
        AppWidgetProviderInfo info = bind(StatWidget.class, 1);
        configure(configureIntent(info, 1), 0, 1);
        SharedPreferences prefs = App.getInstance().getSharedPreferences(ServerPleskWidgetProvider.PREFERENCES_NAME, 0);

        // run executes the pending work and returns the next one it scheduled: the frequency
        // picked as row 1 gives a 15-minute delay.
        WorkSpec next = EventsUpdatingWorkTest.run(ServerWidgetUpdatingWork.WORK_NAME);
        assertEquals(TimeUnit.MINUTES.toMillis(15), next.initialDelay);
        // last_update_1 is widget 1's stored draw time; the first run must set it.
        TestSupport.waitFor("the work's redraw", () -> prefs.getLong("last_update_1", 0) > 0);
        long drawn = prefs.getLong("last_update_1", 0);
        long asked = local.statController.startTime;
        EventsUpdatingWorkTest.run(ServerWidgetUpdatingWork.WORK_NAME);
        // A second run inside the 15 minutes must not ask the server again, so the stat request's
        // startTime stays the same.
        assertEquals("not due within 15 minutes", asked, local.statController.startTime);

        // The refresh button starts no activity. It replaces the pending work with one whose
        // period is 0, and the -1 default tells a missing key apart.
        assertNull(tap(1, R.id.widget_update_img));
        assertEquals(0, EventsUpdatingWorkTest.pending(ServerWidgetUpdatingWork.WORK_NAME).input.getInt("period", -1));
        next = EventsUpdatingWorkTest.run(ServerWidgetUpdatingWork.WORK_NAME);
        // Running that refresh draws the widget again and schedules the next run one hour later.
        assertEquals(TimeUnit.HOURS.toMillis(1), next.initialDelay);
        TestSupport.waitFor("the refreshed widget", () -> prefs.getLong("last_update_1", 0) > drawn);
        assertTrue(shown(1).startsWith("127.0.0.1\n") && shown(1).contains("RAM\n34.4%"));

        // The settings button opens the configure wizard again; this pass picks server position 1
        // and frequency row 0.
        Activity wizard = configure(tap(1, R.id.widget_settings_img), 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // prefix_1 holds the card id of the server that widget 1 now shows.
        assertEquals(other.card.getID(), prefs.getLong("prefix_1", 0));
        assertTrue(shown(1).startsWith("localhost\n"));

        // Account 0 is saved as current. The main screen still has to open account 1, so the
        // widget's intent, not the saved choice, decides what is shown.
        new AccountStorage(App.getInstance()).saveCurrentAccount(App.getInstance().accounts.get(0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(1, R.id.widget_container)).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Page 1 of the pager, on the widget's account, is the server overview the tap must lead
        // to.
        TestSupport.waitFor("the server's overview", () -> main.getSelectedAccount() == App.getInstance().accounts.get(1)
                && pager.getCurrentItem() == 1);
    }
}
