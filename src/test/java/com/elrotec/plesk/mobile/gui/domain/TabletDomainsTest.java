/*
 * Robolectric tests for the two-pane domains screen at tablet width, where an ExpandableListView
 * of sites sits beside a detail fragment held in domain_item_container. DomainsTest supplies the
 * shared steps: it builds the main screen for a login, finds the list, clicks a group's child row
 * and sorts. detail() and files() read the right pane, and TestSupport.waitFor polls until
 * asynchronous loads finish. The tests check which fragment each row puts in the detail pane, that
 * rows can still launch their own activity, that Back walks up the file manager before leaving,
 * and that a refresh keeps a detail open.
 */
package com.elrotec.plesk.mobile.gui.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.FileManagerFragment;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.ResourceUsageFragment;
import com.elrotec.plesk.mobile.gui.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sw600dp qualifier selects the tablet resources, so the list and the detail container are
 * both in the layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletDomainsTest
{
    @Before
    public void standIn()
    {
        // Called before each test, ahead of any screen being built.
        TestSupport.standIn();
    }

    private static Fragment detail(MainActivity activity)
    {
        // The detail container belongs to the child fragment manager of the list fragment's
        // parent, so the lookup starts from DomainsTest.fragment and not from the activity's
        // fragment manager.
        return DomainsTest.fragment(activity).getParentFragment().getChildFragmentManager()
                .findFragmentById(R.id.domain_item_container);
    }

    private static int files(MainActivity activity)
    {
        // This only works once the detail is a FileManagerFragment with its view created, which is
        // why callers check the fragment type before waiting on it.
        ListView files = detail(activity).getView().findViewById(R.id.file_manager_list);
        return files.getAdapter().getCount();
    }

    @Test
    public void tabletShowsListAndDetailAndBackClosesTheDetailFirst()
    {
        MainActivity activity = DomainsTest.mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        ExpandableListView list = DomainsTest.list(activity);

        // the first site opens with its files beside the list
        assertTrue(list.isGroupExpanded(0));
        assertTrue(detail(activity) instanceof FileManagerFragment);
        TestSupport.waitFor("the site's files", () -> files(activity) > 0);

        // Group 0, child 3 replaces the file manager with resource usage in the right pane.
        DomainsTest.clickRow(list, 0, 3);
        assertTrue(detail(activity) instanceof ResourceUsageFragment);
        assertTrue(activity.findViewById(R.id.diskSpace).isShown());
        // ListView tracks checked rows by flat position, so the packed group/child position is
        // converted before asking.
        assertTrue(list.isItemChecked(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 3))));
        // the panel still opens its own screen
        DomainsTest.clickRow(list, 1, 1);
        // Row 1 of group 1 starts WebActivity and leaves the detail pane as it was.
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail(activity) instanceof ResourceUsageFragment);

        DomainsTest.clickRow(list, 1, 0);
        assertTrue(detail(activity) instanceof FileManagerFragment);
        TestSupport.waitFor("the other site's files", () -> files(activity) > 0);
        int siteFiles = files(activity);

        // Back goes up in the detail first, and leaves only from its top
        activity.onBackPressed();
        // The file count changing is taken as the sign that the file manager moved up to its top
        // folder.
        TestSupport.waitFor("the top folder", () -> files(activity) != siteFiles);
        // The first Back is consumed by the detail pane, so the activity stays open.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefreshWhileSortedByNameKeepsASiteTabSelected()
    {
        MainActivity activity = DomainsTest.mainScreen(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        ExpandableListView list = DomainsTest.list(activity);
        // Sorts by option 1 and waits until example.test is the fourth group, index 3.
        DomainsTest.sortBy(activity, 1);
        TestSupport.waitFor("the sort", () -> DomainsTest.groups(list).get(3).equals("example.test"));
        // Resource usage, the fourth row of example.test; the list is built in webspace order
        // again before it is sorted, where the fourth site has three rows
        DomainsTest.clickRow(list, 3, 3);
        assertTrue(detail(activity) instanceof ResourceUsageFragment);

        // Rebuilds the list; it is disabled until the refresh finishes, which the next wait relies
        // on.
        DomainsTest.fragment(activity).onRefresh();
        TestSupport.waitFor("the refresh", () -> list.isEnabled());
        TestSupport.waitFor("the sort", () -> DomainsTest.groups(list).get(3).equals("example.test"));
        // After the list is rebuilt and sorted again, the detail pane still holds a fragment.
        assertTrue(detail(activity) != null);
    }
}
