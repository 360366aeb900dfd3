/*
 * Lets the user pick a domain for a newly placed home-screen widget, then an update period, and
 * finishes setting up that widget. onCreate reads the widget id from the launching intent and
 * lists the names from App's name-to-WebSpace map. Tapping a row records that WebSpace's id and
 * opens WizardFrequencyScreen for a result. When that screen returns OK, onActivityResult stores
 * the choice through the matching Widget, starts the update work and hands the widget id and
 * domain id back to the caller. selectedDomainId carries the choice from the row tap to the
 * returned result.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.adapter.SimpleAdapter;
import com.elrotec.plesk.mobile.gui.adapter.SimpleViewHolder;
import com.elrotec.plesk.mobile.gui.androidwidget.WizardFrequencyScreen;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.worker.DomainWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.WorkManagerHelper;

import java.util.Map;

public class DomainWidgetConfigureActivity extends FragmentActivity {
    /**
     * Request code matched in onActivityResult to tell the frequency screen's answer apart from
     * other results.
     */
    private static final int FREQUENCY_REQUEST_CODE = 1;

    private int widgetId;
    /**
     * Id of the tapped WebSpace. It is saved under "id" because the activity can be recreated
     * while the frequency screen is on top, and onActivityResult still needs it then.
     */
    private long selectedDomainId;

    private Map<String, WebSpace> domainNameMap;

    private View emptyView;
    private ListView siteListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_site_widget_configure);

        if (getActionBar() != null) {
            getActionBar().setLogo(ContextCompat.getDrawable(this, R.drawable.logo_with_padding));
        }

        emptyView = findViewById(R.id.empty_list);
        siteListView = findViewById(R.id.list_view);

        Bundle extras = getIntent().getExtras();
        // getInt falls back to 0 when the extra is absent, which equals INVALID_APPWIDGET_ID, so a
        // missing id also ends the activity below.
        widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        if (savedInstanceState != null) {
            selectedDomainId = savedInstanceState.getLong("id");
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // The map's keys are the names shown in the list, and its values are the WebSpace objects
        // whose id gets stored. An empty map shows the empty-list view instead.
        domainNameMap = App.getInstance().getMapWebSpaceUniName();
        if (domainNameMap.isEmpty()) {
            showEmptyList();
        } else {
            showSiteList(domainNameMap);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("id", selectedDomainId);
    }

    private void showSiteList(Map<String, WebSpace> domainNameMap) {
        siteListView.setAdapter(new SiteAdapter(this, domainNameMap, new SelectDomainListener() {
            @Override
            public void onClick(WebSpace webSpace) {
                // The choice is recorded before launching, because the frequency screen's result
                // carries only the period.
                selectedDomainId = webSpace.id;
                openFrequencyScreen();
            }
        }));
    }

    private void showEmptyList() {
        emptyView.setVisibility(View.VISIBLE);
        siteListView.setVisibility(View.GONE);
    }

    private void openFrequencyScreen() {
        Intent intent = new Intent(this, WizardFrequencyScreen.class);
        // CLEAR_TOP with SINGLE_TOP reuses a frequency screen already in the task and clears
        // anything above it, rather than stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        startActivityForResult(intent, FREQUENCY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results and other request codes leave this activity open, so the user can pick
        // another domain.
        if (resultCode == Activity.RESULT_OK && requestCode == FREQUENCY_REQUEST_CODE) {
            // 0 is used when the frequency screen sends no "period" extra.
            int period = data.getIntExtra("period", 0);
            addWidget(period);

            // The caller receives the widget id under the platform key, plus the chosen domain id
            // under "id".
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            resultValue.putExtra("id", selectedDomainId);

            setResult(FragmentActivity.RESULT_OK, resultValue);
            finish();
        }
    }

    private void addWidget(int period) {
        Context context = getApplicationContext();
        // The facade returns the first supported widget type that claims this widget id. That
        // implementation then persists the domain id and period for the id and refreshes its
        // active instances.
        Widget widget = DomainWidgetsFacade.getInstance().getWidget(context, widgetId);
        widget.addWidgetInformationToPrefs(context, widgetId, selectedDomainId, period);
        widget.updateActiveWidgetInstances(context);

        // Queues DomainWidgetUpdatingWork seeded with the domain id and period, under the fixed
        // work id and name strings passed to WorkManagerHelper.
        WorkManagerHelper.startWork(context,
                WorkManagerHelper.createRequest(DomainWidgetUpdatingWork.class,
                        DomainWidgetUpdatingWork.createInitialData(selectedDomainId, period),
                        0L),
                "com.elrotec.plesk.mobile.DOMAIN_WIDGET_UPDATING_WORK_ID",
                "com.elrotec.plesk.mobile.DOMAIN_WIDGET_UPDATING_WORK_NAME");
    }

    private interface SelectDomainListener {
        void onClick(WebSpace webSpace);
    }

    /**
     * List adapter over the map's entries: each row shows the entry's key, and a tap passes the
     * entry's WebSpace to the listener.
     */
    private class SiteAdapter extends SimpleAdapter<Map.Entry<String, WebSpace>> {
        private final SelectDomainListener selectDomainListener;

        public SiteAdapter(Context context, Map<String, WebSpace> domainNameMap, final SelectDomainListener selectDomainListener) {
            super(context, domainNameMap.entrySet());

            this.selectDomainListener = selectDomainListener;
        }

        @Override
        protected SimpleViewHolder<Map.Entry<String, WebSpace>> createViewHolder(ViewGroup view) {
            // Rows are inflated without attaching to the parent, which leaves adding them to the
            // list.
            return new SimpleViewHolder<Map.Entry<String, WebSpace>>(DomainWidgetConfigureActivity.this.getLayoutInflater().inflate(R.layout.widget_wizard_list_item, view, false)) {
                @Override
                public void bind(final Map.Entry<String, WebSpace> model) {
                    TextView textView = rootView.findViewById(R.id.name_text_view);
                    textView.setText(model.getKey());

                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectDomainListener.onClick(model.getValue());
                        }
                    });
                }
            };
        }
    }
}
