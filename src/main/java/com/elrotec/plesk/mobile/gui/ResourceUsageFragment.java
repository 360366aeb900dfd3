/*
 * Displays disk space, traffic and general resource figures for one web space through three widget
 * holders bound to views of the resource_usage layout. Arguments carry "accountId" and "siteId",
 * and onViewCreated uses them to resolve the account and space and fill the holders. While the
 * fragment is resumed, an account observer is registered. On each account change it looks the
 * space up again by id and refreshes all three holders. onPause unregisters it.
 */
package com.elrotec.plesk.mobile.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.widget.DiskSpaceHolder;
import com.elrotec.plesk.mobile.gui.widget.ResourceHolder;
import com.elrotec.plesk.mobile.gui.widget.TrafficHolder;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSpace;

public class ResourceUsageFragment extends Fragment {
	
	private ResourceHolder resSpace;
	private DiskSpaceHolder diskSpace;
	private TrafficHolder traffic;
	/**
	 * Set in onViewCreated; the observer reads its id, so it must be set before onResume registers
	 * the observer.
	 */
	private WebSpace space;
	private Account account;

	public static ResourceUsageFragment createInstance(long accountId, int websiteId) {
		ResourceUsageFragment fragment = new ResourceUsageFragment();
		// Capacity 2 fits exactly the two keys, which match the ones ResourceUsageActivity puts
		// into its intent.
		Bundle arguments = new Bundle(2);
		arguments.putLong("accountId", accountId);
		arguments.putInt("siteId", websiteId);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	/**
	 * The bundle is used as is, so it must already hold "accountId" and "siteId".
	 */
	public static ResourceUsageFragment createInstance(Bundle arguments) {
		// everything we need is already packed into intent
		ResourceUsageFragment fragment = new ResourceUsageFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the home item would not reach onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container supplies layout params only; attachToRoot is false because the fragment
		// manager attaches the returned view itself.
		return LayoutInflater.from(getContext()).inflate(R.layout.resource_usage, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle arguments = getArguments();
		// Done here rather than in onCreate because the findViewById helper below needs getView(),
		// which is non-null only after onCreateView returns.
		account = Extras.getAccount(arguments);
		
		int siteId = Extras.getInt(arguments, "siteId");
		this.space = account.getWebSpaceByID(siteId);
		if (space == null) throw new ObjectNotFoundException("WebSpace by WebSite", siteId);
		
		// initialize views
		diskSpace = new DiskSpaceHolder(findViewById(R.id.diskSpace));
		traffic = new TrafficHolder(findViewById(R.id.traffic));
		resSpace = new ResourceHolder(findViewById(R.id.resourceUsageView));
		
		// When the space has no limits, the holders keep their inflated state until an account
		// change reaches the observer.
		if (space != null && space.limits != null) {
			diskSpace.setWebSpace(space);
			traffic.setWebSpace(space);
			resSpace.setResSpace(space);
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so the views are updated only while the fragment is
		// resumed.
		account.addAccountDataObserver(accountDataObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		account.removeAccountDataObserver(accountDataObserver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This relies on a parent activity being declared for the host activity.
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;

		default: 
			return super.onOptionsItemSelected(item);
		}
	}
	
	private Account.AccountObserver accountDataObserver = new Account.AccountObserver() {
		@Override
		public void onChange(Account subject) {
			// The space is looked up again by the id captured in onViewCreated, because the
			// changed account may hold a new WebSpace object. If the space is gone, the views keep
			// their last values.
			WebSpace webSpace = subject.getWebSpaceByID(space.id);
			if (webSpace != null) {
				resSpace.setResSpace(webSpace);
				diskSpace.setWebSpace(webSpace);
				traffic.setWebSpace(webSpace);
			}
		}
	};
	
	/**
	 * getView() returns a view only between onCreateView and view destruction, so this may be
	 * called only in that window.
	 */
	private View findViewById(int viewId) {
		return getView().findViewById(viewId);
	}
}
