/*
 * Robolectric tests for the Options tab of an admin account. They cover retrieving and rolling
 * back the licence key, rebooting with password checks and across an activity recreation, opening
 * the panel in the web screen, and which actions still work once the licence has expired. Before
 * each test the account is added, the server's data is awaited, and the main screen is opened on
 * tab 4, whose resumed ServerOptionsFragment is kept. Rows are found by their label and clicked,
 * dialogs are answered through Robolectric's latest-dialog shadows, and results are checked
 * against dialogs, toasts and StandIn's JSON state.
 */
package com.elrotec.plesk.mobile.gui.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.AboutActivity;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.WebActivity;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The Options tab of an admin account against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerOptionsTest
{
    private Server server;
    private MainActivity activity;
    private ServerOptionsFragment options;

    /** The main screen opened for the server (as a notification opens it), on the given tab. */
    public static MainActivity openTab(Server server, int tab)
    {
        // The serverId extra makes the screen open on this server's account.
        Intent intent = new Intent(App.getInstance(), MainActivity.class).putExtra("serverId", server.card.getID());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Waits until the pager is visible with all five pages, so setCurrentItem has a page to
        // move to.
        TestSupport.waitFor("the account's pages", () -> pager.getVisibility() == View.VISIBLE && pager.getAdapter().getCount() == 5);
        pager.setCurrentItem(tab);
        // Any resumed fragment ends the wait; callers then pick the one they need with fragment.
        TestSupport.waitFor("tab " + tab, () -> fragment(activity, Fragment.class) != null);
        return activity;
    }

    /** The resumed fragment of that class on the main screen, or null. */
    public static <T extends Fragment> T fragment(MainActivity activity, Class<T> type)
    {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        return null;
    }

    public static String state(String key)
    {
        // Returns the JSON text of that top-level key in StandIn's state, so callers can search it
        // for a field such as reboots.
        return JsonParser.parseString(StandIn.state()).getAsJsonObject().get(key).toString();
    }

    /**
     * The stand-in, and the app started again as on a device, which has a device id (Robolectric's has none), in a new
     * process (the network set-up runs again: Robolectric resets the default HTTPS host check for each test).
     */
    public static void standInAndDeviceId() throws Exception
    {
        TestSupport.standIn();
    }

    @Before
    public void openOptions() throws Exception
    {
        standInAndDeviceId();
        server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        // Waits for NORMAL status with stats present before opening the screen.
        TestSupport.waitFor("server data", () -> server.card.getStatus() == HasStatus.Status.NORMAL && server.getStat() != null);
        // Tab 4 is the Options tab.
        activity = openTab(server, 4);
        options = fragment(activity, ServerOptionsFragment.class);
    }

    /** The row with that label, clicked as the user taps it. */
    private void clickRow(int labelId)
    {
        // Runs pending main-thread work first so the list is current, and again after the click so
        // any dialog the click opens is already shown.
        ShadowLooper.idleMainLooper();
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            if (activity.getString(labelId).equals(((TextView) row.findViewById(R.id.options_item_text)).getText().toString()))
            {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row carries that label.
        throw new AssertionError("no row " + activity.getString(labelId));
    }

    /** Taps OK (or Yes) on the latest dialog and returns that dialog. */
    private static AlertDialog ok()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the tapped dialog so callers can read its message or wait for a different latest
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The message of the next dialog after the given one. */
    private static String nextMessage(AlertDialog before)
    {
        // Compares by identity: the wait ends only once another dialog has become the latest.
        TestSupport.waitFor("the result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void waitForToast(int textId)
    {
        TestSupport.waitFor("the toast", () -> activity.getString(textId).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void retrieveKeyShowsTheLicensingServersRefusal()
    {
        clickRow(R.string.LABEL_RETRIEVE_KEY);
        assertEquals(activity.getString(R.string.DIALOG_ASK_RETRIEVE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String shown = nextMessage(ok());

        // The error dialog starts with the app's retrieve error and includes the refusal text; no
        // toast is shown and the card stays NORMAL.
        assertTrue(shown, shown.startsWith(activity.getString(R.string.DIALOG_ERROR_RETRIEVE)) && shown.contains("refused"));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(HasStatus.Status.NORMAL, server.card.getStatus());
        // StandIn counted exactly one retrieve request.
        assertTrue(state("license"), state("license").contains("\"retrieve_requests\":1"));
    }

    @Test
    public void rollbackKeyPutsThePreviousKeyBack()
    {
        clickRow(R.string.LABEL_ROLLBACK_KEY);
        assertEquals(activity.getString(R.string.DIALOG_ASK_ROLLBACK), shadowOf(ok()).getMessage().toString());
        waitForToast(R.string.DIALOG_SUCCESS_ROLLBACK);
        // The licence in StandIn's state now carries the previous key id.
        assertTrue(state("license"), state("license").contains("\"id\":\"KEY.01234567.0001\""));
    }

    @Test
    public void rebootAsksForThePasswordAndRefusesAWrongOne()
    {
        clickRow(R.string.LABEL_RESTART_SERVER);
        // OK with an empty password leaves the dialog showing and only shows a toast.
        assertTrue(ok().isShowing());
        assertEquals(activity.getString(R.string.DIALOG_ERROR_BLANK_PASSWORD), ShadowToast.getTextOfLatestToast());
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.serverPasswordEdit)).setText("wrong");
        String shown = nextMessage(ok());
        assertTrue(shown, shown.startsWith(activity.getString(R.string.DIALOG_ERROR_RESTART)));
        assertTrue(shown, shown.contains(activity.getString(R.string.DIALOG_ERROR_INCORRECT_PASSWORD)));
        // With the wrong password StandIn counts no reboot.
        assertTrue(state("server"), state("server").contains("\"reboots\":0"));

        clickRow(R.string.LABEL_RESTART_SERVER);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.serverPasswordEdit)).setText(TestSupport.ADMIN_PASSWORD);
        ok();
        waitForToast(R.string.LABEL_SERVER_RESTARTING);
        assertTrue(state("server"), state("server").contains("\"reboots\":1"));

        // the screen rotated while the dialog is open
        clickRow(R.string.LABEL_RESTART_SERVER);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Recreating the activity brings the reboot dialog back as a new instance, titled with the
        // server's name, and the reboot still goes through from it.
        activity.recreate();
        TestSupport.waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(server.card.getName(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.serverPasswordEdit)).setText(TestSupport.ADMIN_PASSWORD);
        ok();
        TestSupport.waitFor("the second reboot", () -> state("server").contains("\"reboots\":2"));
    }

    @Test
    public void openSiteOpensThePanelInTheWebScreenOnlyInStandardMode()
    {
        clickRow(R.string.LABEL_OPEN_SITE);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The web screen gets the server's address and the selected account's id.
        assertEquals("https://127.0.0.1:8443/", web.getStringExtra("siteURL"));
        assertEquals(activity.getSelectedAccount().id, web.getLongExtra("accountId", -1));
        clickRow(R.string.LABEL_ABOUT);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // In another server mode the Options list loses a row, leaving seven.
        StandIn.set("server.mode", "\"power_user\"");
        server.infoController.request();
        TestSupport.waitFor("the row gone in another mode", () -> options.getListAdapter().getCount() == 7);
    }

    @Test
    public void keyActionsStayUsableWhenTheLicenceHasExpired()
    {
        // With the licence expired, the stats request leaves the card in ERROR with
        // LICENSE_EXPIRED_ERROR.
        StandIn.set("license.expired", "true");
        server.statController.request();
        TestSupport.waitFor("the licence error", () -> server.card.getStatus() == HasStatus.Status.ERROR);
        assertEquals(MyError.LICENSE_EXPIRED_ERROR, server.card.getStatusError().getType());

        clickRow(R.string.LABEL_RESTART_SERVER);
        // The restart row opens no RebootServerDialog while the licence has expired, yet the
        // rollback below still works.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof RebootServerDialog));
        clickRow(R.string.LABEL_ROLLBACK_KEY);
        // The card's protocol version is the minimum supported one when rollback is asked.
        assertEquals(ServerCard.SUPPORTED_PROTOCOL_VERSION_MIN, server.card.getProtocolVersion());
        ok();
        waitForToast(R.string.DIALOG_SUCCESS_ROLLBACK);
        assertTrue(state("license"), state("license").contains("\"id\":\"KEY.01234567.0001\""));
    }
}
