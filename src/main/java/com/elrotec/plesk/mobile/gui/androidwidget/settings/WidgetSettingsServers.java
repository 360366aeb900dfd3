/*
 * Configuration screen that lists every server from App as radio buttons and returns the card id
 * of the chosen one. The launching extras give the widget id and the server id to preselect. OK
 * returns both ids, with the server id under "id", while Cancel or Back leaves the canceled
 * result.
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
import com.elrotec.plesk.mobile.logic.server.Server;

import java.util.ArrayList;
import java.util.List;

public class WidgetSettingsServers extends FragmentActivity {

    private List<Server> serverList;

    private int appWidgetId = 0;
    private RadioGroup group;
    private List<ServerButton> listButtons;

    /**
     * Pairs a radio button with its server's card id, so the checked button maps back to a server
     * without relying on list positions.
     */
    private class ServerButton {
        public RadioButton button;
        public long serverID;

        public ServerButton(RadioButton button, Server server) {
            this.button = button;
            this.serverID = server.card.getID();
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
        // Stays 0 without extras, so nothing is preselected unless a server card has id 0.
        long serverID = 0;

        if (extras != null) {
            // A missing widget id falls back to INVALID_APPWIDGET_ID and ends the activity below.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            serverID = extras.getLong("id", 0);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        serverList = App.getInstance().getServerList();

        // Set up front, so a close through Cancel or Back reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        TextView title = findViewById(R.id.settings_title);
        title.setText(getResources().getString(R.string.LABEL_SELECT_SERVER_FROM_LIST));

        Button buttonOk = findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                result.putExtra("id", getCheckedServerID());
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

        // Removes whatever children the layout supplies before the server buttons are added.
        group.removeAllViews();

        listButtons = new ArrayList<>();

        for (Server server : serverList){
            RadioButton btn = new RadioButton(this);
            btn.setText(server.card.getName());
            group.addView(btn);
            ServerButton serverBtn = new ServerButton(btn, server);
            listButtons.add(serverBtn);

            // Preselects the server whose card id matches the passed id. A RadioGroup keeps one
            // checked button, so if several matched, the last one checked stays selected.
            if (server.card.getID() == serverID)
                group.check(btn.getId());
        }
    }

    /**
     * Finds the wrapper whose button id equals the group's checked id and returns its server card
     * id; -1 means no button is checked.
     */
    private long getCheckedServerID() {
        int checkedID = group.getCheckedRadioButtonId();

        for (ServerButton sBtn : listButtons) {
            if (sBtn.button.getId() == checkedID) {
                return sBtn.serverID;
            }
        }

        return -1;
    }

}
