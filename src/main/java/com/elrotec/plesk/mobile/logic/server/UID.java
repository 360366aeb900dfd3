package com.elrotec.plesk.mobile.logic.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public final class UID {
	
	static final String PREFERENCES_UID = "uid";
	static final String PREFERENCE_UID_VALUE = "uid.value";
	private static final String PREFIX = "android_manager:";
	private static final String ANDROID_ID = "android_id:";
	private static String uid = null;

	private UID() {
	}

	/**
	 * Null until setUID has run, or when neither a stored id nor ANDROID_ID was available.
	 */
	public static String getUID() {
		return uid;
	}

	/**
	 * Sets the unique id to shared preferences. Generates it if needed
	 * 
	 * @param context
	 *            current context
	 */

	public static void setUID(Context context) {
		// Try to obtain from shared preferences
		SharedPreferences settings = context.getSharedPreferences(
				UID.PREFERENCES_UID, Context.MODE_PRIVATE);
		// A stored value wins, so the id stays the same across launches once saved.
		uid = settings.getString(UID.PREFERENCE_UID_VALUE, null);
		if (uid != null) {
			return;
		}

		// Try to obtain via ANDROID_ID if not
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id != null) {
			// Gives "android_manager:android_id:" followed by the device's ANDROID_ID.
			uid = PREFIX + ANDROID_ID + id;
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_UID_VALUE, uid);
		// apply writes in the background; uid is already usable in memory.
		editor.apply();
	}
}
