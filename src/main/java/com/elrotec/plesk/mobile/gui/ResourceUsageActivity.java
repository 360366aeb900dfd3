/*
 * Shows resource usage for one web space of an account. The static launcher puts the account id
 * and site id into the intent. onCreate resolves the web space from those extras, titles the
 * action bar with its name, and hosts a ResourceUsageFragment built from the same extras. An
 * unknown site id fails onCreate with ObjectNotFoundException before any action bar setup.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.WebSpace;

public class ResourceUsageActivity extends FragmentActivity {
	
	/**
	 * The keys "accountId" (a long) and "siteId" (an int) must match what onCreate and
	 * ResourceUsageFragment read through Extras.
	 */
	public static void startActivity(Context context, long accountId, int siteId) {
		Intent intent = new Intent(context, ResourceUsageActivity.class);
		intent.putExtra("accountId", accountId);
		intent.putExtra("siteId", siteId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		Bundle extras = getIntent().getExtras();
		
		// work out currently selected WebSpace and account
		int siteId = Extras.getInt(extras, "siteId");
		WebSpace selectedSpace = Extras.getAccount(extras).getWebSpaceByID(siteId);
		// The check is repeated here so the title can come from the resolved space's name.
		if (selectedSpace == null) throw new ObjectNotFoundException("WebSpace by WebSite", siteId);
		
		// configure action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(selectedSpace.name);
		actionBar.setSubtitle(getResources().getString(R.string.LABEL_RESOURCES_USAGE));
		
		// After recreation the fragment manager restores the existing fragment into
		// R.id.container. A new one is added only on first creation; without the check, each
		// configuration change would add another fragment.
		if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
			// create fragment
			ResourceUsageFragment fragment = ResourceUsageFragment.createInstance(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment)
				.commitAllowingStateLoss();
		}
	}
}
