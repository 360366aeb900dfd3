/*
 * Robolectric tests for the server's log screens. They cover the log file list reached from the
 * Options tab, the log view that loads more lines when pulled at its top or at its end, and the
 * popup opened by tapping a highlighted address, which copies the address or adds a deny rule. A
 * connected admin server is made before each test, and the panel's side is read back from
 * StandIn's JSON state through panel and hasRule. Touches are sent as synthetic MotionEvents at
 * positions worked out from a view's size or from the text layout, and the class runs with native
 * graphics so that layout has real sizes.
 */
package com.elrotec.plesk.mobile.gui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.widget.server.ColorLinkSpan;
import com.elrotec.plesk.mobile.gui.widget.server.PullToRefreshScrollView;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/** The server's logs, opened from the Options tab, against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogsTest
{
    /**
     * Set anew before each test by connect.
     */
    private Server server;

    @Before
    public void connect()
    {
        server = connectedAdmin();
    }

    /**
     * Used by connect and open to other tests in the package; it returns only after two waits,
     * described below.
     */
    static Server connectedAdmin()
    {
        TestSupport.standIn();
        Server server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        // the start's feed replies refresh the server again: wait for them and that refresh
        SharedPreferences feed = App.getInstance().getSharedPreferences("feed", Context.MODE_PRIVATE);
        TestSupport.waitFor("a connected server", () -> server.card.getStatus() == HasStatus.Status.NORMAL
                && feed.getBoolean("FeedXMLWasReceived", false) && feed.getBoolean("FeedJSONWasReceived", false));
        TestSupport.waitFor("its refresh", () -> server.card.getStatus() == HasStatus.Status.NORMAL);
        return server;
    }

    /** Taps the Options tab's item with this label and returns the intent it starts. */
    static Intent openOption(Server server, int label)
    {
        // A bare FragmentActivity hosts the fragment, so an activity started by a row click is
        // recorded on it and can be read with getNextStartedActivity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ServerOptionsFragment options = (ServerOptionsFragment) ServerOptionsFragment.createInstance(server.card.getID());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, options).commitNow();
        // Lets the fragment finish loading its list before the rows are read.
        ShadowLooper.idleMainLooper();
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Each row view is built from the adapter rather than taken from the list, so a row is
            // reached whether or not it has been laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.options_item_text)).getText().toString().equals(host.getString(label)))
            {
                list.performItemClick(row, i, i);
            }
        }
        // Gives null when no row matched the label, as nothing was started.
        return shadowOf(host).getNextStartedActivity();
    }

    /** The panel's model as the stand-in holds it now. */
    static JSONObject panel() throws JSONException
    {
        // Parses StandIn's whole state afresh on each call, so it reflects changes made since the
        // last read.
        return new JSONObject(StandIn.state());
    }

    static String dialogMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no dialog has been shown, so callers can compare without a
        // null check.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private LogsListActivity openLogList()
    {
        Intent intent = openOption(server, R.string.LABEL_LOGS);
        // The Logs row must start LogsListActivity; the intent is then used to build that activity
        // directly.
        assertEquals(LogsListActivity.class.getName(), intent.getComponent().getClassName());
        LogsListActivity list = Robolectric.buildActivity(LogsListActivity.class, intent).setup().get();
        // Returns once at least one log file is listed.
        TestSupport.waitFor("the log list", () -> list.getListAdapter().getCount() > 0);
        return list;
    }

    /** Opens the log at this row and waits for its first part. */
    private LogsActivity openLog(LogsListActivity list, int row)
    {
        ListView view = list.getListView();
        // The click records an intent on the list activity, and that intent is then used to build
        // LogsActivity.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The log is loaded from its end first, so non-empty text means that last part has
        // arrived.
        TestSupport.waitFor("the log's last part", () -> text(logs).length() > 0);
        return logs;
    }

    private static TextView text(Activity logs)
    {
        return logs.findViewById(R.id.logText);
    }

    private static void touch(View view, int action, float x, float y)
    {
        // Down time and event time are both now, and the meta state is 0; the event is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a finger down across the log's top (or up across its end) and lets go. */
    private static void pull(Activity logs, boolean down)
    {
        PullToRefreshScrollView view = logs.findViewById(R.id.pullView);
        ScrollView scroll = view.getRefreshableView();
        // Scrolls to the very top for a pull down, or to the bottom (content height minus viewport
        // height) for a pull up, so that the gesture starts at the edge it is meant for.
        scroll.scrollTo(0, down ? 0 : scroll.getChildAt(0).getHeight() - scroll.getHeight());
        // Starts at the view's centre; d sets the direction, so a pull down moves the finger
        // toward larger y and a pull up toward smaller y.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = down ? 1 : -1;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // A short move and then a long one: in a view 800 px high the finger goes from y 400 to
        // 440 and then to 800 for a pull down.
        touch(view, MotionEvent.ACTION_MOVE, x, y + d * 40);
        touch(view, MotionEvent.ACTION_MOVE, x, y + d * 400);
        touch(view, MotionEvent.ACTION_UP, x, y + d * 400);
    }

    /** Taps the first highlighted occurrence of the address and returns the popup it opens. */
    private static PopupWindow tapAddress(Activity logs, String ip)
    {
        TextView text = text(logs);
        // The log text is a Spanned with a ColorLinkSpan over each highlighted address; the first
        // span whose text equals ip is the one tapped.
        Spanned spanned = (Spanned) text.getText();
        for (ColorLinkSpan span : spanned.getSpans(0, spanned.length(), ColorLinkSpan.class))
        {
            int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
            if (spanned.subSequence(start, end).toString().equals(ip))
            {
                Layout layout = text.getLayout();
                // Targets the span's middle character. x is that character's horizontal position
                // plus the left padding. y is two pixels below the top of its line plus the top
                // padding, so the point falls inside the line. For a span over offsets 10 to 24
                // the offset used is 17.
                float x = layout.getPrimaryHorizontal((start + end) / 2) + text.getTotalPaddingLeft();
                float y = layout.getLineTop(layout.getLineForOffset((start + end) / 2)) + 2 + text.getTotalPaddingTop();
                touch(text, MotionEvent.ACTION_DOWN, x, y);
                touch(text, MotionEvent.ACTION_UP, x, y);
                // The popup the tap opened is read from the application's shadow as the latest
                // one.
                return shadowOf(logs.getApplication()).getLatestPopupWindow();
            }
        }
        // Fails the test when no span holds exactly this text.
        throw new AssertionError(ip + " is not highlighted");
    }

    private static String items(PopupWindow popup)
    {
        // The popup's content is a container with one TextView per action; each title is followed
        // by a semicolon, so Copy and Block give "Copy;Block;".
        ViewGroup track = (ViewGroup) popup.getContentView();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < track.getChildCount(); i++)
        {
            titles.append(((TextView) track.getChildAt(i)).getText()).append(';');
        }
        return titles.toString();
    }

    private static void pick(PopupWindow popup, String title)
    {
        ViewGroup track = (ViewGroup) popup.getContentView();
        for (int i = 0; i < track.getChildCount(); i++)
        {
            if (((TextView) track.getChildAt(i)).getText().toString().equals(title))
            {
                // Clicks every child whose text matches; main-thread work then runs so the
                // action's dialog or clipboard change has happened by the time this returns.
                track.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean hasRule(String type, String netaddr, String netmask) throws JSONException
    {
        // Looks through StandIn's access rules for one that matches type, address and mask
        // exactly.
        JSONArray rules = panel().getJSONObject("access").getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++)
        {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getString("type").equals(type) && rule.getString("netaddr").equals(netaddr) && rule.getString("netmask").equals(netmask))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theLogsItemListsTheServersLogFiles()
    {
        LogsListActivity list = openLogList();

        ListView view = list.getListView();
        // StandIn lists two files, which appear in this order.
        assertEquals(2, view.getAdapter().getCount());
        assertEquals("panel_access", ((TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.logName)).getText().toString());
        assertEquals("panel", ((TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.logName)).getText().toString());
    }

    @Test
    public void pullingDownShowsOlderLinesAndPullingUpNewerOnes()
    {
        LogsListActivity list = openLogList();
        LogsActivity access = openLog(list, 0);
        assertEquals("panel_access", access.getActionBar().getSubtitle());
        // The first part holds only the newest lines; the asserts check that the log's earliest
        // line is not yet in it.
        String tail = text(access).getText().toString();
        assertTrue(tail.contains("[14/Nov/2023:10:38:23"));
        assertFalse(tail.contains("[14/Nov/2023:10:00:00"));

        pull(access, true);
        // The older part is put in front, so the text grows while the earlier text stays as its
        // end.
        TestSupport.waitFor("the older part", () -> text(access).length() > tail.length());
        String whole = text(access).getText().toString();
        assertTrue(whole.startsWith("203.0.113.7 - - [14/Nov/2023:10:00:00"));
        assertTrue(whole.endsWith(tail));
        pull(access, true);
        assertFalse("the log's start is shown: nothing more to pull down", server.logsReverseController.isInProgress());

        // The panel log gets a line for what the app asks the panel to do: pulling up shows it.
        LogsActivity panel = openLog(list, 1);
        String before = text(panel).getText().toString();
        // The wait reads StandIn's state, so the pull happens only after the new panel log line
        // exists.
        server.accessRestriction.addAccessRule(new AccessRule("192.0.2.99"), null);
        TestSupport.waitFor("the panel's log line", () -> StandIn.state().contains("panel access create"));
        pull(panel, false);
        TestSupport.waitFor("the newer part", () -> text(panel).length() > before.length());
        String after = text(panel).getText().toString();
        assertTrue(after.startsWith(before));
        assertTrue(after.substring(before.length()).contains("panel access create"));
    }

    @Test
    public void theLogViewCanBeAddedToAContainer()
    {
        LogsActivity logs = openLog(openLogList(), 0);
        // Adds a second log view to the activity's content container, then checks it sits there
        // and carries its own log text view.
        LogViewFragment added = new LogViewFragment();
        logs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, added).commitNow();
        assertEquals(logs.findViewById(android.R.id.content), added.getView().getParent());
        assertTrue(added.getView().findViewById(R.id.logText) != null);
    }

    @Test
    public void anAddressTappedInTheLogCanBeCopied()
    {
        LogsActivity logs = openLog(openLogList(), 0);
        ClipboardManager clipboard = (ClipboardManager) logs.getSystemService(Context.CLIPBOARD_SERVICE);

        PopupWindow popup = tapAddress(logs, "198.51.100.23");
        assertTrue(popup.isShowing());
        // An IPv4 address offers both Copy and Block.
        assertEquals("Copy;Block;", items(popup));
        pick(popup, "Copy");
        assertFalse(popup.isShowing());
        // The clipboard holds the address alone.
        assertEquals("198.51.100.23", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An IPv6 address can only be copied.
        popup = tapAddress(logs, "2001:db8::42");
        // The IPv6 address offers Copy only, so Block never reaches the deny rule code with such
        // an address.
        assertEquals("Copy;", items(popup));
        pick(popup, "Copy");
        assertEquals("2001:db8::42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void blockingAnAddressFromTheLogAddsADenyRule() throws JSONException
    {
        LogsActivity logs = openLog(openLogList(), 0);

        pick(tapAddress(logs, "198.51.100.23"), "Block");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("198.51.100.23", ((EditText) dialog.findViewById(R.id.address)).getText().toString());
        assertEquals("255.255.255.255", ((EditText) dialog.findViewById(R.id.mask)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // hasRule throws the checked JSONException, which the condition rethrows as an
        // AssertionError so that a parse failure fails the test.
        TestSupport.waitFor("the new rule", () -> {
            try
            {
                return hasRule("blacklist", "198.51.100.23", "255.255.255.255");
            }
            catch (JSONException e)
            {
                throw new AssertionError(e);
            }
        });
        // Adding the deny rule also leaves the panel in blacklist mode.
        assertEquals("blacklist", panel().getJSONObject("access").getString("mode"));
    }

    @Test
    public void blockingAMaskThatWouldShutOutTheUserIsRefused() throws JSONException
    {
        LogsActivity logs = openLog(openLogList(), 0);
        // Rule count before the attempt, compared afterwards to show nothing was added.
        int rules = panel().getJSONObject("access").getJSONArray("rules").length();

        pick(tapAddress(logs, "203.0.113.8"), "Block");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.mask)).setText("0.0.0.0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);

        assertEquals(logs.getString(R.string.DIALOG_UNABLE_TO_ADD_ACCESS_RULE) + "\n" + logs.getString(R.string.DIALOG_WOULD_BLOCK_IP), dialogMessage());
        assertEquals(logs.getString(R.string.DIALOG_LABEL_ATTENTION), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(rules, panel().getJSONObject("access").getJSONArray("rules").length());
        // The app's own deny rules do not hold the address either.
        assertTrue(server.accessRestriction.getAccessRules(AccessRule.AccessMode.DenyMode).stream().noneMatch(r -> r.getIpAddress().equals("203.0.113.8")));
    }

    @Test
    public void blockingInAllowModeFirstSwitchesToDenyMode() throws JSONException
    {
        LogsActivity logs = openLog(openLogList(), 0);
        // Loads the current rules first, then switches to allow mode and waits until the app
        // reports it.
        server.accessRestriction.listController.request();
        TestSupport.waitFor("the rules", () -> !server.accessRestriction.listController.isInProgress());
        server.accessRestriction.changeAccessMode(AccessRule.AccessMode.AllowMode);
        TestSupport.waitFor("allow mode", () -> server.accessRestriction.getAccessMode() == AccessRule.AccessMode.AllowMode);

        pick(tapAddress(logs, "198.51.100.23"), "Block");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // In allow mode, Block first asks to switch to deny mode, and confirming the question
        // makes the switch.
        assertEquals(logs.getString(R.string.DIALOG_CHANGE_MODE_TO_BLOCK), dialogMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("deny mode", () -> server.accessRestriction.getAccessMode() == AccessRule.AccessMode.DenyMode);

        assertEquals("blacklist", panel().getJSONObject("access").getString("mode"));
        // No dialog is left showing after the switch.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
