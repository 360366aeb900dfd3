/*
 * Tests the password change dialog for the admin account. changePassword shows
 * ChangePasswordDialogFragment for an account, fills the old, new and confirmation fields, and
 * presses OK. The test first waits for the server's secret-key authentication and selects the
 * client account, so the dialog runs for an account that is not on screen. A wrong old password
 * must produce an error dialog and leave the password unchanged. The right one must produce a
 * success toast and put the new password in the server state, the account object and the database.
 * Afterwards both account and server must refresh to NORMAL with the new password.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.server.ServerOptionsTest;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.NetworkConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The server admin changes the password from the account list's menu. */
@RunWith(RobolectricTestRunner.class)
public class ServerPasswordTest
{
    /**
     * Assigned in the test before changePassword runs, which shows its dialog through this
     * activity's fragment manager.
     */
    private MainActivity activity;

    /** The password dialog for the account, as its menu entry opens it, confirmed with the typed values. */
    private AlertDialog changePassword(Account account, String old, String password)
    {
        ChangePasswordDialogFragment.newInstance(account).show(activity.getFragmentManager(), null);
        // Idling lets the fragment transaction commit, so getLatestAlertDialog finds this dialog.
        // The idle after the click runs whatever the OK button posts.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void adminPasswordChangeIsRefusedWithAWrongOldOneAndKeptWithTheRightOne() throws Exception
    {
        ServerOptionsTest.standInAndDeviceId();
        Account client = TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account admin = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        Server server = admin.getServer();
        TestSupport.waitFor("the server's secret key", () -> server.card.getAuthType() == NetworkConnection.AuthType.X_SECRET_KEY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.accountSpinner)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(client, activity.getSelectedAccount());

        // The refusal is detected as a new latest dialog, different from the one returned here,
        // rather than by its text, because the reply arrives later.
        AlertDialog typed = changePassword(admin, "wrong", "New-Pass-2");
        TestSupport.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != typed);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.startsWith(activity.getString(R.string.DIALOG_ERROR_CHANGED_PASSWORD)));
        assertTrue(shown, shown.contains(activity.getString(R.string.DIALOG_ERROR_INCORRECT_PASSWORD)));
        // After a refusal the account object still holds the original admin password.
        assertEquals(TestSupport.ADMIN_PASSWORD, admin.password);

        changePassword(admin, TestSupport.ADMIN_PASSWORD, "New-Pass-2");
        TestSupport.waitFor("the success toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.DIALOG_SUCCESS_CHANGED_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertTrue(ServerOptionsTest.state("users"), ServerOptionsTest.state("users").contains("\"password\":\"New-Pass-2\""));

        assertEquals("New-Pass-2", admin.password);
        // Every stored account is checked, so only the admin's row may hold the new password while
        // the client keeps its own.
        for (Account stored : Database.getInstance().getAccountList())
            assertEquals(stored.login.equals(TestSupport.ADMIN) ? "New-Pass-2" : TestSupport.CLIENT_PASSWORD, stored.password);
        // Resetting the status to UNKNOWN first lets the wait below tell when fresh results,
        // obtained with the new password, have come back for both account and server.
        admin.setStatus(HasStatus.Status.UNKNOWN);
        admin.updateAccount();
        server.update();
        TestSupport.waitFor("the account and server with the new password",
                () -> admin.getStatus() != HasStatus.Status.UNKNOWN && server.card.getStatus() != HasStatus.Status.UNKNOWN);
        assertEquals(HasStatus.Status.NORMAL, admin.getStatus());
        assertEquals(HasStatus.Status.NORMAL, server.card.getStatus());
    }
}
