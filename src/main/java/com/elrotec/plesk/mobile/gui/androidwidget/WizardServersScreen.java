/*
 * Entry activity of the widget set-up flow: it shows the app's servers, chains the child screens
 * and finally registers and draws the new widget. A tap stores the server ID. For the two
 * disk-usage widget kinds with cached stats it then opens WizardDiskScreen, otherwise
 * WizardFrequencyScreen. onActivityResult takes the disk index and then the period; only after the
 * period arrives does addWidget run and the screen return RESULT_OK. The widget kind is judged by
 * comparing the provider's label with localized string resources, ignoring case.
 */
package com.elrotec.plesk.mobile.gui.androidwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.widget.server.MyListAdapter;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.worker.ServerWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.WorkManagerHelper;

import java.util.List;

/**
 * Окно выбора сервера, времени обновления данных на сервере и диска
 */
public class WizardServersScreen extends FragmentActivity {

    /**
     * Extra keys shared with WizardDiskScreen, which reads DATA_ID from its intent and returns the
     * disk index under DISK_ID.
     */
    public static final String DATA_ID = "serverID";
    public static final String DISK_ID = "diskID";

    /**
     * Идентификация виджета
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Коды переходов
     */
    private static final int WIZARD_FREQUENCY_SCREEN = 0;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int WIZARD_DISK_SCREEN = 1;

    /**
     * Список серверов
     */
    private List<Server> serverList;

    /**
     * Идентификация сервера
     */
    private long serverID = -1;
    /**
     * Идентификация диска
     */
    private int selectedDisk = 0;
    /**
     * Выбранное время обновления данных
     */
    private int frequencyPeriod = 0;

    /**
     * Обработчик выбора элемента списка
     */
    private AdapterView.OnItemClickListener onListElementClick = (parent, view, position, id) -> {

        // The widget kind is looked up on each tap from the provider info of appWidgetId.
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        String label = getWidgetLabel(appWidgetInfo);
        // position indexes serverList directly, the same list the adapter was built from.
        Server server = serverList.get(position);

        serverID = server.card.getID();

        // Only the two disk-usage widgets need a disk. Without cached stats there are no devices
        // to list, so the disk step is skipped and selectedDisk keeps its current value: 0 unless
        // restored.
        if (label.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_DISK_USAGE)) || label.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_DISK_USAGE2x1))) {
            // запросим сначала диск
            if (server.getStat() != null) {
                // можно попробовать запросить диски
                openDiskScreen();
            } else {
                openFrequencyScreen();
            }
        } else {
            openFrequencyScreen();
        }
    };

    private void openDiskScreen() {

        Intent choseDisk = new Intent(this, WizardDiskScreen.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target screen forward in
        // the task instead of stacking another.
        choseDisk.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        choseDisk.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        choseDisk.putExtra(DATA_ID, serverID);
        startActivityForResult(choseDisk, WIZARD_DISK_SCREEN);
    }

    private void restoreData(Bundle bundle) {

        // savedInstanceState is null on first launch, so serverID stays -1 and selectedDisk stays
        // 0.
        if (bundle != null) {
            serverID = bundle.getLong(DATA_ID);
            selectedDisk = bundle.getInt(DISK_ID);
        }
    }

    /**
     * Получает идентификатор виджета из переданных данных
     *
     * @return - идентификатор виджета
     */
    private int getAppWidgetId() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            return  extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            // If they gave us an intent without the widget id, just bail.
            return AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }

    /**
     * Проверяет пустой ли список серверов
     *
     * @return - true если список серверов пустой, иначе false
     */
    private boolean isServerListEmpty() {

        // Treats a null list the same as an empty one, so either case shows the empty-list
        // message.
        return serverList == null || serverList.size() == 0;
    }

    /**
     * Показывает список серверов
     */
    private void showServerList() {

        // создаем адаптер
        WizardListAdapter adapter = new WizardListAdapter(this, serverList);

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(onListElementClick);
    }

    /**
     * Показывает пустой список. С надписью что список пустой
     */
    private void showEmptyList() {

        ListView listView = (ListView) findViewById(R.id.list_view);
        findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void openFrequencyScreen() {

        Intent choseFrequency = new Intent(WizardServersScreen.this, WizardFrequencyScreen.class);
        choseFrequency.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        choseFrequency.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        choseFrequency.putExtra(DATA_ID, serverID);
        startActivityForResult(choseFrequency, WIZARD_FREQUENCY_SCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child screen leaves the user on the server list, with nothing changed.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case WIZARD_DISK_SCREEN:
                // After a disk is chosen, the flow continues to the period step. The disk index
                // defaults to 0 when the extra is absent.
                selectedDisk = data.getIntExtra(DISK_ID, 0);
                openFrequencyScreen();
                break;
            case WIZARD_FREQUENCY_SCREEN:
                frequencyPeriod = data.getIntExtra("period", 0);
                // The server is looked up again by ID, because only its ID is kept across the
                // child screens and recreation.
                Server server = App.getInstance().getServerById(serverID);
                addWidget(server);
                setResultAndFinish(server, frequencyPeriod);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_wizard_list);
        if(getActionBar() != null) {
            getActionBar().setLogo(ContextCompat.getDrawable(this, R.drawable.logo_with_padding));
        }
        setTitle(R.string.LABEL_SELECT_SERVER_FROM_LIST);
        // Restored before the widget ID is read; the widget ID itself always comes from the
        // launching intent.
        restoreData(savedInstanceState);

        appWidgetId = getAppWidgetId();

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Default result, so leaving before the flow completes reports cancellation to the host.
        setResult(RESULT_CANCELED);

        serverList = App.getInstance().getServerList();

        if (isServerListEmpty()) {
            showEmptyList();
        } else {
            showServerList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putLong(DATA_ID, serverID);
        outState.putInt(DISK_ID, selectedDisk);
    }

    /**
     * Добавление виджета на рабочий стол
     *
     * @param server - информация о сервере который используется в виджете
     */
    private void addWidget(Server server) {

        // The base provider's addWidget runs before any kind-specific drawing, receiving the
        // widget ID, period and server.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // Добавим новый виджет в список активных
        ServerPleskWidgetProvider.addWidget(this, appWidgetId, frequencyPeriod, server);
        AppWidgetProviderInfo appWidgetInfo = manager.getAppWidgetInfo(appWidgetId);

        // нужно понять какой именно виджет использовался
        String label = getWidgetLabel(appWidgetInfo);

        // и добавим его на рабочий стол
        if (label.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_TRAFFIC))) {
            // Traffic and statistics widgets are drawn through updateWidget. The disk widgets use
            // their own addWidget, which also takes the selected disk index. A label that matches
            // none of the five draws nothing here.
            TrafficWidget.updateWidget(this, manager, appWidgetId, frequencyPeriod, server);
        } else if (label.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_DISK_USAGE))) {
            DiskUsageWidget.addWidget(this, appWidgetId, selectedDisk, frequencyPeriod, server, manager);
        } else if (label.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_DISK_USAGE2x1))) {
            DiskUsageWidgetChart.addWidget(this, appWidgetId, selectedDisk, frequencyPeriod, server, manager);
        } else if (label.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_STATISTICS2X1))) {
            StatWidget.updateWidget(this, manager, appWidgetId, frequencyPeriod, server);
        } else if (label.equalsIgnoreCase(getResources().getString(R.string.WIDGET_NAME_STATISTICS4X2))) {
            StatWidgetChart.updateWidget(this, manager, appWidgetId, frequencyPeriod, server);
        }

        // заставляем менеджер заданий обновить виджет по требованию
        Data data = new Data.Builder().putInt("period", frequencyPeriod)
                                              .putLong("id", server.card.getID()).build();
        // A one-off request with zero delay gives ServerWidgetUpdatingWork the period and server
        // ID. It is started under fixed ID and name strings passed to WorkManagerHelper.
        WorkManagerHelper.startWork(this,
                                    WorkManagerHelper.createRequest(ServerWidgetUpdatingWork.class, data, 0L),
                                    "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_ID",
                                    "com.elrotec.plesk.mobile.SERVER_WIDGET_UPDATING_WORK_NAME");
    }

    /**
     * Закрывает Activity
     *
     * @param server - информация о сервере который используется в виджете
     * @param frequencyPeriod - частота обновления данных
     */
    private void setResultAndFinish(Server server, int frequencyPeriod) {

        Intent resultValue = new Intent();
        // The host receives back the widget ID it launched the configuration with, plus the server
        // ID under "id".
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        resultValue.putExtra("id", server.card.getID());
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private String getWidgetLabel(AppWidgetProviderInfo appWidgetInfo) {

        // нужно понять какой именно виджет использовался
        String label;
        // loadLabel is used from API 21 onwards; older versions read the label field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            label = appWidgetInfo.loadLabel(getPackageManager());
        } else {
            label = appWidgetInfo.label;
        }

        return label;
    }

    /**
     * Адаптер списка серверов
     */
    private static class WizardListAdapter extends MyListAdapter<Server> {

        /**
         * Constructor.
         *
         * @param context - the calling context
         * @param objects - containing the list of objects
         */
        WizardListAdapter(Context context, List<Server> objects) {

            super(context, objects);
        }

        @Override
        public long getItemId(int position) {

            Server server = getItem(position);
            // The item ID is the server card's ID rather than the row position.
            return server.card.getID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated only when no recycled view is offered. The ViewHolder stored
            // in the tag lets reused rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_wizard_list_item, parent, false);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name_text_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ServerCard card = list.get(position).card;

            // заполняем элемент списка именем сервера
            holder.name.setText(card.getName());

            return convertView;
        }

        private final class ViewHolder {
            public TextView name;
        }
    }
}
