/*
 * Robolectric tests of the rate prompt that MainActivity may show at start. launch() builds the
 * activity, then searches the dialogs Robolectric has recorded for one still showing whose first
 * text is the ask-rate string. Both tests steer the prompt through the "apprater" preferences
 * launch_count, date_firstlaunch and dontshowagain. They press its buttons by child index, so they
 * depend on the order of children in the prompt's layout.
 */
package com.elrotec.plesk.mobile.gui.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rate prompt on the main screen's launches. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest
{
    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000. The L makes it a long, so 5 * DAY and
     * the sums with currentTimeMillis stay in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final SharedPreferences prefs = App.getInstance().getSharedPreferences("apprater", Context.MODE_PRIVATE);

    /** Launches the main screen; returns the rate prompt's buttons' parent if the prompt shows. */
    private static ViewGroup launch()
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        String ask = App.getInstance().getString(R.string.DESCRIPTION_ASK_RATE_APP);
        // The shown-dialog list can still hold dialogs from earlier launches in the same test, so
        // a dialog counts only if it is still showing and its content's first child is a group
        // that starts with the ask text.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            ViewGroup content = dialog.findViewById(android.R.id.content);
            ViewGroup prompt = content.getChildAt(0) instanceof ViewGroup ? (ViewGroup) content.getChildAt(0) : null;
            if (dialog.isShowing() && prompt != null && prompt.getChildAt(0) instanceof TextView
                    && ask.equals(((TextView) prompt.getChildAt(0)).getText().toString()))
                return prompt;
        }
        return null;
    }

    @Test
    public void promptComesOnTheFourthLaunchAfterFourDays()
    {
        for (int i = 0; i < 4; i++)
            assertNull(launch());
        // Four launches show nothing. Moving the first-launch date five days back makes the next
        // launch show the prompt.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DAY).commit();
        // Pressing child 2 resets the counter to 0 and restarts the first-launch date at about
        // now, so the following launch is silent again.
        launch().getChildAt(2).performClick();
        assertEquals(0, prefs.getLong("launch_count", 0));
        assertTrue(prefs.getLong("date_firstlaunch", 0) > System.currentTimeMillis() - DAY);
        assertNull(launch());
    }

    @Test
    public void ratingStopsThePrompt()
    {
        // Starting from three counted launches and a first launch five days old, the very next
        // launch shows the prompt.
        prefs.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DAY).commit();
        launch().getChildAt(1).performClick();
        // Child 1 starts an activity for the store page and sets dontshowagain.
        Intent market = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals("market://details?id=com.elrotec.plesk.manager", market.getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertNull(launch());
        // The launch after rating still raises the count from 3 to 4. dontshowagain suppresses the
        // prompt, not the counting.
        assertEquals(4, prefs.getLong("launch_count", 0));
    }
}
