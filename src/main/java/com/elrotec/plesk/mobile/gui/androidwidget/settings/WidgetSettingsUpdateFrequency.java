/*
 * Configuration screen that offers the update periods from the update_frequency resource array as
 * radio buttons and returns the chosen period. The current period arrives in the "period" extra
 * and preselects the matching button. OK returns the widget id and the checked button's value
 * under "period", while Cancel or Back leaves the canceled result.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.settings;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;

public class WidgetSettingsUpdateFrequency extends FragmentActivity {

    private int appWidgetId = 0;
    private RadioGroup group;

    /**
     * RadioButton that carries its own period value, so the OK handler reads the value straight
     * from the checked view instead of looking it up by position.
     */
    private class WidgetRadioButton extends RadioButton {
        public int fraquansyValue = 0;

        public WidgetRadioButton(Context context) {
            super(context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_list);
        if (getActionBar() != null) {
            getActionBar().setLogo(ContextCompat.getDrawable(this, R.drawable.logo_with_padding));
        }

        Bundle extras = getIntent().getExtras();
        int period = 0;

        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // 0 when absent, which preselects nothing unless the array contains 0.
            period = extras.getInt("period", 0);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Set first, so leaving through Cancel or Back reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        TextView title = findViewById(R.id.settings_title);
        title.setText(getResources().getString(R.string.LABEL_UPDATE_FREQUENCY));

        Button buttonOk = findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                int radoiButtonID = group.getCheckedRadioButtonId();
                // The checked id belongs to a WidgetRadioButton, because the group holds only the
                // buttons added below.
                WidgetRadioButton btn = group.findViewById(radoiButtonID);

                result.putExtra("period", btn.fraquansyValue);

                setResult(RESULT_OK, result);
                finish();
            }
        });

        Button buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        group = findViewById(R.id.widget_radio_group);

        group.removeAllViews();

        // Each array entry becomes one button, labelled by WidgetsSettings.converFrequencyToString
        // and holding the raw number. For example, the entry equal to the incoming period is the
        // one that starts checked.
        int[] frequencies = getResources().getIntArray(R.array.update_frequency);

        String[] stringFraquency = new String[frequencies.length];

        for (int i = 0; i < frequencies.length; i++) {
            stringFraquency[i] = WidgetsSettings.converFrequencyToString(this, frequencies[i]);

            WidgetRadioButton radioButton = new WidgetRadioButton(this);

            radioButton.setText(stringFraquency[i]);
            radioButton.fraquansyValue = frequencies[i];

            group.addView(radioButton);

            // Checked after addView, so the button already has the id RadioGroup assigns to new
            // children.
            if (period == frequencies[i])
                group.check(radioButton.getId());
        }
    }
}
