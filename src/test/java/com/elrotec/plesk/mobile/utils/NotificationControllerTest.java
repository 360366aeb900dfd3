package com.elrotec.plesk.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.server.ServerTabsTest;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest
{
    @Test
    public void newEventsNotifyAndTheNotificationOpensThatServersEvents()
    {
        TestSupport.standIn();
        ServerTabsTest.deviceId("sample0001");
        Server first = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        App.getInstance().addAccount("localhost", TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        // The second account is taken as index 1 of App's account list, the one added after the
        // first.
        Account account = App.getInstance().accounts.get(1);
        Server second = account.getServer();
        TestSupport.waitFor("both servers' events", () -> first.getEvents().size() == 4 && second.getEvents().size() == 4);

        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two notifications, one per server, because each uses its own card ID.
        assertEquals(2, notifications.size());
        Notification notification = notifications.getNotification((int) second.card.getID());
        assertEquals(second.card.getName(), shadowOf(notification).getContentTitle().toString());
        // The text is the formatted new-events string with the count 4, the number of events just
        // loaded.
        assertEquals(app.getString(R.string.NOTIFICATION_NEW_EVENTS, 4), shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_stat_notify_events, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.NOTIFICATION_CHANNEL_ID), notification.getChannelId());

        // getSavedIntent reads the intent inside the PendingIntent, so the activity can be
        // launched as a tap on the notification would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity activity = main.get();
        // Selection and loading happen after setup returns, so the test waits for both the chosen
        // account and its NORMAL status.
        TestSupport.waitFor("the server shown", () -> activity.getSelectedAccount() == account
                && account.getStatus() == HasStatus.Status.NORMAL);
        assertSame(account, activity.getSelectedAccount());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Page index 2 is the events page, which isEventsVisible confirms below.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.isEventsVisible());

        // opened again while the app shows that server on another tab
        pager.setCurrentItem(0);
        main.newIntent(open);
        // newIntent goes to the running activity instead of creating one; idling the looper for
        // 200 ms lets delayed posts run before the pager is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, pager.getCurrentItem());
    }
}
