/*
 * Counts app launches in the "apprater" preferences and, once both the launch and day limits are
 * met, shows a three-button dialog asking for a store rating. app_launched keeps the counter and
 * the first-launch time. showRateDialog gets the same uncommitted editor, so its buttons can
 * either stop the prompts for good or restart the wait. Each call to app_launched counts as one
 * launch.
 */
package com.elrotec.plesk.mobile.gui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;

public class AppRater {
    private final static String APP_TITLE = "Plesk Mobile"; // App Name
    private final static String APP_PNAME = "com.elrotec.plesk.manager"; // Package Name

    private final static int DAYS_UNTIL_PROMPT = 4; // Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 4; // Min number of launches

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once the store button or the never-ask button has stored this flag, nothing is counted
        // or shown again.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first-launch time is stored yet, so the current time becomes the start of
        // the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Both limits must hold; with four days the window is 4*24*60*60*1000 = 345,600,000
            // ms, which still fits in int arithmetic. Until a button is pressed, every later
            // launch passes this check again and shows the dialog.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // Dialog.show() returns at once, so this apply runs right after the dialog appears and
        // saves the new count and date. Later button clicks write through the same editor.
        editor.apply();
    }

    /**
     * The editor may be null; then the buttons only open the store or dismiss, without recording a
     * choice.
     */
    public static void showRateDialog(final Context mContext,
                                      final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(APP_TITLE);


        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(
                String.format(
                        mContext.getResources().getString(R.string.DESCRIPTION_ASK_RATE_APP)
                )
        );
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText(String.format(mContext.getResources().getString(R.string.BUTTON_GOOGLE_PLAY)));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                // Opens the store listing through the market: scheme for the fixed package name,
                // after the never-ask flag has already been applied.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(String.format(mContext.getResources().getString(R.string.BUTTON_NOT_NOW)));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting both the first-launch time and the count forces a full new wait before
                // the next prompt: four more launches and four days.
                if (editor != null) {
                    Long date_firstLaunch = System.currentTimeMillis();
                    editor.putLong("date_firstlaunch", date_firstLaunch);
                    editor.putLong("launch_count", 0);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText(String.format(mContext.getResources().getString(R.string.BUTTON_NOT_ASK_AGAIN)));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
