/*
 * Lists the log files of one server and opens LogsActivity for the tapped entry. The list comes
 * from server.logsListController. onResume shows whatever data the controller already holds and
 * then registers an observer that replaces the list on each new result or shows an error on
 * failure; onPause removes that observer. The tapped position is passed on as "logIndex", which
 * LogsActivity uses to index the same controller's data.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.Utils;
import com.elrotec.plesk.mobile.gui.widget.server.MyListAdapter;
import com.elrotec.plesk.mobile.logic.server.LogFile;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.RequestController;

import java.util.Vector;

public class LogsListActivity extends ListActivity implements AdapterView.OnItemClickListener {

    private Server server;

    /**
     * Replaces the whole adapter list with the controller's latest data.
     */
    private RequestController.DataObserver<Vector<LogFile>> logListObserver = new RequestController.DataObserver<Vector<LogFile>>() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean onChange(RequestController<Vector<LogFile>> source) {
            ((LogsListAdapter)getListAdapter()).resetList(source.getData());
            return true;
        }

        @Override
        public boolean onFail(RequestController<Vector<LogFile>> source) {
            Utils.showError(LogsListActivity.this, null, R.string.DIALOG_UNABLE_RETRIEVE_LOG_LIST, source.getError().getDetails());
            return true;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);

        server = App.getInstance().getServerById(
                getIntent().getExtras().getLong("id"));

        if (server == null) {
            throw new IllegalArgumentException("The server has not been specified");
        }

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(server.card.getName());
        getActionBar().setSubtitle(R.string.LABEL_LOGS);

        setListAdapter(new LogsListAdapter(this));
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Data the controller already holds is shown at once; when it holds none, the list stays
        // as it is until the observer reports.
        if (server.logsListController.getData() != null) {
            ((LogsListAdapter)getListAdapter()).resetList(server.logsListController.getData());
        }

        server.logsListController.setDataObserver(logListObserver);
    }

    @Override
    protected void onPause() {
        server.logsListController.removeDataObserver(logListObserver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {

                NavUtils.navigateUpFromSameTask(this);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View itemView, int position,
                            long id) {
        Intent intent = new Intent(this, LogsActivity.class);
        // LogsActivity needs both extras: "id" to find the server and "logIndex" as the list
        // position.
        intent.putExtra("id", server.card.getID());
        intent.putExtra("logIndex", position);

        startActivity(intent);
    }

    /**
     * Renders each LogFile as its name, reusing recycled rows through a ViewHolder stored in the
     * row's tag.
     */
    private final class LogsListAdapter extends MyListAdapter<LogFile> {

        public LogsListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when no recycled view is offered; on reuse, the holder
            // spares the findViewById call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_logs_list, null);

                holder = new ViewHolder();
                holder.logName = (TextView) convertView.findViewById(R.id.logName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LogFile log = list.get(position);
            holder.logName.setText(log.getName());

            return convertView;
        }

        private final class ViewHolder {
            TextView logName;
        }

    }

}
