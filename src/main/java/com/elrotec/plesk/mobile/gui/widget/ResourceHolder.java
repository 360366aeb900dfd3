/*
 * Builds and fills a resource-usage table for a hosting subscription. The constructor inflates one
 * row per resource type into the resourceUsageList table and wraps each row in an
 * ItemResourceUsage that keeps its progress bar. setResSpace later fills those rows from a
 * WebSpace's stat counters and limits map, and shows or hides an expiration-date block. The
 * constructor must run first, since the rows it creates are the fields setResSpace writes to.
 */
package com.elrotec.plesk.mobile.gui.widget;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.widget.server.OneProgressBar;
import com.elrotec.plesk.mobile.logic.WebSpace;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ResourceHolder {

	/**
	 * Wraps one inflated row: sets its title once from a string resource, and keeps the row view
	 * (so it can be hidden) and its progress bar for later updates.
	 */
	private static class ItemResourceUsage {

		public View view;

		private TextView title;

		public OneProgressBar progressBar;

		public ItemResourceUsage(View parentView, int titleId) {
			view = parentView;

			title = (TextView) parentView.findViewById(R.id.elementTitle);
			title.setText(titleId);

			progressBar = (OneProgressBar) parentView.findViewById(R.id.elementProgress);
		}
	}

	private ItemResourceUsage domains;

	private ItemResourceUsage mailboxes;

	private ItemResourceUsage databases;

	private ItemResourceUsage subdomains;

	private ItemResourceUsage mailing_lists;

	private ItemResourceUsage webusers;

	private ItemResourceUsage webapps;

	private ItemResourceUsage mssqldb;

	/**
	 * res formats the usage labels; resourceUsageView is kept so setExpiration can find the
	 * expiration block on every call.
	 */
	private Resources res;

	private ViewGroup resourceUsageView;

	public ResourceHolder(View parentView) {

		res = parentView.getResources();

		resourceUsageView = (ViewGroup) parentView;

		TableLayout resourceUsageList = (TableLayout) resourceUsageView
				.findViewById(R.id.resourceUsageList);

		// Passing the table as parent with attachToRoot false gives the row layout params from the
		// table but returns the row itself, so ItemResourceUsage searches only that row; the row
		// must then be added by hand. Rows appear in the order they are added here.
		View item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		domains = new ItemResourceUsage(item, R.string.LABEL_DOMAINS);
		resourceUsageList.addView(item);

		item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		mailboxes = new ItemResourceUsage(item, R.string.LABEL_MAILBOXES);
		resourceUsageList.addView(item);

		item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		databases = new ItemResourceUsage(item, R.string.LABEL_RESOURCES_DATABASES);
		resourceUsageList.addView(item);

		item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		subdomains = new ItemResourceUsage(item, R.string.LABEL_SUBDOMAINS);
		resourceUsageList.addView(item);

		item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		mailing_lists = new ItemResourceUsage(item, R.string.LABEL_MAILING_LISTS);
		resourceUsageList.addView(item);

		item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		webusers = new ItemResourceUsage(item, R.string.LABEL_WEB_USERS);
		resourceUsageList.addView(item);

		item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		webapps = new ItemResourceUsage(item, R.string.LABEL_WEB_APPS);
		resourceUsageList.addView(item);

		item = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
				R.layout.item_resource_usage, resourceUsageList, false);
		mssqldb = new ItemResourceUsage(item, R.string.LABEL_MSSQL_DATABASES);
		resourceUsageList.addView(item);

		resourceUsageList.invalidate();
	}

	/**
	 * Any limit key may be missing from the map; a null limit hides that row in setValueForElement
	 * instead of failing.
	 */
	public void setResSpace(WebSpace space) {
		//----Check Expiration date plan
		this.setExpiration(space.limits.get("expiration"));

		//----Set Domains
		this.setValueForElement(domains, space.stat.domains, space.limits.get("max_site"));

		//----Set Mailboxes
		this.setValueForElement(mailboxes, space.stat.box, space.limits.get("max_box"));

		//----Set Databases
		this.setValueForElement(databases, space.stat.db, space.limits.get("max_db"));

		//----Set Subdomains
		this.setValueForElement(subdomains, space.stat.subdom, space.limits.get("max_subdom"));

		//----Set Mailing Lists
		this.setValueForElement(mailing_lists, space.stat.maillists, space.limits.get("max_maillists"));

		//----Set Web Users
		this.setValueForElement(webusers, space.stat.wu, space.limits.get("max_wu"));

		//----Set WebApps
		this.setValueForElement(webapps, space.stat.webapps, space.limits.get("max_webapps"));

		//----Set MS SQL DB
		this.setValueForElement(mssqldb, space.stat.mssql_db, space.limits.get("max_mssql_db"));
	}

	/**
	 * Chooses a case from the limit: null hides the row; -1 means unlimited and shows the count
	 * alone, e.g. 3 gives the unlimited label with 3; a positive limit shows count against limit,
	 * e.g. 3 of 10; zero or any other negative hides the row. Returns true only when the row is
	 * shown.
	 */
	private boolean setValueForElement(ItemResourceUsage element, int elementVal, Long elementMax) {
		boolean success = false;
		// The null check has to come first because the later comparisons unbox elementMax.
		if (elementMax == null) {
			element.view.setVisibility(View.GONE);
		} else if (elementMax == -1) {
			element.view.setVisibility(View.VISIBLE);
			element.progressBar.setProgress(elementVal, elementMax, res.getString(
					R.string.LABEL_RESOURCE_USAGE_OF_UNLIMITED, elementVal));
			success = true;
		} else if (elementMax > 0) {
			element.view.setVisibility(View.VISIBLE);
			element.progressBar.setProgress(elementVal, elementMax, res.getString(
					R.string.LABEL_RESOURCE_USAGE, elementVal, elementMax));
			success = true;
		} else {
			element.view.setVisibility(View.GONE);
		}
		return success;
	}

	/**
	 * Treats the limit as seconds since the epoch: only a positive value is shown, as
	 * day.month.year in the device's default time zone; null, zero or negative hides the block.
	 * Returns true only when shown.
	 */
	private boolean setExpiration(Long expirationDate) {

		boolean success = false;

		LinearLayout expirationDateBlock = (LinearLayout) resourceUsageView
				.findViewById(R.id.expirationDateBlock);

		if (expirationDate != null && expirationDate > 0) {

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			// Seconds to milliseconds for Date, e.g. 86400 becomes 86400000, which is 02.01.1970
			// in UTC.
			Date date = new Date(expirationDate * 1000L);

			TextView expirationDateText = (TextView) expirationDateBlock
					.findViewById(R.id.expirationDateText);
			expirationDateText.setText(sdf.format(date));

			expirationDateBlock.setVisibility(View.VISIBLE);
			success = true;
		} else {
			expirationDateBlock.setVisibility(View.GONE);
		}

		return success;
	}

}
