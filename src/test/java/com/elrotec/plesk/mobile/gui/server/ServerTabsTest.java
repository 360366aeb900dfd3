/*
 * Robolectric tests for the account's Overview, Events and Services tabs on the main screen, and
 * for the events customisation screen. Before each test the device gets a fixed ANDROID_ID and a
 * push token. The main screen is built through an ActivityController so it can be paused and
 * resumed, and the admin account is added. The wait then covers info, stats, traffic, services,
 * four events and the push preference being set. Tabs are reached by swiping the pager and taking
 * the resumed fragment of the expected class, list rows are populated through their shadows, and
 * the panel's side is read from StandIn's JSON state through device and panelState.
 */
package com.elrotec.plesk.mobile.gui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.elrotec.plesk.mobile.logic.server.PleskService;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.logic.server.UID;
import com.elrotec.plesk.mobile.services.PleskFirebaseMessagingServiceTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerTabsTest
{
    /**
     * Kept so tests can pause and resume the main screen.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private Server server;

    /** The main screen showing a freshly added admin account, whose device has a push token. */
    @Before
    public void openAdminAccount()
    {
        TestSupport.standIn();
        // The fixed ANDROID_ID gives the app a known device id, under which StandIn keeps this
        // device's record.
        deviceId("sample0001");
        PleskFirebaseMessagingServiceTest.newToken("token-1");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        // Four events and a push status of SET show the start-up sync has finished; a selected
        // account in NORMAL status means the screen is showing it.
        TestSupport.waitFor("the server's data", () -> server.getInfo() != null && server.getStat() != null
                && server.getTraffic() != null && server.getServices() != null && server.getEvents().size() == 4
                && server.card.syncMode.pushStatus == ServerCard.PrefsStatus.SET && activity.getSelectedAccount() != null
                && activity.getSelectedAccount().getStatus() == HasStatus.Status.NORMAL);
    }

    /**
     * A device has an ANDROID_ID, which the app's device id (UID) is made from on a fresh install;
     * Robolectric's has none.
     */
    public static void deviceId(String androidId)
    {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the stored uid preferences so setUID derives the id from the new ANDROID_ID
        // rather than keeping an earlier one.
        app.getSharedPreferences("uid", 0).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        UID.setUID(app);
    }

    /** This device's record on the stand-in panel. */
    public static JsonObject device()
    {
        // Looks up the record under the current UID; Gson gives null when StandIn has no record
        // for it, which the lost-preferences test checks.
        return JsonParser.parseString(StandIn.state()).getAsJsonObject().getAsJsonObject("devices")
                .getAsJsonObject(UID.getUID());
    }

    private static String panelState(String service)
    {
        // Returns the state string of the service whose id matches, or null when none does.
        for (JsonElement s : JsonParser.parseString(StandIn.state()).getAsJsonObject().getAsJsonArray("services"))
        {
            if (s.getAsJsonObject().get("id").getAsString().equals(service))
            {
                return s.getAsJsonObject().get("state").getAsString();
            }
        }
        return null;
    }

    /** Swipes the main screen's pager to a tab and returns that tab's fragment. */
    private Fragment tab(int position)
    {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        // Maps pager positions 1, 2 and 3 to the Overview, Events and Services fragment classes.
        Class<?> type = new Class<?>[]{null, ServerOverviewFragment.class, ServerEventsFragment.class,
                ServerServicesFragment.class}[position];
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
        {
            // Only a resumed fragment of that class is returned; otherwise the test fails below.
            if (type.isInstance(f) && f.isResumed())
            {
                return f;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView list(Fragment tab)
    {
        ListView list = tab.getView().findViewById(android.R.id.list);
        // populateItems has the shadow create the list's child views, so getChildAt returns rows
        // without a real layout pass.
        shadowOf(list).populateItems();
        return list;
    }

    private static int indicator(ListView list, int row)
    {
        // Reads the resource id the row's indicator background was created from, so colours are
        // compared as drawable ids.
        return shadowOf(list.getChildAt(row).findViewById(R.id.service_indicator).getBackground()).getCreatedFromResId();
    }

    /** Pulls a tab down to refresh, as the SwipeRefreshLayout does. */
    private static void pull(Fragment tab)
    {
        ((SwipeRefreshLayout) tab.getView().findViewById(R.id.refresh_container)).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) tab).onRefresh();
    }

    private static boolean refreshing(Fragment tab)
    {
        // True while the pull-to-refresh spinner is still showing.
        return ((SwipeRefreshLayout) tab.getView().findViewById(R.id.refresh_container)).isRefreshing();
    }

    /** Taps a service and picks an item of its popup menu. */
    private void operate(ListView list, int position, int item)
    {
        // The click opens a PopupMenu; the item whose title matches the label is fired through the
        // shadow's click listener.
        list.performItemClick(list.getChildAt(position), position, position);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
        {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(activity.getString(item)))
            {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        // Done once no service control request is pending; the list is then repopulated so rows
        // show the new state.
        TestSupport.waitFor("the service operation", () -> server.serviceControlControllers.isEmpty());
        shadowOf(list).populateItems();
    }

    @Test
    public void overviewShowsInfoStatsDisksTrafficAndRefreshes()
    {
        Fragment overview = tab(1);
        View page = overview.getView();
        // Values come from StandIn's server info and stats, with sizes shown to one decimal place
        // plus a unit.
        assertTrue(text(page, R.id.info_plesk).contains("18.0.50"));
        assertTrue(text(page, R.id.info_os).contains("Ubuntu"));
        assertEquals("8.0 GB", text(page, R.id.stat_mem_total));
        assertEquals("2.0 GB", text(page, R.id.stat_swap_total));
        ViewGroup disks = page.findViewById(R.id.dev_list);
        assertEquals(2, disks.getChildCount());
        assertEquals("/var", text(disks.getChildAt(1), R.id.stat_dev_name));
        assertEquals("50.0 GB", text(disks.getChildAt(0), R.id.stat_dev_free));
        ViewGroup traffic = page.findViewById(R.id.traffic_panel);
        assertEquals(4, traffic.getChildCount());
        // Traffic rows are found by tag, here the http row.
        assertEquals("822.0 MB", text(traffic.findViewWithTag("http"), R.id.traffic_out));

        ServerStat before = server.getStat();
        pull(overview);
        // A new ServerStat object, compared by identity, shows the refresh replaced the data, and
        // the spinner must also have stopped.
        TestSupport.waitFor("new stats", () -> server.getStat() != before && !refreshing(overview));
        assertEquals(View.VISIBLE, page.findViewById(R.id.data).getVisibility());
    }

    @Test
    public void theStoredInfoAndStatsEqualTheFetchedOnes()
    {
        // the copies read back from the database are separate objects with the same data
        assertTrue(server.getStat().equals(Database.getInstance().getServerStat(server.card.getID())));
        assertTrue(server.getInfo().equals(Database.getInstance().getServerInfo(server.card.getID())));
        // Two empty ServerInfo objects also compare equal.
        assertTrue(new ServerInfo().equals(new ServerInfo()));
    }

    @Test
    public void servicesListShowsEachServicesStateAndRefreshes()
    {
        Fragment services = tab(3);
        ListView list = list(services);
        assertEquals(4, list.getCount());
        assertEquals("Web Server", text(list.getChildAt(0), R.id.service_title));
        assertEquals("Apache", text(list.getChildAt(0), R.id.service_subtitle));
        // Green for a running service, red for a stopped one and grey for one that is not
        // installed.
        assertEquals(R.drawable.service_green, indicator(list, 0));
        assertEquals(R.drawable.service_red, indicator(list, 2));
        assertEquals(R.drawable.service_grey, indicator(list, 3));
        assertEquals("not installed", text(list.getChildAt(3), R.id.service_error));

        List<PleskService> before = server.getServices();
        pull(services);
        // Waits for a new list object and a stopped spinner; the count stays four.
        TestSupport.waitFor("the list again", () -> server.getServices() != before && !refreshing(services));
        assertEquals(4, list(services).getCount());
    }

    @Test
    public void startStopAndRestartShowTheNewState()
    {
        ListView list = list(tab(3));
        // Each change is checked in the row's indicator and, for start and stop, in StandIn's
        // service state too.
        operate(list, 2, R.string.LABEL_SERVICE_START);
        assertEquals(R.drawable.service_green, indicator(list, 2));
        assertEquals("running", panelState("dns"));
        operate(list, 0, R.string.LABEL_SERVICE_STOP);
        assertEquals(R.drawable.service_red, indicator(list, 0));
        assertEquals("stopped", panelState("web"));
        operate(list, 1, R.string.LABEL_SERVICE_RESTART);
        assertEquals(R.drawable.service_green, indicator(list, 1));

        // a service that is not installed offers no menu
        PopupMenu last = ShadowPopupMenu.getLatestPopupMenu();
        list.performItemClick(list.getChildAt(3), 3, 3);
        // assertSame shows no new popup was made for the row at position 3.
        assertSame(last, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void eventsShowBadgeMarkViewedAndRefresh()
    {
        TextView badge = activity.findViewById(R.id.badge_text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // New events had raised one notification.
        assertEquals(1, notifications.size());

        ListView list = list(tab(2));
        assertEquals(4, list.getCount());
        assertEquals("[4] admin", text(list.getChildAt(0), R.id.event_user));
        assertEquals(activity.getString(R.string.EVENT_SERVICE_STOPPED, "DNS Server (BIND)"),
                text(list.getChildAt(3), R.id.event_message));
        // the rows came into sight on the events tab: viewed, so the badge and the notification go
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(0, notifications.size());
        // leaving the app stores them as seen
        main.pause();
        for (PleskEvent event : Database.getInstance().getEvents(server.card.getID()))
        {
            assertFalse(event.isNew());
        }
        // Resumed so the rest of the test works on an active screen.
        main.resume();

        // Stopping a service makes StandIn add a fifth event, which the pull on Events fetches and
        // shows first.
        operate(list(tab(3)), 0, R.string.LABEL_SERVICE_STOP);
        Fragment events = tab(2);
        pull(events);
        TestSupport.waitFor("the new event", () -> server.getEvents().size() == 5 && !refreshing(events));
        list = list(events);
        assertEquals(5, list.getCount());
        assertEquals(activity.getString(R.string.EVENT_SERVICE_STOPPED, "Web Server (Apache)"),
                text(list.getChildAt(0), R.id.event_message));
    }

    @Test
    public void eventsResumedDuringARefreshStopTheLoadingIndicatorAfterIt()
    {
        // the reply is held until the screen is back
        List<Runnable> held = new ArrayList<>();
        // Queued AsyncTask work goes into held instead of running, so the pull's request stays
        // unanswered while the screen pauses and resumes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pull(tab(2));
        main.pause().resume();
        // The default executor is restored before the held work is released, so later tasks run as
        // usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Fragment events = tab(2);
        View loading = events.getView().findViewById(R.id.loading);
        // The resumed Events tab shows its loading view while the request is still held.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Runs the held tasks on the platform thread pool, then waits for the controller and the
        // spinner to finish.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestSupport.waitFor("the refresh", () -> !server.eventListController.isInProgress() && !refreshing(events));
        assertEquals(View.GONE, loading.getVisibility());
        // Once the refresh has ended the loading view is gone and the empty text view is shown.
        assertEquals(View.VISIBLE, events.getView().findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void eventsAreFetchedAgainWhenThePanelHasLostTheDevicesPreferences()
    {
        // A new ANDROID_ID gives a new UID, for which StandIn has no device record, as the
        // assertNull checks.
        deviceId("sample0002");
        assertNull(device());
        operate(list(tab(3)), 0, R.string.LABEL_SERVICE_STOP);
        pull(tab(2));
        // event/get answers 103, the app sends its preferences and asks again
        TestSupport.waitFor("the new event", () -> server.getEvents().size() == 5);
        // After the retry StandIn holds five preferences for the new device.
        assertEquals(5, device().getAsJsonArray("prefs").size());
    }

    private static AlertDialog chooseSize(View screen, int item)
    {
        // The size row opens a list dialog; picking an item can open a further dialog, which is
        // the one returned.
        screen.findViewWithTag("size").performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void otherSize(View screen, String size)
    {
        // Item 5 opens a text dialog for a custom size.
        AlertDialog other = chooseSize(screen, 5);
        ((EditText) shadowOf(other).getView()).setText(size);
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customizeEventsSendsSubscriptionsHistorySizeAndPush()
    {
        tab(2);
        shadowOf(activity).clickMenuItem(R.id.events_customization);
        ActivityController<CustomizeEventsActivity> customize = Robolectric
                .buildActivity(CustomizeEventsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        View screen = customize.get().getWindow().getDecorView();
        assertTrue(((Checkable) screen.findViewById(R.id.eventNotification)).isChecked());
        assertTrue(((Checkable) screen.findViewById(R.id.license_expired)).isChecked());

        // Tapping the tagged rows changes the licence and health subscriptions and turns push off.
        screen.findViewWithTag("license").performClick();
        screen.findViewWithTag("health").performClick();
        screen.findViewWithTag("push").performClick();
        // Item 1 sets a history size of 100 events.
        chooseSize(screen, 1);
        assertEquals("Events history size: 100 events", text(screen, R.id.history_size_description));
        // An empty custom size leaves the earlier 100 in place.
        otherSize(screen, "");
        assertEquals("Events history size: 100 events", text(screen, R.id.history_size_description));
        otherSize(screen, "2");
        assertEquals("Events history size: 2 events", text(screen, R.id.history_size_description));

        // Pausing the screen sends the changes; the wait covers both the preferences request and
        // the push request.
        customize.pause();
        TestSupport.waitFor("the preferences sent", () -> server.card.getPrefsStatus() == ServerCard.PrefsStatus.SET
                && !server.eventsPrefsController.isInProgress() && !server.eventPushController.isInProgress());
        JsonObject device = device();
        // With push off, StandIn's device record holds no push token.
        assertFalse(device.has("push_token"));
        assertEquals(2, device.get("history_size").getAsInt());
        String prefs = device.get("prefs").toString();
        // exceeded stays subscribed, while expired and status_changed are gone.
        assertTrue(prefs.contains("exceeded") && !prefs.contains("expired") && !prefs.contains("status_changed"));
        assertFalse(server.card.syncMode.pushEnabled);
        // the history keeps the two newest events
        assertEquals(2, server.getEvents().size());
        // The newest kept event has id 3, as the history is cut down to two.
        assertEquals(3, server.getEvents().get(0).getId());
        assertEquals(2, Database.getInstance().getEvents(server.card.getID()).size());
    }
}
