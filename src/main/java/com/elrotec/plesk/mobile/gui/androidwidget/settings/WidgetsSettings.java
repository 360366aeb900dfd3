/*
 * Configuration screen shown when a home-screen widget is placed. It reads the widget id, server
 * id, refresh period and disk-widget flag from the launching intent, and lets the user change each
 * through picker activities started for result; the choices are kept in fields. onUpdate redraws
 * the rows from those fields after a change. Confirming registers and draws the widget through the
 * class that matches the widget's label, schedules background refresh work and returns RESULT_OK
 * with the widget and server ids; any other exit leaves the RESULT_CANCELED set in onCreate.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.settings;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.androidwidget.DiskUsageWidget;
import com.elrotec.plesk.mobile.gui.androidwidget.DiskUsageWidgetChart;
import com.elrotec.plesk.mobile.gui.androidwidget.ServerPleskWidgetProvider;
import com.elrotec.plesk.mobile.gui.androidwidget.StatWidget;
import com.elrotec.plesk.mobile.gui.androidwidget.StatWidgetChart;
import com.elrotec.plesk.mobile.gui.androidwidget.TrafficWidget;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.worker.ServerWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.WorkManagerHelper;

public class WidgetsSettings extends FragmentActivity {
    /**
     * Extra keys shared with the picker activities and the update work; the server id travels as a
     * long under EXTRA_DATA_ID.
     */
    public static final String EXTRA_DATA_ID = "id";
    public static final String EXTRA_FREQUENCY_PERIOD = "period";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell which
     * picker answered.
     */
    private static final int SERVER_SELECTED = 1;
    private static final int FREQUENCY_TIME_SELECTED = 2;
    private static final int DISK_SELECTED = 3;

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id, in which case
     * onCreate closes the screen at once.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private TextView hostname;
    private TextView frequency;
    private TextView diskName;
    private View device, emptyView, settingsList;
    private Button buttonOk;

    /**
     * Chosen server; null until one is picked or passed in, and onUpdate enables the OK button
     * only while it is set.
     */
    private Server server = null;
    /**
     * Refresh period in minutes, where 0 means manual refresh only.
     */
    private int frequencyPeriod = 0;
    /**
     * Index into the chosen server's device list from getStat().getDevices().
     */
    private int selectedDisk = 0;
    /**
     * Set from the IS_SELECT_DISK_WIDGET extra; decides whether onUpdate shows or hides the disk
     * row.
     */
    private boolean isSelectedDiskWidget = false;

    /**
     * Turns a period in minutes into a label: 0 gives the manual label, 1 to 59 the minutes
     * format, and 60 or more the hours format with integer division, so 60 shows 1 hour and 150
     * shows 2 hours.
     */
    public static String converFrequencyToString(Context context, int frequencyPeriod) {
        String result = null;
        if (frequencyPeriod > 60) {
            result = String.format(context.getResources().getString(R.string.LABEL_REFRESH_EVERY_HOURS), frequencyPeriod / 60);
        } else if (frequencyPeriod == 0) {
            result = context.getResources().getString(R.string.LABEL_MANUAL);
        } else if (frequencyPeriod < 60) {
            result = String.format(context.getResources().getString(R.string.LABEL_REFRESH_EVERY_MINUTES), frequencyPeriod);
        } else if (frequencyPeriod == 60) {
            result = String.format(context.getResources().getString(R.string.LABEL_REFRESH_EVERY_HOURS), frequencyPeriod / 60);
        }
        return result;
    }

    /**
     * Redraws the server, disk and empty-state rows from the current fields; call it after any
     * change to server or isSelectedDiskWidget.
     */
    private void onUpdate() {
        if(server != null) {
            hostname.setText(server.card.getName());
            buttonOk.setEnabled(true);
            if(isSelectedDiskWidget) {
                device.setVisibility(View.VISIBLE);
                if (server.getStat() != null) {
                    // A negative index is reset to 0 before it is used to look up the device name.
                    if (selectedDisk < 0) {
                        selectedDisk = 0;
                    }
                    String name = String.format(getResources().getString(R.string.LABEL_SELECTED_DISK_NAME),
                            server.getStat().getDevices().get(selectedDisk).getName());
                    diskName.setText(name);
                } else {
                    diskName.setText(getResources().getString(R.string.LABEL_NO_DISKS));
                }
            } else {
                device.setVisibility(View.GONE);
                diskName.setText("");
            }
        } else {
            hostname.setText("");
            buttonOk.setEnabled(false);
        }
        // When no servers exist at all, the settings list is swapped for the empty view whatever
        // the selection.
        if(App.getInstance().getServerList().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            settingsList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            settingsList.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Expects server to be set, which holds because only the OK button calls this and onUpdate
     * enables that button only with a server.
     */
    private void setResultAndFinish() {
        Intent intent = new Intent();
        // The widget id is returned in the result so the widget host can match the configuration
        // to the widget it placed.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(EXTRA_DATA_ID, server.card.getID());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case SERVER_SELECTED:
                    // The server picker returns the id as a long; -1, also the default when the
                    // extra is absent, clears the selection and onUpdate then disables OK.
                    int item = (int) data.getLongExtra(EXTRA_DATA_ID, -1);
                    if(item>=0) {
                        server = App.getInstance().getServerById(item);
                    } else {
                        server = null;
                    }
                    onUpdate();
                    break;
                case FREQUENCY_TIME_SELECTED:
                    // A missing extra falls back to 0, which shows the manual label.
                    frequencyPeriod = data.getIntExtra(EXTRA_FREQUENCY_PERIOD, 0);
                    frequency.setText(converFrequencyToString(this, frequencyPeriod));
                    break;
                case DISK_SELECTED:
                    // Shows the bare device name here, not the LABEL_SELECTED_DISK_NAME format
                    // that onUpdate applies.
                    // The picker returns the position as a long.
                    selectedDisk = (int) data.getLongExtra(ServerPleskWidgetProvider.SELECTED_DISK_WIDGET, 0);
                    diskName.setText(server.getStat().getDevices().get(selectedDisk).getName());
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_settings);
        // getActionBar returns null when the theme has no framework action bar, so the logo is set
        // only when one exists.
        if(getActionBar()!=null) {
            getActionBar().setLogo(ContextCompat.getDrawable(this, R.drawable.logo_with_padding));
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
            // The server id arrives as a long and is narrowed to int for getServerById; -1 means
            // no preselected server.
            final int item = (int) extras.getLong(EXTRA_DATA_ID, -1);
            frequencyPeriod = extras.getInt(EXTRA_FREQUENCY_PERIOD, 0);
            isSelectedDiskWidget = extras.getBoolean(ServerPleskWidgetProvider.IS_SELECT_DISK_WIDGET, false);
            if(item>=0) {
                server = App.getInstance().getServerById(item);
            }
        }

        // Without a valid widget id there is nothing to configure, so the screen closes before any
        // view is wired.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // Set early so that back, cancel or any exit other than OK tells the widget host the
        // configuration was abandoned, and the host then drops the widget.
        setResult(RESULT_CANCELED);

        findViewById(R.id.select_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentServer = new Intent(WidgetsSettings.this, WidgetSettingsServers.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing picker instance, clearing
                // anything above it, rather than stacking a new copy.
                intentServer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentServer.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                if(server != null) {
                    intentServer.putExtra(EXTRA_DATA_ID, server.card.getID());
                }
                startActivityForResult(intentServer, SERVER_SELECTED);
            }
        });
        findViewById(R.id.update_frequency).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentFrequency = new Intent(WidgetsSettings.this, WidgetSettingsUpdateFrequency.class);
                intentFrequency.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentFrequency.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intentFrequency.putExtra(EXTRA_FREQUENCY_PERIOD, frequencyPeriod);
                startActivityForResult(intentFrequency, FREQUENCY_TIME_SELECTED);
            }
        });
        device=findViewById(R.id.select_disk);
        device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when statistics exist, since its choices come from the
                // device list; otherwise the tap does nothing.
                if(server.getStat()!=null) {
                    Intent intent = new Intent(WidgetsSettings.this, WidgetSettingsSelectDisk.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.putExtra(EXTRA_DATA_ID, server.card.getID());
                    // The current index is sent along so the picker receives the existing
                    // selection.
                    intent.putExtra("deviceID", selectedDisk);
                    startActivityForResult(intent, DISK_SELECTED);
                }
            }
        });

        buttonOk = (Button) findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The widget is registered and drawn before the result is returned and the
                // activity finishes.
                addWidget(server);
                setResultAndFinish();
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hostname = (TextView) findViewById(R.id.hostname);
        frequency = (TextView) findViewById(R.id.frequency);
        // The label is drawn here from the period passed in, because onUpdate never touches the
        // frequency row.
        frequency.setText(converFrequencyToString(this, frequencyPeriod));
        diskName = (TextView) findViewById(R.id.disk_name);
        emptyView = findViewById(R.id.empty_view);
        settingsList = findViewById(R.id.settings_list);

        // Every view field must be bound before this call, as onUpdate writes to each of them.
        onUpdate();
    }

    /**
     * Records the widget through ServerPleskWidgetProvider, then picks the type-specific drawing
     * by comparing the widget's provider label case-insensitively with the widget name strings; a
     * label matching none of them gets no type-specific call. Only the disk widgets receive
     * selectedDisk.
     */
    private void addWidget(Server server) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ServerPleskWidgetProvider.addWidget(this, appWidgetId, frequencyPeriod, server);
        String nameWidget = appWidgetManager.getAppWidgetInfo(appWidgetId).label;
        if(nameWidget.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_TRAFFIC))){
            TrafficWidget.updateWidget(this,appWidgetManager, appWidgetId, frequencyPeriod, server);
        } else if(nameWidget.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_DISK_USAGE))){
            DiskUsageWidget.addWidget(this, appWidgetId, selectedDisk, frequencyPeriod, server, appWidgetManager);
        }else if(nameWidget.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_DISK_USAGE2x1))){
            DiskUsageWidgetChart.addWidget(this, appWidgetId, selectedDisk, frequencyPeriod, server, appWidgetManager);
        }else if(nameWidget.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_STATISTICS2X1))){
            StatWidget.updateWidget(this,appWidgetManager, appWidgetId, frequencyPeriod, server);
        }else if(nameWidget.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_STATISTICS4X2))){
            StatWidgetChart.updateWidget(this,appWidgetManager, appWidgetId, frequencyPeriod, server);
        }
        // Enqueues ServerWidgetUpdatingWork with the period and server id, zero initial delay,
        // under fixed work id and name strings.
        WorkManagerHelper.startWork(this,
                WorkManagerHelper.createRequest(ServerWidgetUpdatingWork.class,
                        new Data.Builder().putInt(EXTRA_FREQUENCY_PERIOD, frequencyPeriod).putLong(EXTRA_DATA_ID, server.card.getID()).build(), 0L),
                "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_ID",
                "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_NAME");
    }
}
