/*
 * Shows and clears one notification per server about new server events. The constructor registers
 * the notification channel on Android O and later. Each notification uses that channel, an id
 * taken from the server card's ID, and a tap action that opens MainActivity for that server.
 * clearNotification derives the id the same way, so cancel removes the notification that
 * showNotification posted.
 */
package com.elrotec.plesk.mobile.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.logic.server.Server;

public class NotificationController {
    private Context context;
    private NotificationManagerCompat notificationManager;
    private static final String EVENTS_NOTIFICATION_GROUP_ID = "com.elrotec.plesk.mobile.EVENTS_NOTIFICATION_GROUP_ID";

    public NotificationController(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);

        // Channels exist only from API 26 on. Calling this again with the same channel id on later
        // constructions does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.NOTIFICATION_CHANNEL_ID),
                    context.getString(R.string.NOTIFICATION_CHANNEL_NAME), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Resolves the server by ID through the App singleton, then delegates to the Server overload.
     */
    public void showNotification(long serverID, int newEventsCounter) {
        showNotification(App.getInstance().getServerById(serverID), newEventsCounter);
    }

    public void showNotification(Server server, int eventsCount) {
        String notificationText;
        // Exactly one new event shows that event's own message. Any other count, including 0,
        // shows NOTIFICATION_NEW_EVENTS formatted with the count; for example, 3 gives the string
        // with 3 filled in.
        if (eventsCount == 1) {
            notificationText = server.getLastEvent().getMessage(context.getResources());
        } else
            notificationText = context.getString(R.string.NOTIFICATION_NEW_EVENTS, eventsCount);

        String serverName = server.card.getName();
        // The badge number is the server's total of unviewed events, not eventsCount.
        int preferredNumber = server.eventListController.getUnviewedEventCount();
        // Casting the long ID keeps its low 32 bits. Each server therefore posts under one id, and
        // a later call replaces its earlier notification instead of adding another.
        int notificationId = (int) server.card.getID();

        Intent openMainIntent = new Intent(context, MainActivity.class);
        openMainIntent.putExtra("serverId", server.card.getID());
        openMainIntent.putExtra("tabPos", 2);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(openMainIntent);
        // Using the notification id as the request code gives one PendingIntent per server.
        // FLAG_CANCEL_CURRENT replaces the older one, so a tap delivers the latest extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,context.getString(R.string.NOTIFICATION_CHANNEL_ID))
                .setSmallIcon(R.drawable.ic_stat_notify_events)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(notificationText)
                .setContentTitle(serverName)
                .setContentText(notificationText)
                .setNumber(preferredNumber)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(EVENTS_NOTIFICATION_GROUP_ID);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Uses the same int cast as showNotification, so the ids match.
     */
    public void clearNotification(long serverId) {
        notificationManager.cancel((int) serverId);
    }

    public void clearNotification(Server server) {
        clearNotification(server.card.getID());
    }
}
