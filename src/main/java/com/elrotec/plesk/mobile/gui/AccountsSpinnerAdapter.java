/*
 * Adapts the account list for the spinner and adds one extra position at index size() that acts as
 * a footer. In the collapsed view, that footer position shows the activity's selected account, or
 * an add-account entry when none is selected. Every other position shows the hostname and login of
 * its account. The dropdown inflates a fresh row per position with an options button whose tag
 * carries the account id. Tapping that button opens a QuickAction popup whose items open edit,
 * change-password or delete dialogs. The context must be a MainActivity, because several paths
 * cast it.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.widget.ActionItem;
import com.elrotec.plesk.mobile.gui.widget.QuickAction;
import com.elrotec.plesk.mobile.logic.Account;

import java.util.List;

/**
 * Holds a list of accounts in order to display one item in the collapsed spinner view and a customized dropdown view.
 * The dropdown displays account information + an options button (edit, change password, delete),
 * followed by a footer entry for adding a new account.
 */
public class AccountsSpinnerAdapter extends BaseAdapter
{

	/**
	 * Sentinel returned by getItem for the extra last position, so callers can tell it apart by
	 * identity.
	 */
	public static final Object FOOTER = new Object();
	
	private Context context;
	private int layoutResID;
	private List<Account> internalList;

	public AccountsSpinnerAdapter(Context context, int layoutResID, List<Account> list)
	{
		this.context = context;
		this.layoutResID = layoutResID;
		this.internalList = list;
	}
	
	@Override
	public int getCount()
	{
		// One more than the number of accounts, for the footer row; an empty list still gives a
		// count of 1.
		return internalList.size() + 1;
	}

	@Override
	public Object getItem(int position)
	{
		if (position < internalList.size()) {
			return internalList.get(position);
		}
		return FOOTER;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift when accounts are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Account account = null;
		// Footer position in the collapsed view: with 3 accounts, position 3 shows the selected
		// account, and shows the add entry only when none is selected.
		if (position == internalList.size()) {
			account = ((MainActivity)context).getSelectedAccount();
			
			if (account == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh add-account entry is inflated each time, and tapping it opens the add
				// dialog through the activity's fragment manager.
				View entry = inflater.inflate(R.layout.list_item_new_account, parent, false);
				entry.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AddDialogFragment addAccountDialog = new AddDialogFragment();
						addAccountDialog.show(((MainActivity)context).getFragmentManager(), "");
					}
				});
				
				return entry;
			}
		}
		else {
			account = internalList.get(position);
		}

		// A recycled new-account entry has no hostname and login views, so it is not reused.
		if (convertView == null || convertView.findViewById(R.id.hostname) == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_account_item_title, parent, false);
		}

		TextView hostname = (TextView) convertView.findViewById(R.id.hostname);
		TextView login = (TextView) convertView.findViewById(R.id.login);

		hostname.setText(account.hostname);
		login.setText(account.login);
		
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getCustomDropDownView(position, convertView, parent);
	}
	
	public View getCustomDropDownView(int position, View convertView, ViewGroup parent)
	{
		// The footer row in the dropdown is inflated without a click listener of its own.
		if (position == internalList.size())
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_new_account, parent, false);
			return convertView;
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused here, so every dropdown row is inflated from scratch.
		convertView = inflater.inflate(layoutResID, parent, false);

		ImageButton options = (ImageButton) convertView.findViewById(R.id.button);
		// Kept non-focusable so the row itself can still take the selection.
		options.setFocusable(false);
		options.setOnClickListener(popupOptionsClickListener);

		TextView hostname = (TextView) convertView.findViewById(R.id.hostname);
		TextView login = (TextView) convertView.findViewById(R.id.login);

		Account account = internalList.get(position);

		hostname.setText(account.hostname);
		login.setText(account.login);
		options.setVisibility(View.VISIBLE);
		// The tag holds the boxed long id that popupOptionsClickListener reads back.
		options.setTag(account.id);
		
		return convertView;
	}
	
	public View.OnClickListener popupOptionsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Unboxes the Long tag set in getCustomDropDownView; the popup is anchored to the
			// spinner's first child, because pos is fixed at 0.
			long id = (Long) view.getTag();
			int pos = 0;
			MainActivity mainActivity = (MainActivity) context;
			showPopupOptions(id, mainActivity.mSpinner.getChildAt(pos), view);
		}
	};
	
	private void showPopupOptions(long id, View anchor, View parentView)
	{
		// The account is looked up by id through App and kept final so the item listener can reach
		// it.
		final Account account = App.getInstance().getAccountById(id);
		
		final Activity activity = (Activity) context;

		QuickAction quickAction = new QuickAction(context, QuickAction.VERTICAL);
		
		// Action ids 1, 2 and 3 match the switch cases below; change password (2) is added only
		// for non-root accounts, so a root account's popup has two items.
		quickAction.addActionItem(new ActionItem(1, context.getString(R.string.BUTTON_EDIT)));
		
		if (!account.isRoot())
		{
			quickAction.addActionItem(new ActionItem(2, context.getString(R.string.BUTTON_CHANGE_PASSWORD)));
		}
		quickAction.addActionItem(new ActionItem(3, context.getString(R.string.BUTTON_DELETE)));
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				FragmentManager fm = activity.getFragmentManager();
				// Each case shows a dialog built for the same account; any other id does nothing.
				switch (actionId)
				{
					case 1:
					{
						// edit
						// here we need to open AddDialogFragment with specified params
						AddDialogFragment dialog = AddDialogFragment.newInstance(account);
						dialog.show(fm, null);
						break;
					}
					case 2:
					{
						// change password
						ChangePasswordDialogFragment dialog = ChangePasswordDialogFragment.newInstance(account);
						dialog.show(fm, null);
						break;
					}
					case 3:
					{
						// delete
						DeleteDialogFragment dialog = DeleteDialogFragment.newInstance(account);
						dialog.show(fm, null);
						break;
					}
				}
			}
		});
		
		quickAction.show(anchor, parentView);
	}

}
