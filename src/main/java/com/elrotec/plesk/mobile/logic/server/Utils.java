/*
 * Static helpers that share one Context, set through setContext, to show errors and toasts, build
 * bracketed error strings and read resources. showError with an Exception reduces it to text and
 * passes it to showError with a String. That method shows an alert dialog on the UI thread when
 * the context is an Activity, and only logs when no context is set. Resource readers use the
 * stored context directly, so setContext must come first. Dates go through a lazily built
 * formatter.
 */
package com.elrotec.plesk.mobile.logic.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    private static final String LOG_TAG = "Utils";
    private static Context ctx = null;
    private static SimpleDateFormat sdf;

    public static void setContext(Context context) {
        ctx = context;
    }

    public static void updateLocal() {
        // Call this after the default locale changes so month names follow it. getTimeString also
        // calls it on first use.
        sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
    }

    public static void showError(String error)
    {
        if (ctx != null) {
                if (ctx instanceof Activity) {
                    Activity a = (Activity) ctx;
                    // The dialog is built on the calling thread but shown from a Runnable posted
                    // to the activity's UI thread, where window operations must run.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(a);
                    builder.setTitle(R.string.DIALOG_LABEL_ERROR)
                        .setMessage(error)
                        .setCancelable(true)
                        .setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    a.runOnUiThread(new Runnable() {
                    	
						@Override
						public void run() {
							// By the time this runs the activity may be finishing or its window gone.
							try {
								builder.create().show();
							} catch (WindowManager.BadTokenException e) {
								Log.e(LOG_TAG, "Error: " + error);
								DLog.e(LOG_TAG, e);
							}
						}
					});
                }
        } else {
            Log.e(LOG_TAG, "Error: " + error);
        }
    }

    public static void showError(Exception e) {
        Log.e(LOG_TAG, "Catched exception:", e);

        // When the exception has no message, its full stack trace is captured into a string and
        // shown instead.
        String msg = e.getMessage();
        if (msg == null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(os));
            msg = os.toString();
        }

        showError(msg);
    }

    public static String buildErrStr(String module, int errCode, String errMessage) {
        // For example, module "Login", code 5 and message "timeout" give "[Login] (code 5)
        // timeout".
        return "[" + module + "] (code " + errCode + ") " + errMessage;
    }

    public static String buildErrStr(int resIdModule, int errCode, String errMessage) {
        return buildErrStr(ctx.getResources().getString(resIdModule), errCode, errMessage);
    }

    public static String buildErrStr(String str, String errMessage) {
        return "[" + str + "] " + errMessage;
    }

    public static String buildErrStr(int resId, String errMessage) {
        return buildErrStr(ctx.getResources().getString(resId), errMessage);
    }

    public static String buildErrStr(int resId, int resIdErrMessage) {
        return buildErrStr(ctx.getResources().getString(resId), 
                           ctx.getResources().getString(resIdErrMessage));
    }

    public static String buildErrStr(String method, String module, int errCode, String errMessage) {
        // Folds method and module into the bracket label, so "get", "domain", 3, "x" becomes "[get
        // domain error] (code 3) x".
        return buildErrStr(method + " " + module + " error", errCode, errMessage);
    }

    public static void showToast(String toast) {
        if (ctx != null) {
            try {
                // Uses the application context so the toast is not tied to one activity. Any
                // RuntimeException while making or showing the toast falls back to logging the
                // text.
                Toast toast_popup = Toast.makeText(ctx.getApplicationContext(), toast, Toast.LENGTH_LONG);
                toast_popup.show();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Toast: " + toast);
            }
        } else {
            Log.e(LOG_TAG, "Toast: " + toast);
        }
    }

    public static String getRString(int resId) {
        return ctx.getResources().getString(resId);
    }

    public static String getRString(int resId, Object ... args) {
        return ctx.getResources().getString(resId, args);
    }

    /**
     * Treats time as milliseconds since the epoch, as Date does, and formats it as abbreviated
     * month, day, year and 24-hour time.
     */
    public static String getTimeString(long time) {
        if (sdf == null) {
            updateLocal();
        }
        return sdf.format(new Date(time));
    }
    
    public static boolean isTablet() {
    	return ctx.getResources().getBoolean(R.bool.is_tablet);
    }
}
