/*
 * Lists a server's events newest first in a pull-to-refresh list and marks them viewed as they
 * scroll into sight. The server is resolved from the arguments in onCreate. onResume loads the
 * server's current events and attaches two observers: one replaces the list when an events request
 * ends, the other restores the list after a module install. onPause detaches both and saves the
 * viewed marks. Scroll callbacks start the indicator animation on unviewed rows, hand those events
 * to the controller, and enable swipe-refresh only at the top of the list. When the server card
 * reports either of two error types, a message layout replaces the list.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.widget.server.MyListAdapter;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.ArrayList;
import java.util.List;

public class ServerEventsFragment extends ListFragment
        implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * id of server in {@link App} servers list
     */
    public static final String EXTRA_KEY_SERVER_ID = "serverId";

    /**
     * reference to server for which view owned
     */
    public Server server;

    /**
     * Created in onActivityCreated and refilled from the server on every onResume.
     */
    private ServerEventsListAdapter listAdapter;
    private SwipeRefreshLayout refreshLayout;

    private TextView emptyText;
    private ProgressBar loading;

    /**
     * Shown in place of refreshLayout by updateStatus and hidden again by installObserver.
     */
    private LinearLayout mcMessageLayout;

    /**
     * creates instance of ServerEventsFragment
     * @param serverId id of server in list
     */
    public static Fragment createInstance(long serverId) {
        // Only the id goes into the arguments; onCreate resolves it against App's server list.
        ServerEventsFragment fragment = new ServerEventsFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_KEY_SERVER_ID, serverId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * installObserver - monitors MC installation the module and notifies about result
     */
    private RequestController.DataObserver<Void> installObserver = new RequestController.DataObserver<Void>() {

        @Override
        public boolean onChange(RequestController<Void> controller) {
            // After an install succeeds, the install indication is turned off, and the layouts are
            // switched back from the message to the list.
            App.getInstance().showIntallModuleIndication(false, server.card, getActivity());
            mcMessageLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        public boolean onFail(RequestController<Void> controller) {
            ((MainActivity) getActivity()).onFailInstallModule(controller);
            return true;
        }
    };

    /**
     * eventsObserver - monitors events updating controller,
     * resets list of events in list adapter
     */
    private RequestController.DataObserver<List<PleskEvent>> eventsObserver =
            new RequestController.DataObserver<List<PleskEvent>>() {
        @Override
        public boolean onChange(RequestController<List<PleskEvent>> controller) {
            // The whole list is replaced by the controller's data. The refresh spinner and the
            // empty view's loading indicator are stopped on both success and failure.
            listAdapter.resetList(controller.getData());
            refreshLayout.setRefreshing(false);
            showEmptyView(false);
            return true;
        }

        @Override
        public boolean onFail(RequestController<List<PleskEvent>> controller) {
            // The error's details text is shown to the user as a long toast.
            Toast.makeText(getActivity().getApplicationContext(), controller.getError().details,
                    Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            showEmptyView(false);
            return true;
        }
    };

    /**
     * ServerEventsListAdapter - list view adapter for events list
     */
    private class ServerEventsListAdapter extends MyListAdapter<PleskEvent> {

        public ServerEventsListAdapter(Context context) {
            super(context);
        }

        /**
         * Caches a row's subviews in its tag, so recycled rows skip findViewById; onScroll reads
         * the same tag to reach the indicator.
         */
        private final class ViewHolder {
            public TextView message, user, time;
            public View indicator;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.serverevents_item, parent, false);
                holder = new ViewHolder();

                holder.message = (TextView) convertView.findViewById(R.id.event_message);
                holder.user = (TextView) convertView.findViewById(R.id.event_user);
                holder.time = (TextView) convertView.findViewById(R.id.event_time);
                holder.indicator = convertView.findViewById(R.id.event_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //items are shown in reverse order
            final int p = list.size() - 1 - position;

            // The row's data comes from the mirrored index p; with 5 events, position 0 shows list
            // index 4. Any status other than YELLOW or RED gets the green colour.
            switch (list.get(p).getStatus()) {
                case GREEN:
                    holder.indicator.setBackgroundColor(getResources().getColor(R.color.indicator_green));
                    break;
                case YELLOW:
                    holder.indicator.setBackgroundColor(getResources().getColor(R.color.indicator_yellow));
                    break;
                case RED:
                    holder.indicator.setBackgroundColor(getResources().getColor(R.color.indicator_red));
                    break;
                default:
                    holder.indicator.setBackgroundColor(getResources().getColor(R.color.indicator_green));
                    break;
            }

            holder.message.setText(list.get(p).getMessage(getContext().getResources()));
            holder.user.setText(
                    String.format("[%s] %s", list.get(p).getId(), list.get(p).getUser()));
            holder.time.setText(list.get(p).getTimeString());

            if (!list.get(p).isViewed()) {
                // An unviewed row gets a 60-wide indicator with no margin, and a viewed row gets
                // 20 wide plus a 40 right margin. Both occupy 60 in total, so the text does not
                // shift when a row changes state.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0,0,0,0);
                holder.indicator.setLayoutParams(layoutParams);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.event_indicator);
                // A start time of Long.MAX_VALUE attaches the animation without running it;
                // onScroll calls start() when the row is actually seen.
                anim.setStartTime(Long.MAX_VALUE); //make pause for animation
                holder.indicator.setAnimation(anim);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0,0,40,0);
                holder.indicator.setLayoutParams(layoutParams);
                // Clears any animation left on a recycled row that was last bound to an unviewed
                // event.
                holder.indicator.clearAnimation();
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reports that not every row is enabled, so the list asks the adapter about each
            // position.
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unknown id fails at once instead of leaving server null for later
        // callbacks.
        server = App.getInstance().getServerById(getArguments().getLong(EXTRA_KEY_SERVER_ID));
        if (server == null) {
            throw new IllegalArgumentException("Fragment's arguments bundle must contain server's 'id'");
        }
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getListView() is available here.
        listAdapter = new ServerEventsListAdapter(getActivity());

        getListView().setOnScrollListener(this);
        setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows whatever events the server already holds; the loading indicator appears only if a
        // request is already in progress.
        listAdapter.resetList(server.getEvents());
        showEmptyView(server.eventListController.isInProgress());

        // The observers are attached only between onResume and onPause, so their callbacks touch
        // views and the activity only while the fragment is resumed.
        server.eventListController.setDataObserver(eventsObserver);
        server.installModuleController.setDataObserver(installObserver);

        updateStatus();
    }

    @Override
    public void onPause() {
        server.eventListController.removeDataObserver(eventsObserver);
        server.installModuleController.removeDataObserver(installObserver);

        // Saves the marks that onScroll made through markViewed while the fragment was visible.
        server.eventListController.markViewedInDB();

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.server_events_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.events_customization) {
            Intent intent = new Intent(getActivity(), CustomizeEventsActivity.class);
            // The customization screen receives the server's id under the extra key "id".
            intent.putExtra("id", server.card.getID());
            startActivity(intent);
            FirebaseEvents.logEvent("open_from_context_menu",
                    "Android: UI_ServerEventSettings",
                    "Open from context menu");
        }
        // Reports every item as handled, including ones this fragment did not act on.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.serverevents, container, false);

        mcMessageLayout = (LinearLayout) root.findViewById(R.id.mc_message);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        emptyText = (TextView) root.findViewById(R.id.empty_text);
        loading = (ProgressBar) root.findViewById(R.id.loading);

        return root;
    }

    @Override
    public void onRefresh() {
        // If updateEvents returns false, the spinner is stopped here. Otherwise it keeps spinning
        // until eventsObserver's onChange or onFail stops it.
        if(!server.updateEvents())
            refreshLayout.setRefreshing(false);

        FirebaseEvents.logEvent("refresh_server_events",
                "Android: UI_MainScreen",
                "Refresh server events");
    }

    /**
     * Switches between the empty text and the progress bar: true shows the bar, false shows the
     * text.
     */
    private void showEmptyView(boolean inProgress) {
        emptyText.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        loading.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * updates server's card presenting on events tab
     */
    public void updateStatus() {
        // Only an ERROR status of type NO_MC_ERROR or UPDATE_MC changes the layout. Other statuses
        // leave it as it is, and the list comes back only through installObserver.
        switch (server.card.getStatus()) {
            case ERROR:
                int errorType = server.card.getStatusError().type;
                if (errorType == MyError.NO_MC_ERROR
                        || errorType == MyError.UPDATE_MC) {
                    refreshLayout.setVisibility(View.GONE);
                    mcMessageLayout.setVisibility(View.VISIBLE);
                    TextView mcText = (TextView) mcMessageLayout.findViewById(R.id.mc_text);
                    mcText.setText(server.card.getErrorDescription());
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Rows count as seen only while MainActivity reports the events tab as visible.
        if (((MainActivity) getActivity()).isEventsVisible()) {
            List<PleskEvent> eventsToMark = null;
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
                // Uses the same mirroring as getView; with 10 items, visible row 0 reads
                // getItem(9).
                final PleskEvent event = (PleskEvent) view.getAdapter()
                        .getItem(totalItemCount - 1 - i);

                if (!event.isViewed()) {
                    if (eventsToMark == null) {
                        // Allocated only when the first unviewed event is found, and sized for the
                        // visible rows.
                        eventsToMark = new ArrayList<>(visibleItemCount);
                    }
                    eventsToMark.add(event);

                    // Children cover only the visible rows, so the index is relative to the first
                    // one; with firstVisibleItem 7, item 9 is child 2.
                    final View indicatorView = view.getChildAt(i - firstVisibleItem);
                    ServerEventsListAdapter.ViewHolder holder =
                            (ServerEventsListAdapter.ViewHolder) indicatorView.getTag();

                    Animation animation = holder.indicator.getAnimation();
                    // Starts the animation that getView attached in its paused state.
                    animation.start();
                }
            }
            if (eventsToMark != null) {
                //mark viewed all unviewed items seen on screen
                server.eventListController.markViewed(eventsToMark);
            }
        }

        int firstItemTop = 0;
        if(getListView() != null && getListView().getChildCount() != 0)
            firstItemTop = getListView().getChildAt(0).getTop();
        // Swipe-refresh stays off unless the first item is at the top and not scrolled past it.
        // Position 0 with a top of -15 keeps it disabled.
        refreshLayout.setEnabled(firstVisibleItem == 0 && firstItemTop >= 0);
    }

    /**
     * Scroll state is not used; all the work happens in onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
