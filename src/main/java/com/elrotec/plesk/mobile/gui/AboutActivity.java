/*
 * Shows the about screen with the installed version name and buttons that hand off to an email
 * chooser, a forum page and a store page. onCreate reads the version from the package manager and
 * attaches one click listener per button. Each listener starts an outside activity and then logs
 * an analytics event through FirebaseEvents. The rate button is wired up but set to GONE in
 * onCreate. Up navigation in the action bar returns to the parent activity.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.utils.DLog;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

public class AboutActivity extends FragmentActivity
{
	private static final String GOOGLE_PLAY_URL = "http://play.google.com/store/apps/details?id=";
	private static final String PLAY_MARKET_URI = "market://details?id=";
	private static final String PLESK_MOBILE_FORUM_URL = "http://forum.example/forums/mobile-server-monitor/";
	private static final String SUPPORT_EMAIL = "support@mobile-app.example";
	private static final String SUPPORT_EMAIL_SUBJECT = "[support-plesk-mobile] Feedback";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.LABEL_ABOUT);
		
		TextView version = (TextView) findViewById(R.id.version);
		String packageName = getPackageName();
		// Empty default, so the version label still formats if the package lookup fails.
		String versionName = "";
		try
		{
			versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DLog.wtf(this, e);
		}
		// LABEL_VERSION is used as a format string; its placeholder receives the version name,
		// which is empty when the lookup failed.
		version.setText(String.format(getString(R.string.LABEL_VERSION), versionName));
		
		//buttonRate
		Button rateBtn = (Button) findViewById(R.id.buttonRate);
		rateBtn.setOnClickListener(rateButtonObserver);
		// Disable rating feature
		rateBtn.setVisibility(View.GONE);

		//buttonSendEmail
		Button writeMailBtn = (Button) findViewById(R.id.buttonSendEmail);
		writeMailBtn.setOnClickListener(emailButtonObserver);
		
		//buttonGoToForum
		Button forumBtn = (Button) findViewById(R.id.buttonForum);
		forumBtn.setOnClickListener(forumButtonObserver);
	}
	
	public View.OnClickListener rateButtonObserver = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String packageName = getPackageName();
			// The market: scheme targets an installed store app; if nothing handles it,
			// ActivityNotFoundException falls back to the web URL built from the same package
			// name.
			String marketUri = PLAY_MARKET_URI + packageName;
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
			}
			catch (ActivityNotFoundException e)
			{
				String googlePlayUrl = GOOGLE_PLAY_URL + packageName;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl)));
			}
			
			FirebaseEvents.logEvent("rate_app",
									"Android: UI_About",
									"Rate app");
		}
	};
	
	public View.OnClickListener emailButtonObserver = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent sendEmail = new Intent(Intent.ACTION_SEND);
			sendEmail.setType("text/plain");
			// EXTRA_EMAIL expects an array of recipients, so the single address is wrapped in a
			// String array.
			sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
			sendEmail.putExtra(Intent.EXTRA_SUBJECT, SUPPORT_EMAIL_SUBJECT);
			// createChooser lets the user pick the mail app instead of relying on a default
			// handler for ACTION_SEND.
			startActivity(Intent.createChooser(sendEmail, getString(R.string.BUTTON_SEND_EMAIL)));
			
			FirebaseEvents.logEvent("send_email",
									"Android: UI_About",
									"Send email");
		}
	};
	
	public View.OnClickListener forumButtonObserver = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLESK_MOBILE_FORUM_URL)));
			
			FirebaseEvents.logEvent("go_to_forum",
									"Android: UI_About",
									"Go to forum");
		}
	};
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Every item, not only home, returns true and so counts as handled; only home navigates.
		if (item.getItemId() == android.R.id.home)
		{
			NavUtils.navigateUpFromSameTask(this);
		}
		return true;
	}
	
}
