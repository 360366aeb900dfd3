package com.elrotec.plesk.mobile.gui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elrotec.plesk.mobile.Jobs;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.AboutActivity;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.WebActivity;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** J11.1-J11.3 and J11.7: the Options tab of an admin account against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerOptionsTest
{
    private Server server;
    private MainActivity activity;
    private ServerOptionsFragment options;

    /** The main screen opened for the server (as a notification opens it), on the given tab. */
    public static MainActivity openTab(Server server, int tab)
    {
        Intent intent = new Intent(App.getInstance(), MainActivity.class).putExtra("serverId", server.card.getID());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Jobs.waitFor("the account's pages", () -> pager.getVisibility() == View.VISIBLE && pager.getAdapter().getCount() == 5);
        pager.setCurrentItem(tab);
        Jobs.waitFor("tab " + tab, () -> fragment(activity, Fragment.class) != null);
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
        return com.google.gson.JsonParser.parseString(StandIn.state()).getAsJsonObject().get(key).toString();
    }

    /** The stand-in, and the app started again as on a device, which has a device id (Robolectric's has none). */
    public static void standInAndDeviceId()
    {
        Jobs.standIn();
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "sample0001");
        App.getInstance().getSharedPreferences("uid", 0).edit().clear().commit();
        App.getInstance().onCreate();
    }

    @Before
    public void openOptions()
    {
        standInAndDeviceId();
        server = Jobs.addAccount(Jobs.ADMIN, Jobs.ADMIN_PASSWORD).getServer();
        Jobs.waitFor("server data", () -> server.card.getStatus() == HasStatus.Status.NORMAL && server.getStat() != null);
        activity = openTab(server, 4);
        options = fragment(activity, ServerOptionsFragment.class);
    }

    /** The row with that label, clicked as the user taps it; returns its view. */
    private View clickRow(int labelId)
    {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            if (activity.getString(labelId).equals(((TextView) row.findViewById(R.id.options_item_text)).getText().toString()))
            {
                list.performItemClick(row, i, i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return row;
            }
        }
        throw new AssertionError("no row " + activity.getString(labelId));
    }

    private static String message(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Confirms the latest dialog and waits for the next one (the result). */
    private static AlertDialog confirmAndWaitForDialog()
    {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void retrieveKeyShowsTheLicensingServersRefusal()
    {
        clickRow(R.string.LABEL_RETRIEVE_KEY);
        assertEquals(activity.getString(R.string.DIALOG_ASK_RETRIEVE), message(ShadowAlertDialog.getLatestAlertDialog()));
        String shown = message(confirmAndWaitForDialog());

        assertTrue(shown, shown.startsWith(activity.getString(R.string.DIALOG_ERROR_RETRIEVE)));
        assertTrue(shown, shown.contains("refused"));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(HasStatus.Status.NORMAL, server.card.getStatus());
        assertTrue(state("license"), state("license").contains("\"retrieve_requests\":1"));
    }

    @Test
    public void rollbackKeyPutsThePreviousKeyBack()
    {
        clickRow(R.string.LABEL_ROLLBACK_KEY);
        assertEquals(activity.getString(R.string.DIALOG_ASK_ROLLBACK), message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the success toast", () -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.DIALOG_SUCCESS_ROLLBACK), ShadowToast.getTextOfLatestToast());
        assertTrue(state("license"), state("license").contains("\"id\":\"KEY.01234567.0001\""));
    }

    @Test
    public void rebootAsksForThePasswordAndRefusesAWrongOne()
    {
        clickRow(R.string.LABEL_RESTART_SERVER);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.DIALOG_ERROR_BLANK_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        EditText password = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.serverPasswordEdit);
        password.setText("wrong");
        String shown = message(confirmAndWaitForDialog());
        assertTrue(shown, shown.startsWith(activity.getString(R.string.DIALOG_ERROR_RESTART)));
        assertTrue(shown, shown.contains(activity.getString(R.string.DIALOG_ERROR_INCORRECT_PASSWORD)));
        assertTrue(state("server"), state("server").contains("\"reboots\":0"));

        clickRow(R.string.LABEL_RESTART_SERVER);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.serverPasswordEdit)).setText(Jobs.ADMIN_PASSWORD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the restarting toast", () -> activity.getString(R.string.LABEL_SERVER_RESTARTING).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(state("server"), state("server").contains("\"reboots\":1"));
    }

    @Test
    public void openSiteOpensThePanelInTheWebScreen()
    {
        clickRow(R.string.LABEL_OPEN_SITE);
        Intent web = shadowOf(activity).getNextStartedActivity();

        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://127.0.0.1:8443/", web.getStringExtra("siteURL"));
        assertEquals(activity.getSelectedAccount().id, web.getLongExtra("accountId", -1));
        clickRow(R.string.LABEL_ABOUT);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openSiteIsOfferedOnlyForStandardMode()
    {
        String openSite = activity.getString(R.string.LABEL_OPEN_SITE);
        assertEquals(8, options.getListAdapter().getCount());
        StandIn.set("server.mode", "\"power_user\"");
        server.infoController.request();
        Jobs.waitFor("the new info", () -> options.getListAdapter().getCount() == 7);
        for (int i = 0; i < 7; i++)
        {
            View row = options.getListAdapter().getView(i, null, options.getListView());
            assertFalse(openSite.equals(((TextView) row.findViewById(R.id.options_item_text)).getText().toString()));
        }
    }

    @Test
    public void keyActionsStayUsableWhenTheLicenceHasExpired()
    {
        StandIn.set("license.expired", "true");
        server.update();
        Jobs.waitFor("the licence error", () -> server.card.getStatus() == HasStatus.Status.ERROR);
        assertEquals(MyError.LICENSE_EXPIRED_ERROR, server.card.getStatusError().getType());

        clickRow(R.string.LABEL_RESTART_SERVER);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof RebootServerDialog));
        clickRow(R.string.LABEL_ROLLBACK_KEY);
        assertEquals(ServerCard.SUPPORTED_PROTOCOL_VERSION_MIN, server.card.getProtocolVersion());
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the success toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.DIALOG_SUCCESS_ROLLBACK), ShadowToast.getTextOfLatestToast());
        assertTrue(state("license"), state("license").contains("\"id\":\"KEY.01234567.0001\""));
    }
}
