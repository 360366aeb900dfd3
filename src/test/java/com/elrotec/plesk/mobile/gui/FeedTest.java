package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrotec.plesk.mobile.Jobs;
import com.elrotec.plesk.mobile.gui.server.ServerOptionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** J11.6 at start: both extension feeds are fetched and stored (the weekly refresh is in InstallModuleTest). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest
{
    private final SharedPreferences feed = App.getInstance().getSharedPreferences("feed", Context.MODE_PRIVATE);

    private void waitForFeeds()
    {
        Jobs.waitFor("both feeds", () -> feed.getBoolean("FeedXMLWasReceived", false) && feed.getBoolean("FeedJSONWasReceived", false));
    }

    @Test
    public void startFetchesAndStoresBothFeeds()
    {
        ServerOptionsTest.standInAndDeviceId();
        waitForFeeds();

        assertEquals("plesk-mobile-win-1.2-30.zip", App.getInstance().getFeedXML().fileNameWin);
        assertEquals("plesk-mobile-1.2-30.zip", App.getInstance().getFeedJSON().fileName);
        assertEquals(0, feed.getLong("timeStart", 0));
    }

    @Test
    public void refreshTakesTheWindowsPackageFromTheXmlFeedAndTheFirstModuleFromTheJsonFeed()
    {
        ServerOptionsTest.standInAndDeviceId();
        waitForFeeds();
        StandIn.set("feed", "[{\"file_name\":\"other-ext-2.0-1.zip\",\"version\":\"2.0\",\"release\":\"1\"},"
                + "{\"file_name\":\"plesk-mobile-1.3-40.zip\",\"version\":\"1.3\",\"release\":\"40\"},"
                + "{\"file_name\":\"plesk-mobile-win-1.3-41.zip\",\"version\":\"1.3\",\"release\":\"41\"}]");
        App.getInstance().updateFeed();
        Jobs.waitFor("the new feeds", () -> "40".equals(feed.getString("release_ext", "")) && "41".equals(feed.getString("release_autoInstall", "")));

        assertEquals("plesk-mobile-1.3-40.zip", App.getInstance().getFeedJSON().fileName);
        assertEquals("plesk-mobile-win-1.3-41.zip", App.getInstance().getFeedXML().fileNameWin);
    }
}
