/*
 * Tests the settings language picker, the restart it asks for, and the about screen. Screens are
 * reached by clicking a main-menu item and building the activity from the started intent. The
 * language dialog is opened from the settings list's first row. Its item is clicked while a
 * temporary SecurityManager turns System.exit into a SecurityException, so a requested exit comes
 * back as a string such as "exit 2" instead of ending the JVM. After an exit, the scheduled
 * relaunch alarm is inspected and App.onCreate is rerun. addDialogTitle then reads the language in
 * effect from a fresh main screen.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.Locale;

/** The language from the settings screen, then the restart, and the about screen, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest
{
    /** Opens the main menu's item and returns the screen it starts. */
    private static Intent fromMainMenu(int itemId)
    {
        // A fresh MainActivity is built on each call, so the next started intent comes from this
        // activity's own shadow.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(itemId);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Picks a language in the dialog of the settings' first row; returns the exit the app asked for, or null. */
    private static String pickLanguage(SettingsActivity settings, int position)
    {
        openLanguages(settings);
        return clickLanguage(position);
    }

    private static void openLanguages(SettingsActivity settings)
    {
        ListView rows = settings.findViewById(android.R.id.list);
        // getView builds a row from the adapter, not the one on screen. It is used to check the
        // first row's title and to pass to performItemClick.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Languages", ((TextView) row.findViewById(R.id.elementName)).getText().toString());
        rows.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private static String clickLanguage(int position)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The previous manager is restored in finally, so later tests run without the exit trap
        // even if the click throws.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager()
        {
            // Overriding checkPermission with an empty body lets every other permission check
            // pass, so only exits are intercepted.
            public void checkPermission(Permission perm) { }

            // A System.exit(2) call becomes SecurityException("exit 2"), and the catch below
            // returns that message.
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try
        {
            shadowOf(dialog).clickOnItem(position);
            // null means the click returned without asking for an exit.
            return null;
        }
        catch (SecurityException e)
        {
            return e.getMessage();
        }
        finally
        {
            System.setSecurityManager(previous);
            // Idling after the restore runs work the click posted, such as closing the dialog.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The main screen that the restart opens, with no accounts: the add dialog's title as it shows. */
    private static String addDialogTitle()
    {
        // Built without an intent and with no accounts, so the add dialog opens at start. Its
        // title shows which language's resources are in effect.
        Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void languageChosenInSettingsIsAppliedAfterTheRestart()
    {
        Intent started = fromMainMenu(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // Position 0 asks for no exit, yet the dialog must still close.
        assertNull(pickLanguage(settings, 0));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The default locale is saved here and restored in finally, so whatever the rerun
        // App.onCreate sets does not leak into other tests.
        Locale before = Locale.getDefault();
        try
        {
            assertEquals("exit 2", pickLanguage(settings, 2));
            // The chosen index is saved under langInd before the exit, so the relaunched app can
            // read it.
            assertEquals(2, App.getInstance().getSharedPreferences("PleskMobileClientPrefsFile", Context.MODE_PRIVATE).getInt("langInd", 0));
            // The restart is an alarm whose PendingIntent must open MainActivity with the
            // ReloadSettings extra set to true.
            ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            Intent relaunch = shadowOf(restart.operation).getSavedIntent();
            assertTrue(shadowOf(restart.operation).isActivityIntent());
            assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
            assertTrue(relaunch.getBooleanExtra("ReloadSettings", false));

            // Rerunning App.onCreate plays the part of the new process start. Index 2 must yield
            // the German locale, seen both in the configuration and in the translated add-dialog
            // title.
            App.getInstance().onCreate();
            assertEquals("de", App.getInstance().getResources().getConfiguration().locale.getLanguage());
            assertEquals("Konto hinzufügen", addDialogTitle());

            // Position 1 brings English back and also asks for exit 2, so the exit code is the
            // same whichever language is picked.
            assertEquals("exit 2", pickLanguage(settings, 1));
            App.getInstance().onCreate();
            assertEquals("Add account", addDialogTitle());
        }
        finally
        {
            Locale.setDefault(before);
        }
    }

    @Test
    public void languageDialogRecreatedByARotationStillChangesTheLanguage()
    {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        openLanguages(controller.get());
        // recreate destroys the activity with its open dialog and rebuilds both. The click on the
        // rebuilt dialog must still save langInd 2 and ask for exit.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("exit 2", clickLanguage(2));
        assertEquals(2, App.getInstance().getSharedPreferences("PleskMobileClientPrefsFile", Context.MODE_PRIVATE).getInt("langInd", 0));
    }

    @Test
    public void aboutShowsTheVersionAndOpensMailAndForum()
    {
        Intent started = fromMainMenu(R.id.about_app);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();

        assertEquals("Version 1.3.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.buttonRate).getVisibility());
        about.findViewById(R.id.buttonSendEmail).performClick();
        // The mail button starts a chooser wrapping the ACTION_SEND intent, so the recipient is
        // read from the wrapped intent in EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mobile-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        about.findViewById(R.id.buttonForum).performClick();
        // The forum button starts a plain ACTION_VIEW intent whose data is the forum page.
        Intent forum = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals("http://forum.example/forums/mobile-server-monitor/", forum.getDataString());
    }
}
