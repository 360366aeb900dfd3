/*
 * Checks that starting the app fetches both extension feeds. It waits until both received flags
 * are set in the "feed" preferences, then compares the stored package file names and checks that
 * timeStart is still 0.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.gui.server.ServerOptionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** At start, both extension feeds are fetched and stored (the weekly refresh is in InstallModuleTest). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest
{
    /**
     * Opened once per test; getBoolean reads the current values, so the wait below sees the flags
     * as the app writes them.
     */
    private final SharedPreferences feed = App.getInstance().getSharedPreferences("feed", Context.MODE_PRIVATE);

    @Test
    public void startFetchesAndStoresBothFeeds() throws Exception
    {
        ServerOptionsTest.standInAndDeviceId();
        TestSupport.waitFor("both feeds", () -> feed.getBoolean("FeedXMLWasReceived", false) && feed.getBoolean("FeedJSONWasReceived", false));

        assertEquals("plesk-mobile-win-1.2-30.zip", App.getInstance().getFeedXML().fileNameWin);
        assertEquals("plesk-mobile-1.2-30.zip", App.getInstance().getFeedJSON().fileName);
        assertEquals(0, feed.getLong("timeStart", 0));
    }
}
