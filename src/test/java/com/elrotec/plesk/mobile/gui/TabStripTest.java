/*
 * Builds the main screen, adds an admin account, and waits for the tab strip to show before each
 * test. The first test checks that the strip mirrors the ViewPager. There are five tabs, each
 * title carrying one ImageSpan icon, and selection follows both tab clicks and setCurrentItem. The
 * events tab holds the unviewed-event badge. The second test opens the account spinner row's popup
 * and checks that its third item closes the popup and adds a DeleteDialogFragment.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.server.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The main screen with an admin account added: its tab strip and the account's action popup. */
@RunWith(RobolectricTestRunner.class)
public class TabStripTest
{
    private MainActivity activity;
    private Server server;

    @Before
    public void mainScreenWithAdmin()
    {
        TestSupport.standIn();
        // The activity exists before the account is added, so the strip appears only once the
        // screen picks up the account; the wait below covers that.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        View tabs = activity.findViewById(R.id.sliding_tabs);
        TestSupport.waitFor("the tab strip", () -> tabs.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tabStripFollowsThePager()
    {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The tab views are children of sliding_tabs' first child, not of sliding_tabs itself.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, strip.getChildCount());
        int[] icons = {R.drawable.tab_bar_domains, R.drawable.tab_bar_server_info, R.drawable.tab_bar_server_events,
                R.drawable.tab_bar_server_services, R.drawable.tab_bar_server_functions};
        for (int i = 0; i < 5; i++)
        {
            View tab = strip.getChildAt(i);
            // A tab may be a bare TextView or a layout holding android.R.id.text1; both shapes are
            // handled.
            TextView title = tab instanceof TextView ? (TextView) tab : (TextView) tab.findViewById(android.R.id.text1);
            ImageSpan[] spans = ((Spanned) title.getText()).getSpans(0, title.length(), ImageSpan.class);
            assertEquals(1, spans.length);
            // getCreatedFromResId ties each span's drawable to the icon expected at that position
            // in icons.
            assertEquals(icons[i], shadowOf(spans[0].getDrawable()).getCreatedFromResId());
            // Exactly the tab at the pager's current item is selected.
            assertEquals(i == pager.getCurrentItem(), tab.isSelected());
        }

        strip.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(strip.getChildAt(3).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        pager.setCurrentItem(1);
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(3).isSelected());

        // the events tab holds the badge the screen keeps at the unviewed count
        TextView badge = strip.getChildAt(MainActivity.EVENTS_TAB_INDEX).findViewById(R.id.badge_text);
        // assertSame shows that the badge inside the events tab is the very view the activity's
        // own findViewById returns for badge_text.
        assertSame(badge, activity.findViewById(R.id.badge_text));
        // The badge shows the server's unviewed event count as a plain number.
        assertEquals(String.valueOf(server.eventListController.getUnviewedEventCount()), badge.getText().toString());
    }

    @Test
    public void accountPopupReportsThePickedAction()
    {
        Spinner spinner = activity.findViewById(R.id.accountSpinner);
        // getDropDownView builds the row as the open spinner would, including its button.
        View row = spinner.getAdapter().getDropDownView(0, null, spinner);
        row.findViewById(R.id.button).performClick();
        // The popup is read from the application shadow, which records the latest PopupWindow
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup items = (ViewGroup) popup.getContentView();
        assertEquals(3, items.getChildCount());
        assertEquals(activity.getString(R.string.BUTTON_CHANGE_PASSWORD), ((TextView) items.getChildAt(1)).getText().toString());

        // the third item carries action id 3, delete
        items.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // Picking an item dismisses the popup before the delete dialog fragment is looked for.
        assertFalse(popup.isShowing());
        boolean deleteShown = false;
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            deleteShown |= fragment instanceof DeleteDialogFragment;
        }
        assertTrue(deleteShown);
    }
}
