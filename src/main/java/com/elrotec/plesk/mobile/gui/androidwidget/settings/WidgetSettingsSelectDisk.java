/*
 * Configuration screen that lists the disks of one server as radio buttons and returns the
 * position of the chosen disk. The server id and the position to preselect come in the launching
 * extras. OK sends back the widget id and that position under
 * ServerPleskWidgetProvider.SELECTED_DISK_WIDGET, while Cancel or Back leaves the canceled result.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.settings;

import android.appwidget.AppWidgetManager;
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
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.androidwidget.ServerPleskWidgetProvider;
import com.elrotec.plesk.mobile.logic.server.ServerStat;

import java.util.ArrayList;
import java.util.List;

public class WidgetSettingsSelectDisk extends FragmentActivity {

    /**
     * Extra key for the position of the disk to preselect.
     */
    public static final String DEVICE_ID = "deviceID";

    private int appWidgetId = 0;
    private RadioGroup group;
    private List<RadioButton> listButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_list);
        if (getActionBar() != null) {
            getActionBar().setLogo(ContextCompat.getDrawable(this, R.drawable.logo_with_padding));
        }

        Bundle extras = getIntent().getExtras();
        long serverID = 0;
        int selectedDeviceIndex = 0;

        if (extras != null) {
            // INVALID_APPWIDGET_ID is the fallback, so an intent without a widget id finishes
            // immediately.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            serverID = extras.getLong("id", 0);
            selectedDeviceIndex = extras.getInt(DEVICE_ID, 0);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Set before any button is shown, so that leaving by Cancel or Back reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        TextView title = findViewById(R.id.settings_title);
        title.setText(getResources().getString(R.string.LABEL_SELECT_DISK_FROM_LIST));

        Button buttonOk = findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                result.putExtra(ServerPleskWidgetProvider.SELECTED_DISK_WIDGET, getCheckedDeviceID());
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

        // Clears any children the layout holds, so the group contains only the disk buttons added
        // below.
        group.removeAllViews();

        // The server id is 0 here when the intent carried no extras.
        ServerStat stat = App.getInstance().getServerById(serverID).getStat();

        listButtons = new ArrayList<>();

        int index = 0;

        // Buttons are added in device order, so a button's position in listButtons equals its
        // device's position. For example, with three devices and selectedDeviceIndex 1, the second
        // button starts checked.
        for (ServerStat.Device device : stat.getDevices()) {
            RadioButton btn = new RadioButton(this);
            btn.setText(device.getName());
            group.addView(btn);
            listButtons.add(btn);

            if (selectedDeviceIndex == index) {
                // check runs after addView, when the button carries the id RadioGroup gives to
                // children added without one.
                group.check(btn.getId());
            }
            index++;
        }
    }

    /**
     * Returns the position of the checked button in listButtons, which is the device position
     * rather than a view id, or -1 when nothing is checked.
     */
    private long getCheckedDeviceID() {
        int checkedID = group.getCheckedRadioButtonId();

        int index = 0;
        for (RadioButton btn : listButtons) {
            if (btn.getId() == checkedID) {
                return index;
            }
            index++;
        }

        return -1;
    }
}
