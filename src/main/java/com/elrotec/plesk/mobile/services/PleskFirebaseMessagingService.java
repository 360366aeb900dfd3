/*
 * Handles push events. On a new token it stores the token in the app preferences and registers it
 * again with every server that has push enabled. On a message carrying a "message" entry, it
 * rebroadcasts the sender's server tag within the app to receivers listening on RECEIVE_MESSAGE.
 */
package com.elrotec.plesk.mobile.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.Server;

import java.util.Map;

public class PleskFirebaseMessagingService extends FirebaseMessagingService {
	private final static String TAG = "PleskFCM";
	public static final String RECEIVE_MESSAGE = "com.elrotec.plesk.PUSH_MESSAGE";
	public static final String SERVER_TAG = "serverTag";
	public static final String MESSAGE = "message";

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		App.getInstance().preferences.setFcmToken(token);
		// Servers with push on are sent the new token, since the old one no longer receives messages.
		for (Server server : App.getInstance().getServerList()) {
			if (server.card.syncMode.pushEnabled) {
				server.setPush(token);
			}
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i(TAG, "Received message");

		Map<String, String> data = remoteMessage.getData();
		String message = data.get(MESSAGE);

		// Payloads without a message key are dropped. The text itself is not forwarded, only the
		// tag, which is null when the payload lacks it.
		if (message != null) {
			Intent intent = new Intent(RECEIVE_MESSAGE);
			Bundle extras = new Bundle();
			extras.putString(SERVER_TAG, data.get(SERVER_TAG));
			// setPackage limits delivery to this app's own receivers.
			intent.setPackage(getPackageName())
					.putExtras(extras);
			getApplicationContext().sendBroadcast(intent);
		}
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onSendError(String msgId, Exception exception) {
		super.onSendError(msgId, exception);
	}

}
