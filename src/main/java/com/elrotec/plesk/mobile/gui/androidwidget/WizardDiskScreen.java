/*
 * Activity in the widget set-up wizard that lists the disks of one server and returns the tapped
 * index. It reads the widget ID and server ID from the launching intent, and closes at once if the
 * widget ID is missing. Otherwise it lists the devices from the server's cached ServerStat. It
 * replies with RESULT_OK, carrying the widget ID and the list position under
 * WizardServersScreen.DISK_ID.
 */
package com.elrotec.plesk.mobile.gui.androidwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.widget.server.MyListAdapter;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerStat;

import java.util.ArrayList;
import java.util.List;

/**
 * Экран выбора диска для виджета
 */
public class WizardDiskScreen extends FragmentActivity {

    /**
     * Идентификация виджета
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Идентификация сервера
     */
    private long serverID;

    /**
     * Обработчик выбора элемента списка
     */
    private AdapterView.OnItemClickListener onListElementClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The returned value is the row position, which equals the device's index in
            // stat.getDevices() as listed by showDiskList.
            resultValue.putExtra(WizardServersScreen.DISK_ID, position);
            setResult(RESULT_OK, resultValue);

            // The result must be set before finish so the calling screen receives it in
            // onActivityResult.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_wizard_list);
        if(getActionBar() != null) {
            getActionBar().setLogo(ContextCompat.getDrawable(this, R.drawable.logo_with_padding));
        }

        obtainData();

        // An intent without a widget ID ends the screen before any result is set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // Set before the list is shown, so leaving with Back reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        setTitle(R.string.LABEL_SELECT_DISK_FROM_LIST);
        showDiskList();
    }

    /**
     * Загрузка списка дисков
     */
    private void showDiskList() {

        Server server = App.getInstance().getServerById(serverID);
        ServerStat stat = server.getStat();

        // загрузка списка дисков
        List<ServerStat.Device> devices = new ArrayList<>();
        // With no cached stats the list stays empty and no row can be picked; the user can only
        // back out, which returns RESULT_CANCELED.
        if (stat != null) {
            devices = stat.getDevices();
        }

        // создаем адаптер
        WizardListAdapter adapter = new WizardListAdapter(this, devices);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onListElementClick);
    }

    private void obtainData() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // serverID falls back to -1 when the extra is missing.
            serverID = bundle.getLong(WizardServersScreen.DATA_ID, -1L);
        }
    }

    /**
     * Адаптер списка дисков
     */
    private static class WizardListAdapter extends MyListAdapter<ServerStat.Device> {

        WizardListAdapter(Context context, List<ServerStat.Device> objects) {

            super(context, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A row view is inflated only when none is offered for reuse. Its ViewHolder is kept
            // in the view's tag, so reused rows skip findViewById. inflater and list are inherited
            // from MyListAdapter.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.widget_wizard_list_item, parent, false);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name_text_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String deviceStr = list.get(position).getName();
            holder.name.setText(deviceStr);

            return convertView;
        }

        private final class ViewHolder {
            public TextView name;
        }
    }
}
