/*
 * Builds MainActivity with no accounts stored, lets queued main-thread work run, and checks that
 * an AddDialogFragment is among the fragments the activity's fragment manager holds.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startWithNoAccountsOpensTheAddDialog()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first lets any fragment transaction posted during start commit before the list is
        // scanned.
        ShadowLooper.idleMainLooper();
        boolean addShown = false;
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            addShown |= fragment instanceof AddDialogFragment;
        }
        assertTrue(addShown);
    }
}
