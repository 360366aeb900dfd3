/*
 * Exercises the domain list on the main screen. It is an ExpandableListView in which the account's
 * quick links come first as childless groups, followed by the sites, whose rows open files, the
 * panel, a browser and, for some sites, resource usage. mainScreen builds the screen and waits for
 * an added account's list. groups and labels read names by building rows through the adapter, and
 * clickGroup, clickRow and contextMenu tap the list as a finger would. Stored state checked here
 * includes the quick links in the Database, the sort type in Preferences and each site's expanded
 * flag in the App.
 */
package com.elrotec.plesk.mobile.gui.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.AboutActivity;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.FileManagerActivity;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.ResourceUsageActivity;
import com.elrotec.plesk.mobile.gui.WebActivity;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.QuickLink;
import com.elrotec.plesk.mobile.repository.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DomainsTest
{
    @Before
    public void standIn()
    {
        TestSupport.standIn();
    }

    /** The main screen, an account added through the app, once its domain list shows. */
    public static MainActivity mainScreen(String login, String password)
    {
        // Built before the account is added, so the list appears as the account's data arrives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Account account = TestSupport.addAccount(login, password);
        // Waits until the list exists and is shown and the account info chain has finished, so
        // later reads see the final rows.
        TestSupport.waitFor("the domain list", () -> list(activity) != null && list(activity).isShown()
                && !account.getAccountInfoController.inProgress());
        return activity;
    }

    public static ExpandableListView list(MainActivity activity)
    {
        return activity.findViewById(R.id.domains_list);
    }

    public static DomainsFragment fragment(MainActivity activity)
    {
        // The domain list is a child fragment of the activity's first fragment, placed in
        // domain_list_container.
        return (DomainsFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.domain_list_container);
    }

    /** The shown names of the groups (group -1) or of a group's rows without its closing separator. */
    static List<String> groups(ExpandableListView list)
    {
        return labels(list, -1);
    }

    static List<String> labels(ExpandableListView list, int group)
    {
        List<String> labels = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // For a group, the last child is the closing separator, so one row is left out: a site
        // group with 5 children yields the 4 labels checked below. Group -1 reads every group
        // instead.
        for (int i = 0; i < (group < 0 ? a.getGroupCount() : a.getChildrenCount(group) - 1); i++)
        {
            // Rows are built fresh with no convert view, so every group is read, including those
            // not laid out.
            View row = group < 0 ? a.getGroupView(i, false, null, list) : a.getChildView(group, i, false, null, list);
            labels.add(((TextView) row.findViewById(R.id.elementName)).getText().toString());
        }
        return labels;
    }

    /** Taps a group, as a finger on its row does. */
    public static void clickGroup(ExpandableListView list, int group)
    {
        // The flat position counts the rows of expanded groups above this one.
        click(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
    }

    /** Taps a site's row (the group is expanded first when needed). */
    public static void clickRow(ExpandableListView list, int group, int child)
    {
        // A child of a collapsed group has no flat position, so the group is expanded before it is
        // looked up.
        if (!list.isGroupExpanded(group))
        {
            list.expandGroup(group);
        }
        click(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    private static void click(ExpandableListView list, int flat)
    {
        // The row and its id come from the flat adapter at that position, as a real tap delivers
        // them.
        list.performItemClick(list.getAdapter().getView(flat, null, list), flat, list.getItemIdAtPosition(flat));
        TestSupport.waitFor("the click", () -> true);
    }

    /** The client's main screen with two quick links added, as the web panel screen adds them. */
    private static Account withLinks(MainActivity activity)
    {
        Account account = activity.getSelectedAccount();
        // Two links, one with cookies on and one with cookies off, which the quick link test
        // checks on the intent and in the stored link.
        account.addQuickLink(new QuickLink("https://127.0.0.1:8443/smb/email-address/list", "Mail", true, 9));
        account.addQuickLink(new QuickLink("https://docs.example.test/", "Docs", false, 1));
        // Two links plus the client's two sites make 4 groups.
        TestSupport.waitFor("the links", () -> list(activity).getExpandableListAdapter().getGroupCount() == 4);
        return account;
    }

    @Test
    public void clientDomainsShowQuickLinksFirstThenSitesWithTheirRowsAndRefresh()
    {
        MainActivity activity = mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account account = withLinks(activity);
        ExpandableListView list = list(activity);

        assertEquals(Arrays.asList("Mail", "Docs", "example.test", "shop.example.test"), groups(list));
        // Group 2 is the first site and has the extra resource usage row; group 3 does not.
        assertEquals(Arrays.asList("Files", "Manage in panel", "Open in browser", "Resource usage"), labels(list, 2));
        assertEquals(Arrays.asList("Files", "Manage in panel", "Open in browser"), labels(list, 3));
        // Link groups have no rows.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        // the sites' figures arrived with the chain's last request
        assertEquals(524288000L + 104857600L, account.getWebSiteByID(1).stat.trafficHttp);
        // Figures from the chain's final request, checked on site 1.
        assertEquals(20480000L, account.getWebSiteByID(1).diskUsage.mailboxes);
        assertEquals(646971392L, account.getWebSiteByID(1).stat.traffic); // not the previous day's

        // pull to refresh: the list waits for the chain and shows the sites again
        fragment(activity).onRefresh();
        // While the refresh chain runs, the list is disabled and the chain reports that it is in
        // progress.
        assertFalse(list.isEnabled());
        assertTrue(account.getAccountInfoController.inProgress());
        TestSupport.waitFor("the refresh", () -> list.isEnabled());
        assertEquals(Arrays.asList("Mail", "Docs", "example.test", "shop.example.test"), groups(list));

        // a refresh refused by the panel (password changed there) shows the error, links stay stored
        account.password = "changed-in-the-panel";
        // The refresh now runs with a password the panel refuses.
        fragment(activity).onRefresh();
        TestSupport.waitFor("the error", () -> account.getStatus() == HasStatus.Status.ERROR);
        assertTrue(activity.findViewById(R.id.errorFrame).isShown());
        assertTrue(activity.findViewById(R.id.changeSettingsButton).isShown());
        // The error frame and its settings button replace the list.
        assertFalse(list.isShown());
        // Quick links are stored per account, so the failed refresh leaves both in the Database.
        assertEquals(2, Database.getInstance().getQuickLinkList(account.id).size());
    }

    static void sortBy(MainActivity activity, int item)
    {
        // The account settings icon opens a popup. Its listener is called directly with the item
        // at this index: 1 sorts by name and 0 by date.
        activity.findViewById(R.id.settingsAccount).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        TestSupport.waitFor("the sort", () -> true);
    }

    @Test
    public void sortIconSortsByNameAndBackByDate()
    {
        MainActivity activity = mainScreen(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        activity.getSelectedAccount().addQuickLink(new QuickLink("https://127.0.0.1:8443/admin/", "Home", true, 0));
        ExpandableListView list = list(activity);
        // Date order puts the link first, followed by the admin's sites.
        List<String> byDate = Arrays.asList("Home", "example.test", "shop.example.test", "demo.test", "blog.demo.test", "api.demo.test");
        TestSupport.waitFor("the link", () -> groups(list).equals(byDate));
        clickGroup(list, 1);
        assertTrue(list.isGroupExpanded(1));

        sortBy(activity, 1);
        TestSupport.waitFor("the sort", () -> groups(list).equals(
                Arrays.asList("Home", "api.demo.test", "blog.demo.test", "demo.test", "example.test", "shop.example.test")));
        // The formerly expanded site, group 1 before the sort, now collapsed.
        assertFalse(list.isGroupExpanded(5)); // a new order collapses every site
        // The chosen order is stored in Preferences.
        assertEquals(DomainSortHelper.DomainSortType.NAME, new Preferences(activity).getDomainSortedType(null));

        sortBy(activity, 0);
        TestSupport.waitFor("the sort", () -> groups(list).equals(byDate));
    }

    @Test
    public void tappingASiteExpandsAndCollapsesIt()
    {
        MainActivity activity = mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        ExpandableListView list = list(activity);
        Account account = activity.getSelectedAccount();

        // Group 1 is site 11. Expanding it stores the site's expanded flag in the App.
        clickGroup(list, 1);
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
        assertTrue(App.getInstance().siteIsExpanded(account.getWebSiteByID(11), false));

        clickGroup(list, 0);
        clickGroup(list, 1);
        // Expanding group 0 does not collapse group 1; the second tap on group 1 does, and the App
        // flag for site 11 follows it.
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        assertFalse(App.getInstance().siteIsExpanded(account.getWebSiteByID(11), true));

        // the state is kept when the list is built again
        fragment(activity).onRefresh();
        // A rebuilt list restores each group from the stored flags.
        TestSupport.waitFor("the refresh", () -> list.isEnabled());
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
    }

    @Test
    public void eachRowOfASiteOpensItsTarget()
    {
        MainActivity activity = mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        ExpandableListView list = list(activity);
        Account account = activity.getSelectedAccount();

        // Row 0, Files, opens the file manager with the site's name, the host and subscription id
        // 1.
        clickRow(list, 1, 0);
        Intent files = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("shop.example.test", files.getStringExtra("siteName"));
        assertEquals(TestSupport.HOST, files.getStringExtra("hostname"));
        assertEquals(1, files.getIntExtra("webSpaceId", -1));

        // Row 1, Manage in panel, opens the web panel screen on the site's overview URL, which
        // carries site id 11.
        clickRow(list, 1, 1);
        Intent panel = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals(account.id, panel.getLongExtra("accountId", -1));
        assertEquals("https://127.0.0.1:8443/smb/web/overview/id/d:11", panel.getStringExtra("siteURL"));

        clickRow(list, 1, 2);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example.test", browser.getDataString());

        // Row 3 exists only in group 0; it opens resource usage for site 1.
        clickRow(list, 0, 3);
        Intent usage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceUsageActivity.class.getName(), usage.getComponent().getClassName());
        assertEquals(1, usage.getIntExtra("siteId", -1));
    }

    @Test
    public void clientListEndsInTheAboutFooterAndAdminListHasNone()
    {
        MainActivity activity = mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        ExpandableListView list = list(activity);
        // The client list has one footer, which sits at the last flat position of the list's
        // adapter.
        assertEquals(1, list.getFooterViewsCount());
        int last = list.getAdapter().getCount() - 1;
        View footer = list.getAdapter().getView(last, null, list);
        assertEquals("Version 1.3.0", ((TextView) footer.findViewById(R.id.version)).getText().toString());
        // Tapping the footer opens the About screen.
        list.performItemClick(footer, last, list.getItemIdAtPosition(last));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The admin's list is built on a second main screen and has no footer.
        MainActivity admin = mainScreen(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        assertEquals(0, list(admin).getFooterViewsCount());
    }

    @Test
    public void quickLinkOpensTheWebPanelAndItsMenuEditsAndDeletesIt()
    {
        MainActivity activity = mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account account = withLinks(activity);
        ExpandableListView list = list(activity);

        // a tap opens the link in the web panel screen
        clickGroup(list, 1);
        // The Docs link opens in the web panel screen with its URL, its cookie flag (false, where
        // the default would read true) and the account id.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://docs.example.test/", web.getStringExtra("siteURL"));
        assertFalse(web.getBooleanExtra("useCookie", true));
        assertEquals(account.id, web.getLongExtra("accountId", -1));

        // long press, Edit: a new name and icon
        contextMenu(list, 0, R.id.link_edit);
        // The edit dialog opens filled with the link's current name.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mail", ((TextView) edit.findViewById(R.id.linkNameEdit)).getText().toString());
        ((TextView) edit.findViewById(R.id.linkNameEdit)).setText("Mailboxes");
        android.widget.GridView grid = edit.findViewById(R.id.gridview);
        // Picks the icon at grid position 4, which is stored as the link's icon.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the edit", () -> groups(list).get(0).equals("Mailboxes"));
        QuickLink stored = Database.getInstance().getQuickLinkList(account.id).get(0);
        assertEquals("Mailboxes", stored.name);
        assertEquals(4, stored.icon);
        // Editing keeps the cookie flag the link was created with.
        assertTrue(stored.useCookie);

        // long press, Delete, confirmed
        contextMenu(list, 1, R.id.link_delete);
        // Deleting asks for confirmation first; the positive button confirms.
        assertEquals("Delete this link?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the delete", () -> list.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals(Arrays.asList("Mailboxes", "example.test", "shop.example.test"), groups(list));
        assertEquals(1, Database.getInstance().getQuickLinkList(account.id).size());
        // The deleted link is gone from both the Database and the account.
        assertNull(account.getLinkByHostname("https://docs.example.test/"));
    }

    /** Long-presses a group's row and picks an item of the context menu that opens. */
    private static void contextMenu(ExpandableListView list, int group, int itemId)
    {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // Children are indexed from the first visible position, so the row must be on screen; the
        // null check fails otherwise.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull(row);
        // performLongClick returns true only when a handler took the long press and opened the
        // context menu.
        assertTrue(row.performLongClick());
        // The context menu is shown as a dialog that lists MenuItems; the item whose id matches is
        // clicked.
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
            {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        TestSupport.waitFor("the menu", () -> true);
    }
}
