/*
 * Activity in the widget wizard that offers the update periods from the update_frequency integer
 * array and returns the chosen one. Each array value is shown as text through
 * WidgetsSettings.converFrequencyToString. A tap looks the value up again by position, then sets
 * RESULT_OK with the widget ID and the value under "period" before closing. Without a widget ID in
 * the intent, the screen closes immediately.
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
import com.elrotec.plesk.mobile.gui.androidwidget.settings.WidgetsSettings;
import com.elrotec.plesk.mobile.gui.widget.server.MyListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Окно выбора времени обновления данных на сервере
 */
public class WizardFrequencyScreen extends FragmentActivity {

    /**
     * Идентификация виджета
     */
    private int appWidgetId;

    private AdapterView.OnItemClickListener onListElementClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The array is read again rather than stored, and the row position indexes it
            // directly. This stays correct because showFrequencyList builds one row per array
            // entry in the same order.
            int[] periods = getResources().getIntArray(R.array.update_frequency);
            // updateResult runs before finish so the caller receives RESULT_OK with the period.
            updateResult(periods[position]);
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
        // Read from the launching intent on every creation; the click listener puts this value
        // into the result.
        appWidgetId = getAppWidgetId();

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // Default result, so Back reports cancellation; updateResult overwrites it when a row is
        // chosen.
        setResult(RESULT_CANCELED);

        setTitle(R.string.LABEL_UPDATE_FREQUENCY);
        showFrequencyList();
    }

    /**
     * Устанавливает результат работы
     */
    private void updateResult(int period) {

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // WizardServersScreen reads the chosen period back under this "period" key.
        resultValue.putExtra("period", period);
        setResult(RESULT_OK, resultValue);
    }

    /**
     * Получает идентификатор виджета из переданных данных
     *
     * @return - идентификатор виджета
     */
    private int getAppWidgetId() {

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            // If they gave us an intent without the widget id, just bail.
            return AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }

    /**
     * Показывает список частот обновления
     */
    private void showFrequencyList() {

        // получаем частоту обновления
        int[] frequency = getResources().getIntArray(R.array.update_frequency);

        // The texts stay aligned with the integer array by index, which the click listener relies
        // on.
        List<String> frequencyList = new ArrayList<>();
        for (int value : frequency) {
            frequencyList.add(WidgetsSettings.converFrequencyToString(this, value));
        }

        // создаем адаптер
        WizardListAdapter adapter = new WizardListAdapter(this, frequencyList);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(onListElementClick);
    }

    /**
     * Адаптер списка частот обновления
     */
    private static class WizardListAdapter extends MyListAdapter<String> {

        /**
         * @param context - контекст приложения
         * @param frequencyList - список частоты обновления
         */
        WizardListAdapter(Context context, List<String> frequencyList) {

            super(context, frequencyList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated only when none is offered for reuse. The ViewHolder kept in
            // the tag spares reused rows another findViewById.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.widget_wizard_list_item, parent, false);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name_text_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String item = list.get(position);
            holder.name.setText(item);

            return convertView;
        }

        private final class ViewHolder {
            public TextView name;
        }
    }
}
