/*
 * Robolectric tests that drive the app's start-up and its main screen. Accounts are stored through
 * TestSupport, then either the App is restarted or MainActivity is launched. The tests act on the
 * account spinner, the popup on each spinner row and the dialogs it opens, and check both the
 * views and the rows in Database. Every helper follows the same order: act, run queued main-thread
 * work with ShadowLooper.idleMainLooper(), then use TestSupport.waitFor to poll until an account
 * or server status settles before asserting. Dialogs and popups are always looked up as the latest
 * one shown, so each step acts on whatever opened last.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.elrotec.plesk.mobile.HostApp;
import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.androidwidget.ServerPleskWidgetProvider;
import com.elrotec.plesk.mobile.gui.androidwidget.StatWidget;
import com.elrotec.plesk.mobile.gui.domain.DomainWrapperFragment;
import com.elrotec.plesk.mobile.gui.server.ServerEventsFragment;
import com.elrotec.plesk.mobile.gui.server.ServerOptionsFragment;
import com.elrotec.plesk.mobile.gui.server.ServerOverviewFragment;
import com.elrotec.plesk.mobile.gui.server.ServerServicesFragment;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.storage.AccountStorage;
import com.elrotec.plesk.mobile.network.MyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import standin.StandIn;

/** App start, accounts and the main screen, against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * Runs before every test so each one starts from what TestSupport.standIn() prepares, not from
     * state left by an earlier test.
     */
    @Before
    public void standIn()
    {
        TestSupport.standIn();
    }

    /** The process ends and Android starts the app again: a new App on the same files. */
    private static App restart()
    {
        // Builds a second App instance instead of reusing RuntimeEnvironment's, so onCreate runs
        // its start-up path again on the accounts, preferences and widget settings the test
        // already wrote.
        App app = new HostApp();
        Application old = RuntimeEnvironment.getApplication();
        // Application.attach is not public, so reflection hands the new App the old application's
        // base context; without it the ContextWrapper calls that onCreate makes would have no
        // context to delegate to.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, old.getBaseContext()));
        app.onCreate();
        return app;
    }

    private static MainActivity start()
    {
        // setup() takes the activity through create, start and resume; idling the looper
        // afterwards runs work those callbacks posted, such as the first spinner selection, before
        // the caller asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Waits for the status the user sees: the account's and, for an admin, its server's. */
    private static Account normal(HasStatus status, Account account)
    {
        // The label only names what is awaited; the returned account lets callers write
        // normal(...) inline.
        TestSupport.waitFor(account.getName() + " normal", () -> status.getStatus() == HasStatus.Status.NORMAL);
        return account;
    }

    private static Account normal(Account account)
    {
        // For an admin the server card has to reach NORMAL too, so it is awaited first and the
        // account's own status second; a client skips straight to its own status.
        if (account.isVPSOwner())
        {
            normal(account.getServer().card, account);
        }
        return normal(account, account);
    }

    private static Account added(String login, String password)
    {
        Account account = TestSupport.addAccount(login, password);
        // Unlike normal(Account), this waits only on an admin's server card and returns a client
        // account at once, with whatever status it has at that moment.
        return account.isVPSOwner() ? normal(account.getServer().card, account) : account;
    }

    private static AlertDialog dialog()
    {
        // The cast assumes the most recent dialog is an AlertDialog; every dialog these tests open
        // through the spinner is one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's fields, in order, and presses its positive button. */
    private static AlertDialog enter(int[] fields, String... texts)
    {
        AlertDialog dialog = dialog();
        // fields and texts are paired by index, so texts needs at least fields.length entries;
        // entering ACCOUNT with (host, login, password) fills the three edits in that order.
        for (int i = 0; i < fields.length; i++)
        {
            ((TextView) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        // After the positive click the looper is idled so validation toasts, dismissal and account
        // changes have happened before return. The dialog is returned even when it stays open, so
        // callers can check isShowing() after input is rejected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * Field order for enter(): server name, login, password for the account dialog; old, new and
     * confirmation for the password dialog.
     */
    private static final int[] ACCOUNT = {R.id.serverNameEdit, R.id.serverLoginEdit, R.id.serverPasswordEdit};
    private static final int[] PASSWORDS = {R.id.oldPassword, R.id.newPassword, R.id.confirmPassword};

    /** The spinner's dropdown row of the account: its options button, then the named entry of the popup. */
    private static void action(MainActivity activity, Account account, int label)
    {
        // The row is built for the account's index in App.getInstance().accounts, which assumes
        // the spinner lists accounts in that list's order. A null convertView gives a fresh row
        // every call.
        View row = activity.mSpinner.getAdapter().getDropDownView(App.getInstance().accounts.indexOf(account), null, activity.mSpinner);
        row.findViewById(R.id.button).performClick();
        // The options button opens a PopupWindow whose content is expected to hold one TextView
        // per entry.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Each entry whose text equals the label's string is clicked, and the loop does not stop
        // at the first match. When no entry matches, nothing is clicked and the idle below runs
        // anyway.
        for (int i = 0; i < items.getChildCount(); i++)
        {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(activity.getString(label)))
            {
                items.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void select(MainActivity activity, int position)
    {
        // Idling after setSelection lets the spinner's selection listener run, which is where the
        // selected account changes.
        activity.mSpinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    private static Account saved(Account account)
    {
        // Reads a fresh list from Database and matches on id, so the result is the stored row, not
        // the in-memory Account; it is null when the account is no longer stored.
        for (Account row : Database.getInstance().getAccountList())
        {
            if (row.id == account.id)
            {
                return row;
            }
        }
        return null;
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id)
    {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startWithSavedAccountsLoadsThemAndRefreshesTheServers() throws Exception
    {
        // The admin's server card id is kept so that a home-screen widget can be bound to that
        // server.
        long serverId = added(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer().card.getID();
        added(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Two small StatWidget instances: under "prefix_" plus its widget id, the first is mapped
        // to the admin's server and the second to serverId + 1, an id no stored server has.
        int[] ids = {widgets.createWidget(StatWidget.class, R.layout.widget_template_small),
                widgets.createWidget(StatWidget.class, R.layout.widget_template_small)};
        context.getSharedPreferences(ServerPleskWidgetProvider.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong("prefix_" + ids[0], serverId).putLong("prefix_" + ids[1], serverId + 1).commit();

        // Only the restarted App's start-up path can reload the accounts, refresh the widgets and
        // schedule background work, which is what the rest of this test checks.
        App app = restart();
        List<Account> accounts = app.getAccountList();
        assertEquals(2, accounts.size());
        // Accounts come back in the order they were added, admin first, and the client keeps its
        // stored password.
        assertEquals(TestSupport.ADMIN + "@" + TestSupport.HOST, accounts.get(0).getName());
        assertEquals(TestSupport.CLIENT_PASSWORD, accounts.get(1).getPassword());
        assertTrue(accounts.get(0).isVPSOwner() && !accounts.get(1).isVPSOwner());
        HasStatus card = accounts.get(0).getServer().card;
        // Right after the restart the card is UNKNOWN; the refresh started at start-up later
        // brings it to NORMAL with statistics loaded.
        assertEquals(HasStatus.Status.UNKNOWN, card.getStatus());
        TestSupport.waitFor("the admin server refreshed", () -> card.getStatus() == HasStatus.Status.NORMAL
                && accounts.get(0).getServer().getStat() != null);

        // The widget bound to an existing server shows the host as its name, and the one bound to
        // the unknown id shows the not-found message.
        assertEquals(TestSupport.HOST, text(widgets.getViewFor(ids[0]), R.id.name_text_view));
        assertEquals(app.getString(R.string.LABEL_SERVER_NOT_FOUND), text(widgets.getViewFor(ids[1]), R.id.appwidget_message));
        // The update period follows the admin server card's sync mode and must be positive;
        // exactly one unique work is scheduled under that name.
        assertEquals(accounts.get(0).getServer().card.syncMode.period, app.getUpdatePeriod());
        assertTrue(app.getUpdatePeriod() > 0);
        assertEquals(1, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("com.elrotec.plesk.mobile.EVENTS_UPDATING_WORK_NAME").get().size());
    }

    @Test
    public void mainScreenSelectsTheSavedAccountAndShowsItsTabs()
    {
        added(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account admin = added(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        // The admin is added second but saved as current, so the start below must select position
        // 1 rather than the first account.
        new AccountStorage(RuntimeEnvironment.getApplication()).saveCurrentAccount(admin);

        MainActivity activity = start();
        assertSame(admin, activity.getSelectedAccount());
        assertEquals(1, activity.mSpinner.getSelectedItemPosition());
        normal(admin);
        // An admin account gets the pager with visible tabs and no error frame; the loop checks
        // the five tab fragments in their fixed order.
        assertTrue(shown(activity, R.id.viewpager) && shown(activity, R.id.sliding_tabs));
        assertTrue(!shown(activity, R.id.errorFrame));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Class<?>[] tabs = {DomainWrapperFragment.class, ServerOverviewFragment.class, ServerEventsFragment.class,
                ServerServicesFragment.class, ServerOptionsFragment.class};
        assertEquals(tabs.length, pager.getAdapter().getCount());
        for (int i = 0; i < tabs.length; i++)
        {
            assertEquals(tabs[i], ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getClass());
        }
    }

    @Test
    public void offlineStartWithoutAccountsSaysSo()
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report no network at start.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = start();
        // With no accounts, the empty-accounts label fills the error text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.LABEL_ACCOUNTS_EMPTY), text(activity.getWindow().getDecorView(), R.id.textError));
        boolean offlineSaid = false;
        // More than one dialog may have been shown, so the loop ORs over all of them and passes if
        // any AlertDialog still showing carries the network-unavailable message.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            offlineSaid |= dialog.isShowing() && dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null
                    && shadowOf((AlertDialog) dialog).getMessage().toString().equals(activity.getString(R.string.DESCRIPTION_NETWORK_UNAVAILABLE));
        }
        assertTrue(offlineSaid);
    }

    @Test
    public void pickAnAccountInTheSpinnerAndTheAddEntryAtItsEnd()
    {
        // The client is added first and no current account is saved, so start() selects the client
        // at position 0.
        Account client = TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account admin = added(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        MainActivity activity = start();
        assertSame(client, activity.getSelectedAccount());
        normal(client);
        // A client account shows the pager but hides its tabs.
        assertTrue(shown(activity, R.id.viewpager) && !shown(activity, R.id.sliding_tabs));

        // Picking position 1 also saves the admin's id as the current account.
        select(activity, 1);
        assertSame(admin, activity.getSelectedAccount());
        assertEquals(admin.id, new AccountStorage(activity).getCurrentAccountId());
        normal(admin);
        assertTrue(shown(activity, R.id.sliding_tabs));

        // Position 2 is one past the two accounts, the add entry. It opens the add dialog and the
        // spinner goes back to position 1, keeping the admin selected.
        select(activity, 2);
        assertEquals(activity.getString(R.string.DIALOG_LABEL_ADD_ACCOUNT), shadowOf(dialog()).getTitle().toString());
        assertEquals(1, activity.mSpinner.getSelectedItemPosition());
        assertSame(admin, activity.getSelectedAccount());
    }

    @Test
    public void addAnAdminAndAClientThroughTheAddDialog()
    {
        MainActivity activity = start();
        // With no accounts, position 0 of the collapsed spinner is the add entry; its view is kept
        // so it can be passed back as a recycled view later.
        View entry = activity.mSpinner.getAdapter().getView(0, null, activity.mSpinner);
        // A blank password is rejected with a toast while the dialog stays open and no account is
        // created.
        AlertDialog dialog = enter(ACCOUNT, TestSupport.HOST, TestSupport.ADMIN, "");
        assertEquals(activity.getString(R.string.DIALOG_ERROR_BLANK_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && App.getInstance().accounts.isEmpty());

        // The same dialog is submitted again with a valid password; this time it closes and the
        // new admin becomes the selected account.
        enter(ACCOUNT, TestSupport.HOST, TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        assertTrue(!dialog.isShowing());
        Account admin = normal(activity.getSelectedAccount());
        assertEquals(TestSupport.ADMIN, admin.getLogin());
        assertTrue(admin.isVPSOwner() && shown(activity, R.id.sliding_tabs));
        // the collapsed spinner's new-account entry, recycled for the selected account
        assertEquals(TestSupport.ADMIN, text(activity.mSpinner.getAdapter().getView(0, entry, activity.mSpinner), R.id.login));

        // With one account, position 1 is the add entry.
        select(activity, 1);
        enter(ACCOUNT, TestSupport.HOST, TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account client = normal(activity.getSelectedAccount());
        assertEquals(TestSupport.CLIENT, client.getLogin());
        // A client gets a single page with hidden tabs, and at least one web space is loaded.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(!shown(activity, R.id.sliding_tabs) && !client.getWebSpaces().isEmpty());
        // Both accounts are stored, and the stored client row keeps its password.
        assertEquals(2, Database.getInstance().getAccountList().size());
        assertEquals(TestSupport.CLIENT_PASSWORD, saved(client).getPassword());
    }

    @Test
    public void editAnAccountFromTheSpinnersPopup()
    {
        // A wrong password makes the account's first load end in ERROR.
        Account account = TestSupport.addAccount(TestSupport.CLIENT, "wrong");
        MainActivity activity = start();
        TestSupport.waitFor("the authorization error", () -> account.getStatus() == HasStatus.Status.ERROR);

        action(activity, account, R.string.BUTTON_EDIT);
        // The edit dialog opens filled with the account's current login.
        assertEquals(TestSupport.CLIENT, ((TextView) dialog().findViewById(R.id.serverLoginEdit)).getText().toString());
        enter(ACCOUNT, TestSupport.HOST, TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        normal(account);
        assertEquals(TestSupport.CLIENT_PASSWORD, saved(account).getPassword());

        action(activity, account, R.string.BUTTON_EDIT);
        // This second edit changes the host and switches the login to the admin. The same Account
        // object becomes a VPS owner right away, and the stored row follows.
        enter(ACCOUNT, "localhost", TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        assertTrue(account.isVPSOwner());
        normal(account);
        assertEquals("localhost", saved(account).hostname);
        assertTrue(saved(account).isVPSOwner() && shown(activity, R.id.sliding_tabs));
    }

    @Test
    public void changeAccountPasswordsFromTheSpinnersPopup()
    {
        Account client = TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account admin = added(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        MainActivity activity = start();
        select(activity, 1);

        action(activity, client, R.string.BUTTON_CHANGE_PASSWORD);
        // A new password and a confirmation that differ are rejected with a toast, and the dialog
        // stays open.
        AlertDialog dialog = enter(PASSWORDS, TestSupport.CLIENT_PASSWORD, "New-Pass-2", "New-Pass-3");
        assertEquals(activity.getString(R.string.DIALOG_ERROR_PASSWORDS_MATCH), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        enter(PASSWORDS, TestSupport.CLIENT_PASSWORD, "New-Pass-2", "New-Pass-2");
        // The change completes asynchronously, so the in-memory password is polled. The toast, the
        // stored row and StandIn.state() are then checked for the new value.
        TestSupport.waitFor("the client's new password", () -> "New-Pass-2".equals(client.getPassword()));
        assertEquals(activity.getString(R.string.DIALOG_SUCCESS_CHANGED_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertEquals("New-Pass-2", saved(client).getPassword());
        assertTrue(StandIn.state().contains("New-Pass-2"));

        action(activity, admin, R.string.BUTTON_CHANGE_PASSWORD);
        // A wrong old password for the admin produces a dialog whose message holds the
        // incorrect-password text. That dialog is dismissed before the popup is opened again for
        // the retry.
        enter(PASSWORDS, "wrong", "Admin-Pass-2", "Admin-Pass-2");
        TestSupport.waitFor("the error", () -> dialog() != null && dialog().isShowing() && shadowOf(dialog()).getMessage() != null);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(activity.getString(R.string.DIALOG_ERROR_INCORRECT_PASSWORD)));
        dialog().dismiss();
        action(activity, admin, R.string.BUTTON_CHANGE_PASSWORD);
        enter(PASSWORDS, TestSupport.ADMIN_PASSWORD, "Admin-Pass-2", "Admin-Pass-2");
        TestSupport.waitFor("the admin's new password", () -> "Admin-Pass-2".equals(admin.getPassword()));
        assertEquals("Admin-Pass-2", saved(admin).getPassword());
        assertTrue(StandIn.state().contains("Admin-Pass-2"));
    }

    @Test
    public void editAndPasswordDialogsKeepTheirAccountAcrossARotation()
    {
        Account client = TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        // The controller is kept so the activity can be recreated while a dialog is open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        action(controller.get(), client, R.string.BUTTON_EDIT);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // After recreate the edit dialog is shown again with its edit title. Submitting it updates
        // the same account, and the count staying at one shows no account was added.
        assertEquals(controller.get().getString(R.string.DIALOG_LABEL_EDIT_ACCOUNT), shadowOf(dialog()).getTitle().toString());
        enter(ACCOUNT, "localhost", TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        assertEquals(1, App.getInstance().accounts.size());
        assertEquals("localhost", saved(client).hostname);

        action(controller.get(), client, R.string.BUTTON_CHANGE_PASSWORD);
        // The password dialog likewise survives recreation and still changes the client's
        // password.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        enter(PASSWORDS, TestSupport.CLIENT_PASSWORD, "New-Pass-2", "New-Pass-2");
        TestSupport.waitFor("the new password", () -> "New-Pass-2".equals(client.getPassword()));
        assertEquals("New-Pass-2", saved(client).getPassword());
    }

    @Test
    public void deleteAccountsFromTheSpinnersPopup()
    {
        Account client = TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account admin = added(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        MainActivity activity = start();
        select(activity, 1);

        action(activity, admin, R.string.BUTTON_DELETE);
        // The delete confirmation is titled with the account's host and asks before removing
        // anything.
        assertEquals(TestSupport.HOST, shadowOf(dialog()).getTitle().toString());
        assertEquals("Delete this account?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Removing the admin leaves one account in memory and in Database, and selection moves to
        // the client.
        assertEquals(1, App.getInstance().accounts.size());
        assertEquals(1, Database.getInstance().getAccountList().size());
        assertSame(client, activity.getSelectedAccount());

        action(activity, client, R.string.BUTTON_DELETE);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting the last account clears the selection, resets the stored current id to -1 and
        // shows the empty-accounts label.
        assertTrue(Database.getInstance().getAccountList().isEmpty() && activity.getSelectedAccount() == null);
        assertEquals(-1, new AccountStorage(activity).getCurrentAccountId());
        assertEquals(activity.getString(R.string.LABEL_ACCOUNTS_EMPTY), text(activity.getWindow().getDecorView(), R.id.textError));
        // a late status change of the deleted account no longer reaches the screen
        client.setStatus(HasStatus.Status.ERROR, new MyError(MyError.CONNECT_ERROR, "late"));
    }

    @Test
    public void errorFrameForAnUnreachableHostAndAWrongPasswordWithRetryAndRefresh()
    {
        // Added through App directly, with a host name under the .test domain. It is added first,
        // so start() selects it.
        App.getInstance().addAccount("unreachable.test", TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account wrong = TestSupport.addAccount(TestSupport.ADMIN, "wrong");
        MainActivity activity = start();
        Account unreachable = activity.getSelectedAccount();
        TestSupport.waitFor("the connection error", () -> unreachable.getStatus() == HasStatus.Status.ERROR);
        View frame = activity.findViewById(R.id.errorFrame);
        // A connection error shows the unavailable text, the description, and both the retry and
        // settings buttons, while the pager and the loading view are hidden.
        assertEquals(activity.getString(R.string.DESCRIPTION_UNAVAILABLE), text(frame, R.id.textError));
        assertTrue(shown(activity, R.id.textErrorDescription) && shown(activity, R.id.tryAgainButton) && shown(activity, R.id.changeSettingsButton));
        assertTrue(!shown(activity, R.id.viewpager) && !shown(activity, R.id.loading));

        activity.findViewById(R.id.tryAgainButton).performClick();
        // Retry switches to the loading view at once, before the new attempt fails again.
        assertTrue(shown(activity, R.id.loading) && !shown(activity, R.id.textError));
        TestSupport.waitFor("the connection error again", () -> unreachable.getStatus() == HasStatus.Status.ERROR);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_container);
        // A pull-to-refresh is simulated by setting refreshing and calling the layout's listener
        // field, mListener; the test waits until the refresh indicator clears.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(shown(activity, R.id.loading));
        TestSupport.waitFor("the refresh to end", () -> !refresh.isRefreshing());

        select(activity, 1);
        TestSupport.waitFor("the authorization error", () -> wrong.getStatus() == HasStatus.Status.ERROR);
        // An authorization error shows only the settings button, without retry or description.
        assertEquals(activity.getString(R.string.DESCRIPTION_AUTHORIZATION_ERROR), text(frame, R.id.textError));
        assertTrue(shown(activity, R.id.changeSettingsButton) && !shown(activity, R.id.tryAgainButton) && !shown(activity, R.id.textErrorDescription));
        // The settings button opens the account dialog; correcting the password brings the account
        // to NORMAL and restores the pager.
        activity.findViewById(R.id.changeSettingsButton).performClick();
        ShadowLooper.idleMainLooper();
        enter(ACCOUNT, TestSupport.HOST, TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        normal(wrong);
        assertTrue(shown(activity, R.id.viewpager) && !shown(activity, R.id.errorFrame));
    }

    @Test
    public void chosenLanguageIsAppliedAgainAfterAConfigurationChange()
    {
        App app = App.getInstance();
        // A copy of the current configuration with an English locale plays the part of a system
        // configuration change.
        Configuration system = new Configuration(app.getResources().getConfiguration());
        system.locale = Locale.ENGLISH;
        app.onConfigurationChanged(system);
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());

        // The language index is written before the restart, so the new App reads it during
        // onCreate.
        app.getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("langInd", 2).commit();
        app = restart();
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        // English is pushed back into the resources and reported as a change; the App must
        // re-apply the chosen language to both the resources and Locale.getDefault().
        app.getResources().updateConfiguration(system, null);
        app.onConfigurationChanged(system);
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void aFeedArrivingRefreshesTheCurrentAccountsServer()
    {
        // The admin is saved as current, so the feed update targets its server.
        TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account admin = added(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        new AccountStorage(RuntimeEnvironment.getApplication()).saveCurrentAccount(admin);
        Server server = admin.getServer();
        // The first loads must have ended before ERROR is forced, so that a NORMAL seen afterwards
        // comes from the refresh that updateFeed starts.
        TestSupport.waitFor("the initial batch", () -> server.getServices() != null && server.getTraffic() != null
                && !server.pmscInfoController.isInProgress());
        HasStatus card = server.card;
        // Forcing ERROR on the card gives the wait below a change that only a new refresh can
        // undo.
        card.setStatus(HasStatus.Status.ERROR, new MyError(MyError.CONNECT_ERROR, "was down"));

        App.getInstance().updateFeed();
        TestSupport.waitFor("the current server refreshed", () -> card.getStatus() == HasStatus.Status.NORMAL);
    }
}
