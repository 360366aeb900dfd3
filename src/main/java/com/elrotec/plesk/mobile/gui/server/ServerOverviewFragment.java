/*
 * Shows one server's overview: platform and OS details, uptime, CPU load, memory, swap, per-device
 * disk usage and per-service traffic, plus error, install-prompt and empty states. createInstance
 * stores the server id in the arguments; onCreate resolves the Server from them. onResume calls
 * associateData, which binds whatever data the server already holds and registers observers on its
 * info, stat, traffic and install-module controllers and on its card's status. onPause removes
 * exactly those observers. Each observer callback rebinds its panel and stops the pull-to-refresh
 * spinner, and updateStatus picks which of the data, empty or error views is shown from the card's
 * status.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.Extras;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.Utils;
import com.elrotec.plesk.mobile.gui.widget.server.ProgressRing;
import com.elrotec.plesk.mobile.gui.widget.server.ThreeProgressBar;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.logic.server.TrafficData;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.List;

/**
 * Overview fragment class
 *
 */
public class ServerOverviewFragment extends Fragment
	implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout refreshLayout;
	private View infoPanel;
	private TextView info_plesk;
	private TextView info_os;
	private TextView info_cpu;
	private TextView info_veid;
	private ProgressBar infoProgress;

	private View statPanel;
	/**
	 * Either the three separate day, hour and minute fields or the single combined
	 * stat_uptime_time field is used, depending on which one the inflated layout provides;
	 * bindStat checks stat_uptime_time for null to decide.
	 */
	private TextView stat_uptime_days, stat_uptime_hours;
	private TextView stat_uptime_minutes, stat_uptime_time;
	private ThreeProgressBar stat_load;

	private TextView stat_mem_total, stat_swap_total;
	private TextView stat_mem_used, stat_swap_used;
	private TextView stat_mem_free, stat_swap_free;
	private ProgressRing stat_mem_ring, stat_swap_ring;
	/**
	 * Rebuilt from scratch on every bindStat, with one inflated row per device.
	 */
	private ViewGroup dev_list;
	private ProgressBar statProgress;

	private View traffic_header;
	private View traffic_panel;
	/**
	 * The same view object as traffic_panel, cast so rows can be added to it; rows are tagged with
	 * their service label so later binds update them in place.
	 */
	private ViewGroup traffic_container;
	private ProgressBar traffic_progress;

	private View errorView;
	private TextView textError;
	private Button buttonError;
	private Button buttonBuy;
	/**
	 * data, empty and errorView are the three mutually exclusive content states switched by
	 * updateStatus, hideEmptyView and the observers.
	 */
	private View data;
	private View empty;
	private View empty_loading;
	private TextView empty_label;

	/**
	 * Set in onCreate from the fragment arguments; every lifecycle and observer method below
	 * dereferences it, so the fragment must be created through createInstance.
	 */
	private Server server;
	
	/**
	 * The id is stored under the "serverId" key, which onCreate hands to Extras.getServer to look
	 * the server up again after the fragment is re-created.
	 */
	public static Fragment createInstance(long serverId) {
	
		Fragment fragment = new ServerOverviewFragment();
		Bundle args = new Bundle();
		
		args.putLong("serverId", serverId);
		fragment.setArguments(args);
		
		return fragment;
	}

	private void bindInfo(ServerInfo info) {

		if (info == null) return;
		Resources res = getResources();

		info_plesk.setText (String.format(res.getString(R.string.LABEL_PLESK_FORMAT), 
			info.getPleskName(), info.getPleskVersionString(), info.getPleskBuild()));
		info_os.setText(String.format(res.getString(R.string.LABEL_OS_FORMAT), 
			info.getOSname(), info.getOSVersion(), info.getOSRelease()));
		info_cpu.setText(info.getCPU());
		if (info.getInVZ())
			info_veid.setText(info.getVeID());
		else info_veid.setText(R.string.LABEL_NOT_IN_VZ);
	}

	private void bindStat(ServerStat stat) {

		if (stat == null) return;
		
		// Indices 3, 2 and 1 are shown as days, hours and minutes; index 0 is not displayed here.
		int[] units = ServerStat.timeToUnits(stat.getUptime());
		if (stat_uptime_time != null){
		
			stat_uptime_time.setText(String.format(
			"%s %s %s %s %s %s",
			 units[3],
			 getString(R.string.LABEL_DAYS),
			 units[2],
			 getString(R.string.LABEL_HOURS),
			 units[1],
			 getString(R.string.LABEL_MINUTES)));
		} else {
			stat_uptime_days.setText(String.format("%d", units[3]));
			stat_uptime_hours.setText(String.format("%d", units[2]));
			stat_uptime_minutes.setText(String.format("%d", units[1]));
		}
		stat_load.setProgress(
			 stat.getCPULoad1(),
			 stat.getCPULoad5(),
			 stat.getCPULoad15());
		ServerInfo info = server.getInfo();
		 // On Linux the load values are divided by 100 and shown as plain load averages, so a
		 // reported 150 appears as "1.50"; on any other OS, or while info is still null, the raw
		 // value is shown as a percentage, so 37.4 appears as "37%".
		 if(info != null && info.getOS() == ServerInfo.OSType.LINUX
			 ) {
			stat_load.setText1(String.format("%.2f", stat.getCPULoad1()*0.01f));
			stat_load.setText2(String.format("%.2f", stat.getCPULoad5()*0.01f));
			stat_load.setText3(String.format("%.2f", stat.getCPULoad15()*0.01f));
		} else {
			stat_load.setText1(String.format("%.0f%%", stat.getCPULoad1()));
			stat_load.setText2(String.format("%.0f%%", stat.getCPULoad5()));
			stat_load.setText3(String.format("%.0f%%", stat.getCPULoad15()));
		}

		// Rings are fixed to a 0 to 100 scale because memToPercents yields a percentage of used
		// over total.
		stat_mem_ring.setMax(100);
		stat_mem_ring.setProgress(ServerStat.memToPercents(stat.getMemUsed(), stat.getMemTotal()));
		stat_mem_total.setText(ServerStat.memToString(stat.getMemTotal(), getResources()));
		stat_mem_used.setText(ServerStat.memToString(stat.getMemUsed(), getResources()));
		stat_mem_free.setText(ServerStat.memToString(stat.getMemFree(), getResources()));

		stat_swap_ring.setMax(100);
		stat_swap_ring.setProgress(ServerStat.memToPercents(stat.getSwapUsed(), stat.getSwapTotal()));
		stat_swap_total.setText(ServerStat.memToString(stat.getSwapTotal(), getResources()));
		stat_swap_used.setText(ServerStat.memToString(stat.getSwapUsed(), getResources()));
		stat_swap_free.setText(ServerStat.memToString(stat.getSwapFree(), getResources()));

		// Clears the previous rows first, so a repeated bind replaces the device list instead of
		// appending duplicates.
		dev_list.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (ServerStat.Device dev : stat.getDevices()) {

			// Inflated with dev_list as parent but not attached, so the row gets its layout params
			// and is then added explicitly at the end of the loop.
			View view = inflater.inflate(R.layout.serveroverview_devlist_item, dev_list, false);
			TextView dev_name = (TextView) view.findViewById(R.id.stat_dev_name);
			ProgressRing dev_ring = (ProgressRing) view.findViewById(R.id.stat_dev_ring);
			TextView dev_total = (TextView) view.findViewById(R.id.stat_dev_total);
			TextView dev_used = (TextView) view.findViewById(R.id.stat_dev_used);
			TextView dev_free = (TextView) view.findViewById(R.id.stat_dev_free);

			dev_name.setText(dev.getName());
			dev_ring.setMax(100);
			dev_ring.setProgress(ServerStat.memToPercents(dev.getUsed(), dev.getTotal()));
			dev_total.setText(ServerStat.memToString(dev.getTotal(), getResources()));
			dev_used.setText(ServerStat.memToString(dev.getUsed(), getResources()));
			dev_free.setText(ServerStat.memToString(dev.getFree(), getResources()));
			dev_list.addView(view);
		}
	}

	private void bindTraffic(List<TrafficData> traffic) {
		
		if (traffic == null) return;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		for (TrafficData data : traffic) {
		
			// Looks up an existing row by its service-label tag; only a label not seen before gets
			// a new row, and rows for labels missing from a later list are not removed here.
			View view = traffic_container.findViewWithTag(data.getServiceLabel());
			if (view == null) {
			
				view = inflater.inflate(R.layout.serveroverview_traffic_item, null);
				view.setTag(data.getServiceLabel());
				traffic_container.addView(view);
				((TextView)view.findViewById(R.id.traffic_label)).setText(data.getServiceLabel());
			}
			ProgressBar trafficView = (ProgressBar) view.findViewById(R.id.traffic_view);
			TextView tv_out  = (TextView) view.findViewById(R.id.traffic_out);
			TextView tv_in  = (TextView) view.findViewById(R.id.traffic_in);
			tv_out.setText(ServerStat.memToString(data.getOut(), getResources()));
			tv_in.setText(ServerStat.memToString(data.getIn(), getResources()));
			// The comparison value is scaled to the bar's own maximum, so 0.25 on a bar with max
			// 100 sets progress 25.
			trafficView.setProgress(Math.round(data.getComparasionValue()*trafficView.getMax()));
		}
	}

	@Override
	public void onCreate(Bundle saved) {
	
		super.onCreate(saved);
		server = Extras.getServer(getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
	
		View root = inflater.inflate(R.layout.serveroverview, container, false);
		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_container);
		refreshLayout.setOnRefreshListener(this);
		// Cycles the refresh spinner through four built-in platform colours.
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
			android.R.color.holo_green_light, android.R.color.holo_orange_light,
			android.R.color.holo_red_light);
	
		infoProgress = (ProgressBar) root.findViewById(R.id.info_progress);
		infoPanel = root.findViewById(R.id.info_panel);
		info_plesk = (TextView) root.findViewById(R.id.info_plesk);
		info_os = (TextView) root.findViewById(R.id.info_os);
		info_cpu = (TextView) root.findViewById(R.id.info_cpu);
		info_veid = (TextView) root.findViewById(R.id.info_veid);

		statProgress = (ProgressBar) root.findViewById(R.id.stat_progress);
		statPanel = root.findViewById(R.id.stat_panel);
		stat_uptime_days = (TextView)  root.findViewById(R.id.stat_uptime_days);
		stat_uptime_hours = (TextView) root.findViewById(R.id.stat_uptime_hours);
		stat_uptime_minutes = (TextView) root.findViewById(R.id.stat_uptime_minutes);
		stat_uptime_time = (TextView) root.findViewById(R.id.stat_uptime_time);
		
		stat_load = (ThreeProgressBar) root.findViewById(R.id.stat_load
		);

		stat_mem_total = (TextView) root.findViewById(R.id.stat_mem_total);
		stat_swap_total = (TextView) root.findViewById(R.id.stat_swap_total);
		stat_mem_used = (TextView) root.findViewById(R.id.stat_mem_used);
		stat_swap_used = (TextView) root.findViewById(R.id.stat_swap_used);
		stat_mem_free = (TextView) root.findViewById(R.id.stat_mem_free);
		stat_swap_free = (TextView) root.findViewById(R.id.stat_swap_free);
		stat_mem_ring = (ProgressRing) root.findViewById(R.id.stat_mem_ring);
		stat_swap_ring = (ProgressRing) root.findViewById(R.id.stat_swap_ring);
		dev_list = (ViewGroup) root.findViewById(R.id.dev_list);

		traffic_header = root.findViewById(R.id.traffic_header);
		traffic_progress = (ProgressBar) root.findViewById(R.id.traffic_progress);
		traffic_panel = root.findViewById(R.id.traffic_panel);
		// traffic_panel must be a ViewGroup in the layout, otherwise this cast throws.
		traffic_container = (ViewGroup) traffic_panel;

		data = root.findViewById(R.id.data);
		empty = root.findViewById(R.id.empty);
		empty_loading = root.findViewById(R.id.empty_loading);
		empty_label = (TextView) root.findViewById(R.id.empty_label);
		empty_label.setText(R.string.LABEL_EMPTY_DETAILS);
		errorView = root.findViewById(R.id.errorFrame);
		textError = (TextView) errorView.findViewById(R.id.textError);
		buttonError = (Button) errorView.findViewById(R.id.buttonError);
		buttonError.setOnClickListener(this);
		buttonBuy = (Button) errorView.findViewById(R.id.buttonBuy);
		// Starts hidden; updateStatus shows it only when the card reports an error.
		errorView.setVisibility(View.GONE);
		
		return root;
	}

	@Override
	public void onResume() {
	
		super.onResume();
	
		// Rebinds cached data and registers observers each time the fragment becomes visible;
		// onPause undoes the registration.
		associateData();
		// While the app is blocked for an install that is not this server's, the install
		// indication on this server's card is turned off.
		if (App.getInstance().isApplicationBlockedForInstalling() && !server.isInstallingModule()) {
			App.getInstance()
			.showIntallModuleIndication(false, server.card, getActivity());
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		// Detaching and re-attaching destroys and re-creates the view, so onCreateView inflates
		// the layout matching the new configuration and onResume rebinds it; state loss is allowed
		// because this may run after state is saved.
		getActivity().getSupportFragmentManager().beginTransaction().
			detach(this).attach(this).commitAllowingStateLoss();
	}

	@Override
	public void onPause() {
		
		disassociateData();
		super.onPause();
	}

	@Override
	public void onDestroy() {
	
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		
		// Passes true when the card is currently in the error state, then logs the refresh as an
		// analytics event.
		server.update(server.card.getStatus() == HasStatus.Status.ERROR);
		FirebaseEvents.logEvent("refresh_server_info",
		"Android: UI_MainScreen", "Refresh server info");
	}

	/**
	 * For each of info, stat and traffic, reads the cached value, registers the observer and shows
	 * or hides the panel and its progress bar from the cache and the controller's in-progress
	 * flag; the status observer is added last and updateStatus then settles the overall view
	 * state.
	 */
	public void associateData() {
		
		ServerInfo info = server.getInfo();
		server.infoController.setDataObserver(infoObserver);
		if (info != null) {
			
			hideEmptyView();
			infoPanel.setVisibility(View.VISIBLE);
			bindInfo(info);
		}
		else {
			 infoPanel.setVisibility(View.GONE);
		}
		infoProgress.setVisibility(server.infoController.isInProgress()?
			View.VISIBLE : View.GONE);
		ServerStat stat = server.getStat();
		server.statController.setDataObserver(statObserver);
		if (stat != null) {
			statPanel.setVisibility(View.VISIBLE);
			bindStat(stat);
		}
		else {
			statPanel.setVisibility(View.GONE);
		}
		statProgress.setVisibility(server.statController.isInProgress()?
			View.VISIBLE : View.GONE);
		List<TrafficData> traffic = server.getTraffic();
		server.trafficController.setDataObserver(trafficObserver);
		bindTraffic(traffic);
		// Only a null list hides the traffic section; an empty list keeps it visible with no rows.
		boolean isTraffic = traffic != null;
		if (traffic_header != null)
			traffic_header.setVisibility(isTraffic? View.VISIBLE : View.GONE);
		traffic_panel.setVisibility(isTraffic? View.VISIBLE : View.GONE);
		traffic_progress.setVisibility(server.trafficController.isInProgress()?
			View.VISIBLE : View.GONE);
		server.card.addStatusObserver(statusObserver);
		updateStatus();
		
		server.installModuleController.setDataObserver(installObserver);
	}

	private void disassociateData() {
		
		server.infoController.removeDataObserver(infoObserver);
		server.statController.removeDataObserver(statObserver);
		server.trafficController.removeDataObserver(trafficObserver);
		server.card.removeStatusObserver(statusObserver);
		server.installModuleController.removeDataObserver(installObserver);
	}
	
	/**
	 * Status changes re-evaluate the visible state and always end a running pull-to-refresh.
	 */
	private HasStatus.StatusObserver statusObserver = new HasStatus.StatusObserver() {
		@Override
		public void onChange(HasStatus object) {
		
			updateStatus();
			refreshLayout.setRefreshing(false);
		}
	};

	/**
	 * Reacts to the module-install request: success clears the error view and re-enables
	 * pull-to-refresh, which updateStatus disables for the install-related errors.
	 */
	private RequestController.DataObserver<Void> installObserver = new RequestController.DataObserver<Void>() {
		
		@Override
		public boolean onChange(final RequestController<Void> c) {

			// hide the install indication on the server card
			App.getInstance()
			.showIntallModuleIndication(false, server.card, getActivity());

			errorView.setVisibility(View.GONE);
			refreshLayout.setEnabled(true);
			return true;
		}
		
		@Override
		public boolean onFail(final RequestController<Void> c) {

			App.getInstance()
			.showIntallModuleIndication(false, server.card, getActivity());
			// An auth failure opens the install dialog only when the server reports the extension
			// exists and no dialog is already held in MainActivity's static field, which prevents
			// stacking a second one; any other failure shows the error details in a dialog titled
			// with the server name.
			if (c.getError().type == MyError.AUTH_ERROR) {
				if (server.hasExtensionExist() && MainActivity.installModuleDialog == null) {
					MainActivity.installModuleDialog = InstallModuleFragment.newInstance(server.card.getID(), true);
					MainActivity.installModuleDialog.show(getFragmentManager(), null);
				}
			} else {
				String msg = getString(R.string.MSG_ERROR_INSTALL_MODULE, c.getError().getDetails());
				Utils.showError(getActivity(), server.card.getName(), msg);
			}
			return true;
		}


	};
	
	/**
	 * Info arrival reveals the data area and the info panel; failure only hides spinners, leaving
	 * the previous panel state.
	 */
	private RequestController.DataObserver<ServerInfo> infoObserver = new RequestController.DataObserver<ServerInfo>() {
	
		@Override
		public boolean onChange(RequestController<ServerInfo> c) {
		
			// Switches away from the empty or error placeholder as soon as any data arrives.
			hideEmptyView();
			ServerInfo info = c.getData();
			bindInfo(info);
			infoProgress.setVisibility(View.GONE);
			infoPanel.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
			return true;
		}
		
		@Override
		public boolean onFail(RequestController<ServerInfo> c) {
		
			hideLoading();
			infoProgress.setVisibility(View.GONE);
			refreshLayout.setRefreshing(false);
			return true;
		}
	};
	
	/**
	 * Same handling as infoObserver, applied to the statistics panel.
	 */
	private RequestController.DataObserver<ServerStat> statObserver = new RequestController.DataObserver<ServerStat>() {
		
		@Override
		public boolean onChange(RequestController<ServerStat> c) {
		
			hideEmptyView();
			ServerStat stat = c.getData();
			bindStat(stat);
			statProgress.setVisibility(View.GONE);
			statPanel.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
			return true;
		}

		
		@Override
		public boolean onFail(RequestController<ServerStat> c) {
		
			hideLoading();
			statProgress.setVisibility(View.GONE);
			refreshLayout.setRefreshing(false);
			return true;
		}
	};
	
	/**
	 * Same handling as the other data observers; the header may be null because not every layout
	 * variant contains it.
	 */
	private RequestController.DataObserver<List<TrafficData>> trafficObserver = new RequestController.DataObserver<List<TrafficData>>() {

		@Override
		public boolean onChange(RequestController<List<TrafficData>> c) {

			hideEmptyView();
			List<TrafficData> traffic = c.getData();
			bindTraffic(traffic);
			traffic_progress.setVisibility(View.GONE);
			if (traffic_header != null)
				traffic_header.setVisibility(View.VISIBLE);
			traffic_panel.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
			return true;
		}
		
		@Override
		public boolean onFail(RequestController<List<TrafficData>> c) {
		
			hideLoading();
			traffic_progress.setVisibility(View.GONE);
			refreshLayout.setRefreshing(false);
			return true;
		}
	};

	private void hideEmptyView() {
		data.setVisibility(View.VISIBLE);
		empty.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	/**
	 * The empty-state spinner is hidden only once neither info nor stat is still loading; traffic
	 * progress is not considered. INVISIBLE keeps its space so the layout does not jump.
	 */
	private void hideLoading() {

		if (!(server.infoController.isInProgress() || server.statController.isInProgress()))
			empty_loading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Maps the card status onto the view: ERROR shows the error frame, NORMAL shows data once
	 * statistics exist, UNKNOWN shows the empty placeholder; any other status leaves the views
	 * unchanged.
	 */
	private void updateStatus() {
		
		if (server == null) return;
		switch (server.card.getStatus()) {
		
			case ERROR:
				data.setVisibility(View.GONE);
				empty.setVisibility(View.GONE);
				// Both buttons are reset to hidden first, so only the error types handled below
				// can reveal the action button; buttonBuy stays hidden for every error.
				buttonError.setVisibility(View.GONE);
				buttonBuy.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				switch (server.card.getStatusError().type){
					case MyError.AUTH_ERROR: {
						buttonError.setVisibility(View.GONE);
					} break;
					// Missing or outdated module: pull-to-refresh is disabled and the button is
					// relabelled as install; installObserver.onChange re-enables refreshing.
					case MyError.UPDATE_MC:
					case MyError.NO_MC_ERROR:{
						refreshLayout.setEnabled(false);
						buttonError.setVisibility(View.VISIBLE);
						buttonError.setText(R.string.BUTTON_INSTALL);
					}break;
				}

				textError.setText(server.card.getErrorDescription());
			break;
			
			case NORMAL:
				// Without statistics the data area stays in whatever state it had, so the
				// placeholder remains until stat arrives.
				if (server.getStat() != null) {
				
					data.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					empty.setVisibility(View.GONE);
				}
				ServerInfo info = server.getInfo();
				// Binds info here only if the panel is not yet showing, covering info that arrived
				// before the status turned NORMAL.
				if (infoPanel.getVisibility() != View.VISIBLE && info != null) {
				
					bindInfo(info);
					infoPanel.setVisibility(View.VISIBLE);
				}
			break;
			
			case UNKNOWN:
				data.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				// Shows the spinner while statistics are loading and the empty label otherwise;
				// the two swap between VISIBLE and INVISIBLE.
				boolean visible = server.statController.isInProgress();
				empty_loading.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
				empty_label.setVisibility(visible? View.INVISIBLE : View.VISIBLE);
				break;

			default:
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// The error button's action depends on the current error type: install-related errors
		// start the module install through MainActivity, a connection error opens a help page in
		// the browser, and any other type does nothing.
		switch (server.card.getStatusError().getType()){
			case MyError.NO_MC_ERROR:
			case MyError.UPDATE_MC:{
				((MainActivity)getActivity()).onInstallModule(v);
			}break;
			case MyError.CONNECT_ERROR:{
				startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://kb.example/en/112730")));
			}
		}
	}
	
}
