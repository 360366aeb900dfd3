/*
 * Lists three settings rows. The first row opens a language chooser; the other two show a toast.
 * The chosen language index is stored under "langInd" in the app's private shared preferences.
 * onCreate loads it into langInd through resetValues, and the dialog shows it as the current
 * choice. Choosing a language saves the index, updates langInd and restarts the app.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;

public class SettingsActivity extends FragmentActivity {

	/**
	 * Starts at 0 and is overwritten by resetValues in onCreate before any row can be clicked.
	 */
	private int langInd = 0;

	public static final int DEFAULT_LANGUAGE_INDEX = 0;

	private ListView listView;
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new SettingsListAdapter(this));
		listView.setOnItemClickListener(new SettingsListItemClickListener());

		// Must be assigned before resetValues, which reads from it.
		settings = getSharedPreferences(App.PREFS_NAME, MODE_PRIVATE);
		resetValues();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every item returns true, so no menu selection is passed on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	private void setLanguage(int ind) {
		langInd = ind;
		LanguageDialogFragment.langToString(ind, getResources());
	}

	private void resetValues() {
		// A missing key falls back to DEFAULT_LANGUAGE_INDEX, so on first run the first language
		// is preselected.
		setLanguage(settings.getInt("langInd", DEFAULT_LANGUAGE_INDEX));
	}

	public LanguageDialogFragment.OnLanguageSelectedListener langSelectListener = new LanguageDialogFragment.OnLanguageSelectedListener() {
		@Override
		public void onLanguageSelected(int languageIndex) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("langInd", languageIndex);
			// commit writes synchronously, which matters because the process exits a few lines
			// later; an asynchronous apply could still be pending at that point.
			editor.commit();
			setLanguage(languageIndex);

			// Restarts the app: MainActivity is scheduled to launch about 100 ms from now, then
			// this process exits. The "ReloadSettings" extra marks that launch.
			final Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
			intent.putExtra("ReloadSettings", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier restart intent, and
			// FLAG_ONE_SHOT lets it fire once.
			final PendingIntent pendingIntent = PendingIntent.getActivity(SettingsActivity.this,
					0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
			// RTC uses wall-clock time and does not wake the device. If the clock reads 1000, the
			// alarm fires at 1100.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
			System.exit(2);
		}
	};

	/**
	 * The backing array is never filled; the row count and labels come from the two overrides
	 * below.
	 */
	public class SettingsListAdapter extends ArrayAdapter<Object> {
		public SettingsListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			String settingItemName = "";
			// Position 0 is labelled "Languages"; positions 1 and 2 share the label "Something".
			switch (position) {
				case 0 :
					settingItemName = "Languages";
					break;
				case 1 :
				case 2 :
					settingItemName = "Something";
					break;
			}

			View view = inflater.inflate(R.layout.list_item_domain, null);
			TextView label = (TextView) view.findViewById(R.id.elementName);
			label.setText(settingItemName);

			return view;
		}
	}

	/**
	 * Positions match the adapter rows. Row 0 opens the dialog with langInd preselected and
	 * langSelectListener as the callback.
	 */
	private void selectSettingsItem(int position) {
		switch (position) {
			case 0 :
				LanguageDialogFragment.newInstance(langInd, langSelectListener)
						.show(getSupportFragmentManager(), null);
				break;
			case 1 :
				Toast.makeText(SettingsActivity.this, "Do something", Toast.LENGTH_SHORT).show();
				break;
			case 2 :
				Toast.makeText(SettingsActivity.this, "Do something", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	private class SettingsListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectSettingsItem(position);
		}
	}
}
