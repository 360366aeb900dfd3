package com.elrotec.plesk.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.gui.server.ServerTabsTest;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.elrotec.plesk.mobile.logic.server.PleskService;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.server.ServiceControlController;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PleskFirebaseMessagingServiceTest
{
    @Before
    public void standIn()
    {
        TestSupport.standIn();
        ServerTabsTest.deviceId("sample0001");
    }

    /** Hands an intent to the messaging service the way its host does. */
    private static void deliver(Intent intent)
    {
        Robolectric.buildService(PleskFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
        // Runs whatever the service posted to the main looper, so its effects are visible by the
        // time deliver returns.
        ShadowLooper.idleMainLooper();
    }

    public static void newToken(String token)
    {
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
    }

    public static void message(String... keysAndValues)
    {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // keysAndValues alternates key and value, so it needs an even length; an odd count reads
        // past the array's end and throws.
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        deliver(intent);
    }

    @Test
    public void theTokenReachesTheServerWhenAddedAndWhenItChanges()
    {
        // The token arrives before any account exists, so registration on add has to pick up the
        // token stored earlier.
        newToken("token-1");
        Server server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        TestSupport.waitFor("push registered", () -> server.card.syncMode.pushStatus == ServerCard.PrefsStatus.SET);
        assertEquals("token-1", ServerTabsTest.device().get("push_token").getAsString());
        assertEquals(server.card.getID(), ServerTabsTest.device().get("server_tag").getAsLong());

        newToken("token-2");
        // pushStatus is already SET from the first registration, so completion is detected by the
        // push controller going idle instead.
        TestSupport.waitFor("the new token sent", () -> !server.eventPushController.isInProgress());
        assertEquals("token-2", ServerTabsTest.device().get("push_token").getAsString());
    }

    @Test
    public void aPushedMessageFetchesThatServersEvents()
    {
        Server server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        TestSupport.waitFor("the events", () -> server.getEvents().size() == 4);
        ServiceControlController stop = new ServiceControlController(server.card);
        stop.setArgs(server.getServices().get(0), PleskService.Operation.STOP);
        stop.request();
        TestSupport.waitFor("the service stopped", () -> !stop.isInProgress());
        String tag = String.valueOf(server.card.getID());

        // These three must not fetch: the first has no "message", the second names another server
        // tag (99), and the third has no serverTag.
        message("serverTag", tag);
        message("message", "New events", "serverTag", "99");
        message("message", "New events");
        assertFalse(server.eventListController.isInProgress());

        message("message", "New events", "serverTag", tag);
        // The fetch is already running straight after deliver, so handling the message starts it
        // directly.
        assertTrue(server.eventListController.isInProgress());
        TestSupport.waitFor("the pushed event", () -> server.getEvents().size() == 5);
        PleskEvent event = server.getLastEvent();
        assertEquals(PleskEvent.EventType.STOPPED, event.getEventType());
        assertEquals("Web Server (Apache)", event.getObjId());
        assertNull(server.eventListController.getError());
        // one new event: the notification tells that event, and counts all unviewed ones
        Context app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) server.card.getID());
        assertEquals(event.getMessage(app.getResources()), shadowOf(notification).getContentText().toString());
        // number is 5, the four earlier events plus the new one, even though only one event is
        // new.
        assertEquals(5, notification.number);
    }
}
