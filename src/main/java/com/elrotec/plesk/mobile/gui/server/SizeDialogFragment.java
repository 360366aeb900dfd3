/*
 * Lets the user pick a size from an integer array resource and reports the choice to a target
 * fragment. newInstance stores the target in the arguments through FragmentManager.putFragment,
 * and both dialogs fetch it back with getFragment. A target that does not implement
 * OnSizeSelectedListener triggers a ClassCastException with an explanatory message. The value -1
 * replaces this dialog with OtherSizeDialogFragment, which receives the same arguments and asks
 * for a typed number.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elrotec.plesk.mobile.R;

public class SizeDialogFragment extends DialogFragment {

	public interface OnSizeSelectedListener {
	    public void onSizeSelected(int size, String name);
	}

	static public SizeDialogFragment newInstance(Fragment target) {
		SizeDialogFragment dialog = new SizeDialogFragment();
		Bundle args = new Bundle();
		target.getFragmentManager().putFragment(args, "listener", target);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Maps -1 to "other...", 0 to "unlimited" and any other value to a count, for example 50 to
	 * "50 items". The Resources overload uses localized strings and formats the count with
	 * LABEL_CACHE_FORMAT.
	 */
	static public String sizeToString(int val) {
		if (val == -1) {
			return "other...";
		} else if (val == 0) {
			return "unlimited";
		} else {
			return val + " items";
		}
	}

	static public String sizeToString(int val, Resources resources) {
		if (val == -1) {
			return resources.getString(R.string.LABEL_OTHER);
		} else if (val == 0) {
			return resources.getString(R.string.LABEL_UNLIMITED);
		} else {
			return String.format(resources.getString(R.string.LABEL_CACHE_FORMAT), val);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Resources res = getResources();

		// Labels are built in the same order as the codes, so the clicked index which selects both
		// the value and its label.
		final int[] items = res.getIntArray(R.array.items_codes);

		final String[] itemsStr = new String[items.length];
		for (int i = 0; i < items.length; i++)
			itemsStr[i] = sizeToString(items[i], res);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.LABEL_CACHE_SIZE);
		builder.setItems(itemsStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// -1 means "other": ask for a custom size
				if (items[which] == -1) {
					// Removing this dialog and showing the input dialog in one transaction swaps
					// one for the other.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(SizeDialogFragment.this);
					DialogFragment newFragment = new OtherSizeDialogFragment();
					newFragment.setArguments(getArguments());
					newFragment.show(ft, null);
				} else {
					Fragment listener = getFragmentManager().getFragment(getArguments(), "listener");

					try {
						((OnSizeSelectedListener) listener).onSizeSelected(items[which], itemsStr[which]);
					} catch (ClassCastException e) {
						throw new ClassCastException(listener.toString() + " must implement SizeDialogFragment.OnSizeSelectedListener");
					}
				}
			}
		});

		return builder.create();
	}

	static public class OtherSizeDialogFragment extends DialogFragment {

		private EditText h_size_edit;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			h_size_edit = new EditText(getActivity());
			h_size_edit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			// DigitsKeyListener.getInstance() accepts only the digits 0 to 9, with no sign or
			// decimal point.
			h_size_edit.setKeyListener(DigitsKeyListener.getInstance());

			if (savedInstanceState != null)
				h_size_edit.setText(savedInstanceState.getCharSequence("text"));

			builder.setTitle(R.string.LABEL_CACHE_SIZE);
			builder.setView(h_size_edit);
			builder.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked OK
					int val = -1;
					try {
						val = Integer.parseInt(h_size_edit.getText().toString());
					} catch (NumberFormatException e) { /* nothing */
					}

					if (val > 0) {
						Fragment listener = getFragmentManager().getFragment(getArguments(), "listener");

						try {
							((OnSizeSelectedListener) listener).onSizeSelected(val, sizeToString(val, getResources()));
						} catch (ClassCastException e) {
							throw new ClassCastException(listener.toString() + " must implement SizeDialogFragment.OnSizeSelectedListener");
						}
					}
				}
			});

			Dialog dialog = builder.create();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			return dialog;
		}

		/**
		 * Saves the typed text so that onCreateDialog can restore it when the dialog is recreated.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putCharSequence("text", h_size_edit.getText());
		}

	}

}
