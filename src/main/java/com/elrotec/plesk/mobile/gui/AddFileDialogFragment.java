/*
 * Prompts for a name to create a file or a directory, or to rename an entry when a current name is
 * passed. createNewFile chooses between file and directory wording, and a non-null
 * fileNameForRename switches to rename mode. On OK the name is validated and then forwarded to a
 * FileManagerProvider, found on the host activity or on the target fragment. The dialog is then
 * dismissed.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elrotec.plesk.mobile.R;

public class AddFileDialogFragment extends DialogFragment
{
	/**
	 * true for a file and false for a directory; in rename mode it only chooses the title, hint
	 * and error texts.
	 */
	private boolean createNewFile;
	/**
	 * Current name of the entry to rename; null means create.
	 */
	private String fileNameForRename = null;
	
	private EditText fileNameText;
	
	public static AddFileDialogFragment newInstance(boolean createNewFileParam)
	{
		AddFileDialogFragment dialogFragment = new AddFileDialogFragment();
		dialogFragment.createNewFile = createNewFileParam;
		return dialogFragment;
	}
	
	public static AddFileDialogFragment newInstance(boolean createNewFileParam, String fileName)
	{
		AddFileDialogFragment dialogFragment = new AddFileDialogFragment();
		dialogFragment.createNewFile = createNewFileParam;
		dialogFragment.fileNameForRename = fileName;
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.BUTTON_OK, null);
		builder.setNegativeButton(R.string.BUTTON_CANCEL, null);
		
		View content = getActivity().getLayoutInflater().inflate(R.layout.create_file_dialog, null);
		
		fileNameText = (EditText) content.findViewById(R.id.file_name);
		if (createNewFile)
		{
			builder.setTitle(fileNameForRename == null ?
									R.string.DIALOG_LABEL_CREATE_FILE :
									R.string.DIALOG_LABEL_RENAME_FILE);
			fileNameText.setHint(R.string.PLACEHOLDER_FILE_NAME);
		}
		else
		{
			builder.setTitle(fileNameForRename == null ? R.string.DIALOG_LABEL_CREATE_DIR :
									R.string.DIALOG_LABEL_RENAME_DIR);
			fileNameText.setHint(R.string.PLACEHOLDER_DIR_NAME);
		}
		builder.setView(content);
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		// Only the positive button gets a listener after show, so OK stays open on bad input while
		// Cancel keeps the default dismiss.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onOkListener);
		return dialog;
	}
	
	private View.OnClickListener onOkListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// An empty name is rejected with a toast, and the dialog stays open.
			if (fileNameText.length() == 0)
			{
				if (createNewFile)
				{
					Toast.makeText(getActivity(), R.string.DIALOG_ERROR_BLANK_FILE_NAME,Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					Toast.makeText(getActivity(), R.string.DIALOG_ERROR_BLANK_DIR_NAME,Toast.LENGTH_SHORT)
							.show();
				}
			}
			else if(fileNameText.getText().toString().equalsIgnoreCase(".") ||
					fileNameText.getText().toString().equalsIgnoreCase(".."))
			{
				// Reached for names that are exactly "." or "..", which name the current and
				// parent directory; the dialog stays open.
				if (createNewFile)
				{
					Toast.makeText(getActivity(), R.string.DIALOG_ERROR_WRONG_FILE_NAME, Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					Toast.makeText(getActivity(), R.string.DIALOG_ERROR_WRONG_DIR_NAME, Toast.LENGTH_SHORT)
							.show();
				}
			}
			else
			{
				String fileName = fileNameText.getText().toString();
				
				// Without a provider the name is not passed anywhere, yet the dialog still
				// dismisses.
				if (getFileManagerProvider() != null)
				{
					if (fileNameForRename == null) {
						if (createNewFile)
						{
							getFileManagerProvider().createNewFileOnFTPServer(fileName);
						}
						else
						{
							getFileManagerProvider().createNewDirectoryOnFTPServer(fileName);
						}
					}
					else {
						// Rename passes the old and the new name and does not look at
						// createNewFile.
						getFileManagerProvider().renameFileOnFTPServer(fileNameForRename, fileName);
					}
				}
				dismiss();
			}
		}
	};
	
	/**
	 * The activity is checked first, so an activity implementing the interface wins over the
	 * target fragment; returns null when neither implements it.
	 */
	private FileManagerAdapter.FileManagerProvider getFileManagerProvider()
	{
		if (getActivity() instanceof FileManagerAdapter.FileManagerProvider)
		{
			return (FileManagerAdapter.FileManagerProvider) getActivity();
		}
		
		if (getTargetFragment() instanceof FileManagerAdapter.FileManagerProvider)
		{
			return (FileManagerAdapter.FileManagerProvider) getTargetFragment();
		}
		
		return null;
	}
}
