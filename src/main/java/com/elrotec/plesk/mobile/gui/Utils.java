/*
 * Static helpers for the GUI: confirmation and error dialogs, short success toasts, and MD5 hex
 * digests of a file's content or of a name string. Each showError overload turns resource IDs into
 * text and ends in the three-argument CharSequence version, which alone builds the dialog. The
 * variants with details first join message and details through formatDetailedMessage. The two hash
 * methods share the same byte-to-hex conversion, and both return an empty string when anything
 * fails.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Utils {

	/**
	 * Asks for confirmation first: only the Delete button removes the quick link from the account
	 * and logs the deletion with its URL, while Cancel just closes the dialog.
	 */
	public static void showDeleteLinkDialog(final Context context, final Account account, final String url) {
		new AlertDialog.Builder(context)
			.setTitle(R.string.LABEL_DELETE_LINK)
			.setMessage(R.string.LABEL_DELETE_CONFIRM)
			.setPositiveButton(R.string.BUTTON_DELETE, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					account.removeQuickLink(url);
					FirebaseEvents.logEvent("delete_link", "Android: UI_WebPlesk", "Delete link", url);
				}
			})
			.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        })
			.show();
	}

	public static void showError(Context context, CharSequence message) {
		// Passes a null title, so the dialog carries only the message.
		showError(context, null, message);
	}

	public static void showError(Context context, int messageResId) {
		showError(context, context.getText(messageResId));
	}

	/**
	 * Builds the dialog that every other showError overload ends in; it can be dismissed with back
	 * as well as with OK, and OK only closes it.
	 */
	public static void showError(Context context, CharSequence title, CharSequence message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void showError(Context context, int titleResId, int messageResId) {
		showError(context, context.getText(titleResId), context.getText(messageResId));
	}

	public static void showError(Context context, int titleResId, CharSequence message) {
		showError(context, context.getText(titleResId), message);
	}

	public static void showError(Context context, CharSequence title, int messageResId) {
		showError(context, title, context.getText(messageResId));
	}

	public static void showError(Context context, CharSequence title, String message, String details) {
		showError(context, title, formatDetailedMessage(message, details));
	}

	public static void showError(Context context, int titleResId, String message, String details) {
		showError(context, context.getText(titleResId), message, details);
	}

	public static void showError(Context context, CharSequence title, int messageResId, String details) {
		showError(context, title, context.getString(messageResId), details);
	}

	public static void showError(Context context, int titleResId, int messageResId, String details) {
		showError(context, context.getText(titleResId), context.getString(messageResId), details);
	}

	/**
	 * Appends details on a new line, e.g. ("Upload failed", "timeout") gives "Upload failed", a
	 * line break, then "timeout"; with null details the message comes back unchanged.
	 */
	public static String formatDetailedMessage(String message, String details) {
		if(details != null) {
			message += "\n" + details;
		}
		return message;
	}

	public static void showSuccess(Context context, CharSequence message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showSuccess(Context context, int messageResId) {
		showSuccess(context, context.getText(messageResId));
	}

	/**
	 * Streams the file in 4096-byte chunks into an MD5 digest and renders the 16-byte hash as 32
	 * lowercase hex characters; a missing or unreadable file yields an empty string.
	 */
	public static String getMD5HashForFile(File f) {
		final char[] HEX_ALPHABET = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};

		String result = "";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
	        byte[] dataBytes = new byte[4096];

	        MessageDigest md = MessageDigest.getInstance("MD5");

	        int offset = 0;
	        // read returns how many bytes it actually filled, so only that many are fed to the
	        // digest; feeding the whole buffer would hash stale bytes left over from the previous
	        // chunk after a short last read.
	        while ((offset = fis.read(dataBytes)) != -1) {
	        	md.update(dataBytes, 0, offset);
	        }
	        byte[] hash = md.digest();

	        StringBuilder sb = new StringBuilder(32);
	        for (int i = 0 ; i < hash.length ; i++) {
	            // Masking with 0x0F undoes the sign extension of the byte: for (byte)0xA3 = -93,
	            // -93 >> 4 is -6 and -6 & 0x0F is 10, giving 'a', then -93 & 0x0F is 3, giving
	            // '3'.
	            sb.append(HEX_ALPHABET[((hash[i] >> 4) & 0x0F)]).append(HEX_ALPHABET[(hash[i] & 0x0F)]);
	        }
		    result = sb.toString();
		} catch (Exception e) {
			result = "";
		} finally {
			try {fis.close();} catch (Exception e) {}
		}

		return result;
	}

	/**
	 * Hashes the bytes of the name string, taken in the platform default charset, and renders them
	 * the same way as getMD5HashForFile; a null name throws inside the try and yields an empty
	 * string.
	 */
	public static String getMD5HashForFileName(String fileName) {
		final char[] HEX_ALPHABET = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};

		String result = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
	        md.update(fileName.getBytes());
	        byte[] hash = md.digest();

	        StringBuilder sb = new StringBuilder(32);
	        for (int i = 0 ; i < hash.length ; i++) {
	            sb.append(HEX_ALPHABET[((hash[i] >> 4) & 0x0F)]).append(HEX_ALPHABET[(hash[i] & 0x0F)]);
	        }
	        result = sb.toString();
		} catch (Exception e) {
		}
		
		return result;
	}

}
