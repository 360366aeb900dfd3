/*
 * Keeps the push token and the domain sort order in one private SharedPreferences file; the
 * setters save asynchronously with apply().
 */
package com.elrotec.plesk.mobile.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrotec.plesk.mobile.gui.domain.DomainSortHelper;

public final class Preferences {

	private final SharedPreferences commonPrefs;

	public Preferences(Context context) {
		commonPrefs = context.getSharedPreferences(KEY_COMMON_PREFS, Context.MODE_PRIVATE);
	}

	public void setFcmToken(String token) {
		commonPrefs.edit().putString(KEY_FCM_TOKEN, token).apply();
	}

	public String getFcmToken() {
		return commonPrefs.getString(KEY_FCM_TOKEN, null);
	}

	public void setDomainSortedType(DomainSortHelper.DomainSortType type) {
		commonPrefs.edit().putInt(KEY_DOMAIN_SORTED_TYPE, type.ordinal()).apply();
	}

	/**
	 * The sort type is stored as its ordinal, so reordering the enum constants changes what saved
	 * values mean. The -1 default marks "never saved"; a saved index past the current constants,
	 * say 5 when only 3 exist, also falls back to def.
	 */
	public DomainSortHelper.DomainSortType getDomainSortedType(DomainSortHelper.DomainSortType def) {
		int position = commonPrefs.getInt(KEY_DOMAIN_SORTED_TYPE, -1);
		return position != -1 && position < DomainSortHelper.DomainSortType.values().length
				? DomainSortHelper.DomainSortType.values()[position]
				: def;
	}

	private static final String KEY_COMMON_PREFS = "KEY_COMMON_PREFS";
	private static final String KEY_FCM_TOKEN = "KEY_FCM_TOKEN";
	private static final String KEY_DOMAIN_SORTED_TYPE = "KEY_DOMAIN_SORTED_TYPE";

}
