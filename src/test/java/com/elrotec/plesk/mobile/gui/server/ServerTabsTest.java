package com.elrotec.plesk.mobile.gui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Checkable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.elrotec.plesk.mobile.Jobs;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.UID;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerTabsTest
{
    private MainActivity activity;
    private Server server;

    @Before
    public void openAdminAccount()
    {
        Jobs.standIn();
        deviceId();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = Jobs.addAccount(Jobs.ADMIN, Jobs.ADMIN_PASSWORD).getServer();
        Jobs.waitFor("the server's data", () -> server.getInfo() != null && server.getStat() != null
                && server.getTraffic() != null && server.getServices() != null && !server.getEvents().isEmpty()
                && activity.getSelectedAccount() != null
                && activity.getSelectedAccount().getStatus() == HasStatus.Status.NORMAL);
    }

    /** A device has an ANDROID_ID, which the app's device id (UID) is made from; Robolectric's has none. */
    public static void deviceId()
    {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sample0001");
        UID.setUID(app);
    }

    /** Swipes the main screen's pager to a tab and returns that tab's fragment. */
    static Fragment tab(MainActivity activity, int position)
    {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        Class<?> type = new Class<?>[]{null, ServerOverviewFragment.class, ServerEventsFragment.class,
                ServerServicesFragment.class, ServerOptionsFragment.class}[position];
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
        {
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

    @Test
    public void overviewShowsInfoStatsDisksTrafficAndRefreshes()
    {
        Fragment overview = tab(activity, 1);
        View page = overview.getView();
        assertTrue(text(page, R.id.info_plesk).contains("18.0.50"));
        assertTrue(text(page, R.id.info_os).contains("Ubuntu"));
        assertEquals("8.0 GB", text(page, R.id.stat_mem_total));
        assertEquals("2.0 GB", text(page, R.id.stat_swap_total));
        ViewGroup disks = page.findViewById(R.id.dev_list);
        assertEquals(2, disks.getChildCount());
        assertEquals("/var", text(disks.getChildAt(1), R.id.stat_dev_name));
        ViewGroup traffic = page.findViewById(R.id.traffic_panel);
        assertEquals(5, traffic.getChildCount());
        assertTrue(traffic.findViewWithTag("shop.example.test") != null);

        ServerStat before = server.getStat();
        SwipeRefreshLayout refresh = page.findViewById(R.id.refresh_container);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) overview).onRefresh();
        Jobs.waitFor("new stats", () -> server.getStat() != before && !refresh.isRefreshing());
        assertEquals(View.VISIBLE, page.findViewById(R.id.data).getVisibility());
    }

    private static ListView list(Fragment tab)
    {
        ListView list = tab.getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    private static int indicator(View row)
    {
        return shadowOf(row.findViewById(R.id.service_indicator).getBackground()).getCreatedFromResId();
    }

    @Test
    public void servicesListShowsEachServicesState()
    {
        ListView list = list(tab(activity, 3));
        assertEquals(4, list.getCount());
        assertEquals("Web Server", text(list.getChildAt(0), R.id.service_title));
        assertEquals("Apache", text(list.getChildAt(0), R.id.service_subtitle));
        assertEquals(R.drawable.service_green, indicator(list.getChildAt(0)));
        assertEquals(R.drawable.service_red, indicator(list.getChildAt(2)));
        assertEquals(R.drawable.service_grey, indicator(list.getChildAt(3)));
        assertEquals("not installed", text(list.getChildAt(3), R.id.service_error));
    }

    private void operate(ListView list, int position, String item)
    {
        list.performItemClick(list.getChildAt(position), position, position);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
        {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item))
            {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        Jobs.waitFor(item, () -> server.serviceControlControllers.isEmpty());
        shadowOf(list).populateItems();
    }

    @Test
    public void startStopAndRestartShowTheNewState()
    {
        ListView list = list(tab(activity, 3));
        operate(list, 2, activity.getString(R.string.LABEL_SERVICE_START));
        assertEquals(R.drawable.service_green, indicator(list.getChildAt(2)));
        operate(list, 0, activity.getString(R.string.LABEL_SERVICE_STOP));
        assertEquals(R.drawable.service_red, indicator(list.getChildAt(0)));
        operate(list, 0, activity.getString(R.string.LABEL_SERVICE_START));
        operate(list, 1, activity.getString(R.string.LABEL_SERVICE_RESTART));
        assertEquals(R.drawable.service_green, indicator(list.getChildAt(1)));
        assertTrue(StandIn.state().contains("\"id\": \"dns\",\n      \"title\": \"DNS Server (BIND)\",\n      \"state\": \"running\""));

        // a service that is not installed has no menu
        PopupMenu last = ShadowPopupMenu.getLatestPopupMenu();
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(last, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void eventsShowBadgeMarkViewedAndRefresh()
    {
        TextView badge = activity.findViewById(R.id.badge_text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());

        ListView list = list(tab(activity, 2));
        assertEquals(4, list.getCount());
        assertEquals("[4] admin", text(list.getChildAt(0), R.id.event_user));
        assertEquals(activity.getString(R.string.EVENT_SERVICE_STOPPED, "DNS Server (BIND)"),
                text(list.getChildAt(3), R.id.event_message));
        // the rows came into sight on the events tab: viewed, so the badge goes
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(0, server.eventListController.getUnviewedEventCount());

        operate(list(tab(activity, 3)), 0, activity.getString(R.string.LABEL_SERVICE_STOP));
        Fragment events = tab(activity, 2);
        ((SwipeRefreshLayout.OnRefreshListener) events).onRefresh();
        Jobs.waitFor("the new event", () -> server.getEvents().size() == 5);
        list = list(events);
        assertEquals(5, list.getCount());
        assertEquals(activity.getString(R.string.EVENT_SERVICE_STOPPED, "Web Server (Apache)"),
                text(list.getChildAt(0), R.id.event_message));
    }

    @Test
    public void customizeEventsSendsSubscriptionsHistorySizeAndPush()
    {
        tab(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.events_customization);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<CustomizeEventsActivity> customize = Robolectric.buildActivity(CustomizeEventsActivity.class, intent).setup();
        View screen = customize.get().getWindow().getDecorView();
        assertTrue(((Checkable) screen.findViewById(R.id.eventNotification)).isChecked());
        assertTrue(((Checkable) screen.findViewById(R.id.license_expired)).isChecked());

        screen.findViewWithTag("license").performClick();
        screen.findViewWithTag("health").performClick();
        screen.findViewWithTag("push").performClick();
        screen.findViewWithTag("size").performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Events history size: 100 events", text(screen, R.id.history_size_description));
        // "other..." with no number keeps the size
        screen.findViewWithTag("size").performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Events history size: 100 events", text(screen, R.id.history_size_description));

        customize.pause();
        Jobs.waitFor("the preferences sent", () -> server.card.getPrefsStatus() == ServerCard.PrefsStatus.SET
                && !server.eventsPrefsController.isInProgress());
        JsonObject device = device();
        assertEquals(100, device.get("history_size").getAsInt());
        String prefs = device.get("prefs").toString();
        assertTrue(prefs.contains("exceeded") && !prefs.contains("expired") && !prefs.contains("status_changed"));
        assertFalse(server.card.syncMode.pushEnabled);
        assertFalse(server.getEventPreferenceState(PleskEvent.EventClass.LICENSE, PleskEvent.EventType.EXPIRED));
        assertEquals(100, server.eventsPrefsController.historySize);
    }

    /** This device's record on the stand-in panel. */
    public static JsonObject device()
    {
        return JsonParser.parseString(StandIn.state()).getAsJsonObject().getAsJsonObject("devices")
                .getAsJsonObject(UID.getUID());
    }
}
