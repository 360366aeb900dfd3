/*
 * Dialog for adding an account, or for editing one when it is built with newInstance(Account).
 * onCreateDialog resolves the account id from the arguments through Extras.getAccount. If an
 * account is found, the title and button read as edit and the hostname and login are prefilled,
 * while the password field stays empty. The button listeners are attached after builder.show(), so
 * the positive button does not dismiss on its own. It checks all three fields through onOk and
 * only then asks App to add or edit, hides the keyboard and dismisses.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;

public class AddDialogFragment extends DialogFragment
{
	/**
	 * null means add mode; set from the arguments in onCreateDialog.
	 */
	private Account account = null;
	
	private EditText nameEdit;
	private EditText loginEdit;
	private EditText passwdEdit;
	
	
	public static AddDialogFragment newInstance(Account account)
	{
		AddDialogFragment dialogFragment = new AddDialogFragment();
		// Kept in the arguments, so a fragment recreated by the framework still edits this account.
		Bundle args = new Bundle();
		args.putLong("accountId", account.id);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	public static AddDialogFragment newInstance()
	{
		// Creates no arguments, so account stays null and the dialog adds a new account.
		return new AddDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (getArguments() != null)
		{
			account = Extras.getAccount(getArguments());
		}
		// The builder's button listeners are null; the real ones are attached after show, so
		// invalid input leaves the dialog open.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(account == null ?
									R.string.DIALOG_LABEL_ADD_ACCOUNT :
									R.string.DIALOG_LABEL_EDIT_ACCOUNT)
				.setPositiveButton(account != null ?
										R.string.BUTTON_OK :
										R.string.BUTTON_ADD,
						null)
				.setNegativeButton(R.string.BUTTON_CANCEL, null);

		View content = getActivity().getLayoutInflater().inflate(R.layout.add_account, null);
		nameEdit = (EditText) content.findViewById(R.id.serverNameEdit);
		loginEdit = (EditText) content.findViewById(R.id.serverLoginEdit);
		passwdEdit = (EditText) content.findViewById(R.id.serverPasswordEdit);
		
		passwdEdit.setTypeface(Typeface.DEFAULT);
		
		if(account != null)
		{
			nameEdit.setText(account.hostname);
			loginEdit.setText(account.login);
		}
		
		builder.setView(content);
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager)AddDialogFragment.this.getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				AddDialogFragment.this.dismiss();
			}
		});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Acts only when the fragment is shown as a dialog.
				if (getShowsDialog())
				{
					if (onOk())
					{
						String name = nameEdit.getText().toString();
						String login = loginEdit.getText().toString();
						String passwd = passwdEdit.getText().toString();

						// Add mode creates a new account from the three fields; edit mode passes
						// the existing account along with the new values.
						if(account == null)
						{
							App.getInstance().addAccount(name, login, passwd);
						}
						else
						{
							App.getInstance().editAccount(account, name, login, passwd);
						}
						InputMethodManager imm = (InputMethodManager)AddDialogFragment.this.getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						AddDialogFragment.this.dismiss();
					}
				}
			}
		});
		return dialog;
	}
	
	/**
	 * Each field is checked separately, so several empty fields each raise a toast; an empty login
	 * and password, for example, show two toasts and return false.
	 */
	boolean onOk()
	{
		boolean result = true;
		if (nameEdit.length() == 0)
		{
			Toast.makeText(getActivity().getApplicationContext(), R.string.DIALOG_ERROR_BLANK_HOSTNAME,Toast.LENGTH_SHORT)
					.show();

			result = false;
		}
		if (loginEdit.length() == 0)
		{
			Toast.makeText(getActivity().getApplicationContext(), R.string.DIALOG_ERROR_BLANK_LOGIN,Toast.LENGTH_SHORT)
					.show();

			result = false;
		}
		if (passwdEdit.length() == 0)
		{
			Toast.makeText(getActivity().getApplicationContext(), R.string.DIALOG_ERROR_BLANK_PASSWORD,Toast.LENGTH_SHORT)
			.show();

			result = false;
		}
		return result;
	}


}
