/*
 * Dialog for naming a quick link and choosing its icon from a grid, either to add a new link or to
 * edit an existing one. newInstance stores the link's values and the account id in the arguments,
 * and newInstanceEdit adds an isEditing flag. onCreateDialog reads all of them back. A tap in the
 * grid writes the chosen icon position both to the field and back into the arguments. OK requires
 * a non-empty name, then adds a QuickLink to the account or updates the link keyed by hostname. It
 * finally logs an analytics event and dismisses.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.QuickLink;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

public class AddLinkDialogFragment extends DialogFragment
{
	private boolean isEditing = false;
	/**
	 * Icon drawables by position; iconPos is an index into this array, so changing the order
	 * changes which icon a stored position shows.
	 */
	public static Integer[] mIcons = { R.drawable.link_access, R.drawable.link_book,
								R.drawable.link_chat, R.drawable.link_cloud, R.drawable.link_date,
								R.drawable.link_domain, R.drawable.link_favorites, R.drawable.link_image,
								R.drawable.link_list, R.drawable.link_mail, R.drawable.link_permission,
								R.drawable.link_settings};
	
	private String hostname;
	private String name;
	private Account account;
	private boolean useCookie;
	private int iconPos;
	
	private EditText nameEdit;
	
	public static AddLinkDialogFragment newInstance(Account accountParam, String hostnameParam,
													String nameParam,
													boolean useCookieParam, int iconPosParam)
	{
		AddLinkDialogFragment dialogFragment = new AddLinkDialogFragment();
		// name prefills the edit box, and hostname is the key passed to addQuickLink and
		// updateQuickLink. They are kept in the arguments, so a fragment recreated by the framework
		// reads them back in onCreateDialog.
		Bundle args = new Bundle();
		args.putString("hostname", hostnameParam);
		args.putString("name", nameParam);
		args.putLong("accountId", accountParam.id);
		args.putBoolean("useCookie", useCookieParam);
		args.putInt("iconPos", iconPosParam);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	public static AddLinkDialogFragment newInstanceEdit(Account accountParam, String hostnameParam,
														String nameParam,
														boolean useCookieParam, int iconPosParam)
	{
		AddLinkDialogFragment dialogFragment = newInstance(accountParam,
															hostnameParam,
															nameParam,
															useCookieParam,
															iconPosParam);
		// The flag goes into the bundle that newInstance already set as arguments.
		dialogFragment.getArguments().putBoolean("isEditing", true);
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// All state is read from the arguments, so a recreated dialog restores the same values.
		hostname = getArguments().getString("hostname");
		name = getArguments().getString("name");
		account = Extras.getAccount(getArguments());
		useCookie = getArguments().getBoolean("useCookie");
		iconPos = getArguments().getInt("iconPos");
		isEditing = getArguments().getBoolean("isEditing");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(isEditing ? R.string.LABEL_EDIT_LINK :R.string.LABEL_ADD_LINK)
				.setPositiveButton(getString(isEditing ? R.string.BUTTON_OK : R.string.BUTTON_ADD),
						null)
				.setNegativeButton(getString(R.string.BUTTON_CANCEL), null);

		View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_link, null);
		nameEdit = (EditText) content.findViewById(R.id.linkNameEdit);
		nameEdit.setText(name);
		final GridView grid = (GridView) content.findViewById(R.id.gridview);
		// In single-choice mode setItemChecked marks the stored icon; an iconPos of 0, for
		// example, selects link_access.
		grid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		grid.setAdapter(new ImageAdapter(getActivity(), mIcons));
		grid.setItemChecked(iconPos, true);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
			{
				grid.setItemChecked(position, true);
				iconPos = position;
				// Also written into the arguments, so a recreated dialog keeps the new choice
				// instead of the original one.
				getArguments().putInt("iconPos", position);
			}
		});

		builder.setView(content);
		final AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		// The listener is attached after show, so a blank name keeps the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onOk())
				{
					if (isEditing)
					{
						editLink();
					}
					else
					{
						addLink();
					}
					dismiss();
				}
			}
		});
		return dialog;
	}
	
	/**
	 * Only the name is checked; an empty one shows a toast and returns false.
	 */
	private boolean onOk()
	{
		boolean result = false;
		if (nameEdit.length() == 0)
		{
			Toast.makeText(getActivity().getApplicationContext(),
							R.string.DIALOG_ERROR_BLANK_NAME,
							Toast.LENGTH_SHORT)
							.show();
			
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	private void addLink()
	{
		// useCookie and hostname come straight from the arguments; only the name and icon reflect
		// the user's input.
		QuickLink link = new QuickLink(hostname, nameEdit.getText().toString(), useCookie, iconPos);
		account.addQuickLink(link);
		
		FirebaseEvents.logEvent("add_link",
								"Android: UI_WebPlesk",
								"Add link",
								hostname);
	}
	
	private void editLink()
	{
		// Editing changes only the name and icon of the link found by hostname; useCookie is not
		// passed.
		account.updateQuickLink(hostname, nameEdit.getText().toString(), iconPos);
		
		FirebaseEvents.logEvent("edit_link",
								"Android: UI_WebPlesk",
								"Edit link",
								hostname);
	}
	
	/**
	 * Grid adapter that reuses convertView when given and sets each cell's image to the drawable
	 * id at that position.
	 */
	private class ImageAdapter extends ArrayAdapter<Integer>
	{
		private Context mContext;
		private Integer[] list;
		
		public ImageAdapter(Context context, Integer[] images)
		{
			super(context, 0, images);
			mContext = context;
			list = images;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = View.inflate(mContext, R.layout.grid_item_image, null);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.grid_icon);
			imageView.setImageResource(list[position]);
			return view;
		}
	}
	
}
