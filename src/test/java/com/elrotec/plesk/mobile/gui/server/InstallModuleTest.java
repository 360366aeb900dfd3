/*
 * Robolectric tests that install or update the server module through the overview's error button,
 * with the server's replies set through StandIn keys. Each test first waits until the server card
 * reports the module error. It then taps the button through tapInstall and waits for the card to
 * return to NORMAL, showing the new module version and a success toast. The update test also ages
 * the stored feed start time so that a refresh fetches the newer release. It then goes through the
 * credentials dialog twice, the first time with a wrong password.
 */
package com.elrotec.plesk.mobile.gui.server;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Installing or updating the server module from the overview's error button. */
@RunWith(RobolectricTestRunner.class)
public class InstallModuleTest
{
    /** Taps the overview's error button, which shows the server's module error. */
    private static void tapInstall(MainActivity activity, Server server)
    {
        // fragment returns only a resumed ServerOverviewFragment, so the overview tab must already
        // be showing; the assertion checks that the shown error text equals the card's error
        // before the button is tapped.
        View overview = ServerOptionsTest.fragment(activity, ServerOverviewFragment.class).getView();
        assertEquals(server.card.getErrorDescription(), ((TextView) overview.findViewById(R.id.textError)).getText().toString());
        overview.findViewById(R.id.buttonError).performClick();
    }

    private static String feedRelease()
    {
        // Reads the release the app last stored from the module feed; an empty string means none
        // has been stored yet.
        return App.getInstance().getSharedPreferences("feed", Context.MODE_PRIVATE).getString("release_ext", "");
    }

    @Test
    public void notInstalledModuleIsInstalledWithTheStoredPassword() throws Exception
    {
        ServerOptionsTest.standInAndDeviceId();
        // Makes StandIn report the module as not installed, so the connected server ends up with
        // the NO_MC_ERROR status that the error button acts on.
        StandIn.set("module.installed", "false");
        Server server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        // Waits for both the error type and hasExtensionExist before the tap.
        TestSupport.waitFor("the module error", () -> server.card.getStatusError().getType() == MyError.NO_MC_ERROR && server.hasExtensionExist());
        // Tab 1 is the overview; no credentials dialog is opened here, as the install goes ahead
        // with the password stored with the account.
        tapInstall(ServerOptionsTest.openTab(server, 1), server);
        // Checked straight after the tap and before any waiting: the app is blocked while the
        // install runs, and it is released again by the end, as checked below.
        assertTrue(App.getInstance().isApplicationBlockedForInstalling());
        TestSupport.waitFor("the module", () -> server.card.getStatus() == HasStatus.Status.NORMAL && server.getStat() != null);

        assertFalse(App.getInstance().isApplicationBlockedForInstalling());
        assertEquals(App.getInstance().getString(R.string.MSG_SUCCESS_INSTALL_MODULE), ShadowToast.getTextOfLatestToast());
        assertEquals("1.2.30", server.getMCInfo().getVersion());
    }

    @Test
    public void weeklyFeedRefreshOffersTheUpdateWhichAsksForCredentials() throws Exception
    {
        ServerOptionsTest.standInAndDeviceId();
        // Sets the version StandIn reports for the server; the wait below expects the connection
        // to settle on X_SECRET_KEY auth.
        StandIn.set("server.plesk_version", "\"12.0.18\"");
        // A client account is added first, so the admin server is not the only account held.
        TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Server server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        TestSupport.waitFor("the secret key", () -> server.card.getAuthType() == NetworkConnection.AuthType.X_SECRET_KEY && server.getStat() != null);
        MainActivity activity = ServerOptionsTest.openTab(server, 1);
        // From here StandIn's feed lists release 31, but the first refresh still stores 30: the
        // stored feed is kept while its timeStart is recent.
        StandIn.set("feed", "[{\"file_name\":\"plesk-mobile-1.2-31.zip\",\"version\":\"1.2\",\"release\":\"31\"}]");
        server.update();
        TestSupport.waitFor("the refresh", () -> server.card.getStatus() == HasStatus.Status.NORMAL);
        assertEquals("30", feedRelease());

        SharedPreferences feed = App.getInstance().getSharedPreferences("feed", Context.MODE_PRIVATE);
        // Moves timeStart eight days back (8 × 24 × 3600 × 1000 = 691,200,000 ms), so the next
        // update treats the feed as more than a week old and fetches it again.
        feed.edit().putLong("timeStart", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        server.update();
        // Waits for release 31 to be stored and for the card to be blocked, with neither the info
        // request nor the update request still running.
        TestSupport.waitFor("the new feed, and the current server held for the update", () -> "31".equals(feedRelease())
                && server.card.isBlocked() && !server.mcinfoController.isInProgress() && !server.onUpdateController.isInProgress());
        // The refresh also resets timeStart to about now; the one-minute margin allows for the
        // time the test itself takes.
        assertTrue(feed.getLong("timeStart", 0) > System.currentTimeMillis() - 60000);
        // One more update is needed before the card shows UPDATE_MC.
        server.update();
        TestSupport.waitFor("the update offer", () -> server.card.getStatusError().getType() == MyError.UPDATE_MC && !server.mcinfoController.isInProgress());

        // Clears the static dialog reference, so the wait below can tell when a second dialog has
        // been set.
        MainActivity.installModuleDialog = null;
        tapInstall(activity, server);
        AlertDialog dialog = credentialsDialog();
        // The first dialog has no failure description; one appears only after a failed attempt.
        assertEquals(View.GONE, dialog.findViewById(R.id.textDescription).getVisibility());
        // Tapping OK with the password field empty only shows a toast and sends nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.DIALOG_ERROR_BLANK_PASSWORD), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.serverPasswordEdit)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A wrong password makes the update fail and a fresh dialog open, so the wait needs both a
        // new latest dialog and a non-null installModuleDialog.
        TestSupport.waitFor("the second dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog && MainActivity.installModuleDialog != null);
        AlertDialog again = credentialsDialog();
        TextView description = again.findViewById(R.id.textDescription);
        assertTrue(description.getText().toString().startsWith(activity.getString(R.string.LABEL_MODULE_INSTALLATION_FAILED)));
        ((EditText) again.findViewById(R.id.serverPasswordEdit)).setText(TestSupport.ADMIN_PASSWORD);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the updated module", () -> server.card.getStatus() == HasStatus.Status.NORMAL && !server.card.isBlocked());

        assertEquals("1.2.31", server.getMCInfo().getVersion());
        assertEquals(App.getInstance().getString(R.string.MSG_SUCCESS_INSTALL_MODULE), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog credentialsDialog()
    {
        // Runs pending main-thread work so the dialog has been shown before it is fetched; the
        // checks confirm the login is prefilled with the admin name and the credentials section is
        // visible.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestSupport.ADMIN, ((EditText) dialog.findViewById(R.id.serverLoginEdit)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.credentials).getVisibility());
        return dialog;
    }
}
