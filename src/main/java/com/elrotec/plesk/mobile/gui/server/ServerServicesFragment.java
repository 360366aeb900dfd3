/*
 * Shows one server's services as a list and lets the user start, stop or restart each one.
 * onCreate finds the Server from the id in the arguments. onResume either shows the server's
 * cached service list or asks server.serviceListController to fetch it. It also registers
 * observers on that controller, on the install-module controller and on every
 * ServiceControlController still in progress; onPause unregisters the same observer instances. A
 * menu choice creates a ServiceControlController, adds it to server.serviceControlControllers and
 * sends it; the observer drops it from that list when it finishes. The server card's error status
 * can replace the list with a message layout.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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
import com.elrotec.plesk.mobile.logic.server.PleskService;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.network.server.ServiceControlController;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.Iterator;
import java.util.List;

public class ServerServicesFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	public static final String EXTRA_KEY_SERVER_ID = "serverId";

	/**
	 * Puts the server id under EXTRA_KEY_SERVER_ID, the key onCreate reads back; a fragment built
	 * without these arguments cannot resolve its server.
	 */
	public static Fragment createInstance(long serverId) {
		Fragment fragment = new ServerServicesFragment();
		Bundle args = new Bundle();
		args.putLong(EXTRA_KEY_SERVER_ID, serverId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Set in onCreate and never null afterwards, because a missing server throws there.
	 */
	public Server	server;

	private ServicesListAdapter	listAdapter;

	/**
	 * Holds the most recent list, taken from the server's cache or from the list controller's
	 * data.
	 */
	private List<PleskService>	serviceList;

	private SwipeRefreshLayout	refreshLayout;

	private LinearLayout		mcMessageLayout;

	private TextView			emptyText;
	private ProgressBar			loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The id is resolved through the App-wide server registry; if no server matches, creation
		// fails at once rather than later in onResume.
		long serverId = getArguments().getLong(EXTRA_KEY_SERVER_ID);

		server = App.getInstance().getServerById(serverId);
		if (server == null) {
			throw new IllegalArgumentException("Fragment's arguments bundle must contain server's 'id'");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created here, after onCreateView, so the list view it is attached to
		// already exists.
		listAdapter = new ServicesListAdapter(getActivity());

		setListAdapter(listAdapter);

		getListView().setOnScrollListener(this);
		getListView().setOnItemClickListener(serviceOnClick);
		getListView().setOnItemLongClickListener(serviceOnLongClick);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A cached list is shown at once; otherwise a fetch is requested, and the spinner appears
		// only when request() reports that it started one. The data then arrives through
		// serviceListObserver.
		serviceList = server.getServices();
		if (serviceList != null) {
			showLoadingInEmptyView(false);
			listAdapter.resetList(serviceList);
		} else {
			boolean res = server.serviceListController.request();
			showLoadingInEmptyView(res);
		}

		server.serviceListController.setDataObserver(serviceListObserver);
		server.installModuleController.setDataObserver(installObserver);

		// reattach to running controllers, drop finished ones
		for (Iterator<ServiceControlController> it = server.serviceControlControllers.iterator(); it.hasNext(); ) {
			ServiceControlController controller = it.next();

			if (controller.isInProgress()) {
				controller.setDataObserver(serviceControlObserver);
			} else {
				// Iterator.remove drops controllers that are no longer in progress without
				// breaking the loop over the shared list.
				it.remove();
			}
		}

		// Runs after the views and adapter exist, because it may hide the list in favour of the
		// message layout.
		updateStatus();
	}

	@Override
	public void onPause() {
		// Observers are fields, so the same instances registered in onResume are the ones removed
		// here.
		server.serviceListController.removeDataObserver(serviceListObserver);
		server.installModuleController.removeDataObserver(installObserver);

		for (ServiceControlController controller : server.serviceControlControllers) {
			controller.removeDataObserver(serviceControlObserver);
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * On success, clears the install indication on the server card and swaps the message layout
	 * back for the list, undoing what updateStatus shows. On failure, the error is handed to the
	 * host activity; the cast requires it to be MainActivity.
	 */
	private RequestController.DataObserver<Void> installObserver = new RequestController.DataObserver<Void>() {

		@Override
		public boolean onChange(RequestController<Void> controller) {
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
	 * On success, a null result keeps the adapter's previous contents. In both outcomes the
	 * pull-to-refresh spinner and the empty-view spinner are stopped; on failure the error details
	 * are shown in a long toast.
	 */
	private RequestController.DataObserver<List<PleskService>> serviceListObserver = new RequestController.DataObserver<List<PleskService>>() {

		@Override
		public boolean onChange(RequestController<List<PleskService>> controller) {
			serviceList = controller.getData();
			if (serviceList != null) {
				listAdapter.resetList(serviceList);
			}

			refreshLayout.setRefreshing(false);
			showLoadingInEmptyView(false);

			return true;
		}

		@Override
		public boolean onFail(RequestController<List<PleskService>> controller) {
			refreshLayout.setRefreshing(false);
			showLoadingInEmptyView(false);

			Toast.makeText(getActivity().getApplicationContext(), controller.getError().details, Toast.LENGTH_LONG)
					.show();

			return true;
		}
	};

	/**
	 * Each finished control request removes its controller from the server's shared list and
	 * redraws the rows, so each row's spinner or indicator reflects the service's current
	 * in-progress state. On failure, a dialog titled with the service name also shows the
	 * controller's error text.
	 */
	private RequestController.DataObserver<Void> serviceControlObserver = new RequestController.DataObserver<Void>() {

		@Override
		public boolean onChange(RequestController<Void> controller) {
			ServiceControlController serviceController = (ServiceControlController) controller;

			server.serviceControlControllers.remove(serviceController);

			listAdapter.notifyDataSetChanged();

			return true;
		}

		@Override
		public boolean onFail(RequestController<Void> controller) {
			ServiceControlController serviceController = (ServiceControlController) controller;

			PleskService service = serviceController.getService();

			server.serviceControlControllers.remove(serviceController);

			listAdapter.notifyDataSetChanged();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(controller.getErrorString()).setTitle(service.getTitle()).setCancelable(true)
					.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			return true;
		}
	};

	/**
	 * Rows are recycled through a ViewHolder kept in the view tag; the click handlers read the
	 * same holder back through v.getTag().
	 */
	private class ServicesListAdapter extends MyListAdapter<PleskService> {
		public ServicesListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.server_services_item, parent, false);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.service_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.service_subtitle);
				holder.error = (TextView) convertView.findViewById(R.id.service_error);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.service_progress);
				holder.indicator = (LinearLayout) convertView.findViewById(R.id.service_indicator);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The service at this position comes from the adapter's inherited list.
			PleskService service = list.get(position);

			holder.title.setText(service.getTitle());
			if (service.getSubTitle() != null) {
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.subtitle.setText(service.getSubTitle());
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}

			if (service.getError() != null) {
				holder.error.setText(service.getError());
				holder.error.setVisibility(View.VISIBLE);
			} else {
				holder.error.setVisibility(View.GONE);
			}

			// RUNNING shows green, STOPPED red and NONE grey.
			switch (service.getState()) {
				case RUNNING:
					holder.indicator.setBackgroundResource(R.drawable.service_green);
					break;

				case STOPPED:
					holder.indicator.setBackgroundResource(R.drawable.service_red);
					break;

				case NONE:
					holder.indicator.setBackgroundResource(R.drawable.service_grey);
					break;
			}

			// While an operation is in progress, the spinner takes the indicator's place; exactly
			// one of the two is visible.
			holder.progress.setVisibility(service.isInProgress() ? View.VISIBLE : View.GONE);
			holder.indicator.setVisibility(service.isInProgress() ? View.GONE : View.VISIBLE);

			return convertView;
		}

		public final class ViewHolder {
			public LinearLayout	indicator;

			public TextView		title;
			public TextView		subtitle;
			public TextView		error;

			public ProgressBar	progress;
		}

		/**
		 * Returning false makes ListView ask about each position separately instead of assuming
		 * every row is enabled.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

	/**
	 * Acts only when the card status is ERROR with type NO_MC_ERROR or UPDATE_MC. It then hides
	 * the list and shows the card's error description in the message layout. Any other status
	 * leaves the visibility unchanged.
	 */
	public void updateStatus() {

		switch (server.card.getStatus()) {
			case ERROR:
				int errorType = server.card.getStatusError().type;
				switch (errorType) {
					case MyError.NO_MC_ERROR:
					case MyError.UPDATE_MC:
						refreshLayout.setVisibility(View.GONE);
						mcMessageLayout.setVisibility(View.VISIBLE);
						TextView mcText = (TextView) mcMessageLayout.findViewById(R.id.mc_text);
						mcText.setText(server.card.getErrorDescription());
						break;
				}
				break;
		}
	}

	/**
	 * Keeps references to the refresh container, message layout, empty text and spinner that the
	 * observers and updateStatus toggle later. The refresh spinner cycles through four colours.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.server_services, container, false);
		mcMessageLayout = (LinearLayout) view.findViewById(R.id.mc_message);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_container);

		refreshLayout.setOnRefreshListener(this);

		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		emptyText = (TextView) view.findViewById(R.id.empty_text);
		loading = (ProgressBar) view.findViewById(R.id.loading);

		return view;
	}

	/**
	 * If request() does not start a fetch, the spinner is cleared here; otherwise
	 * serviceListObserver clears it.
	 */
	@Override
	public void onRefresh() {
		boolean res = server.serviceListController.request();
		if (!res) refreshLayout.setRefreshing(false);

		FirebaseEvents.logEvent("refresh_server_services", "Android: UI_MainScreen", "Refresh server services");
	}

	/**
	 * Shows exactly one of the two: true shows the spinner and hides the text, false does the
	 * reverse.
	 */
	private void showLoadingInEmptyView(boolean show) {
		emptyText.setVisibility(show ? View.GONE : View.VISIBLE);
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * A service in state NONE gets no menu. If its subtitle is visible, the subtitle text fades
	 * from dark red to the indicator grey as feedback; otherwise a toast says the service is
	 * unavailable. Every other state opens the operations menu.
	 */
	private AdapterView.OnItemClickListener serviceOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

			final PleskService service = (PleskService) parent.getItemAtPosition(position);

			if (service.getState() == PleskService.State.NONE) {
				final ServicesListAdapter.ViewHolder holder = (ServicesListAdapter.ViewHolder) v.getTag();
				if (holder.subtitle.getVisibility() == View.VISIBLE) {
					Resources res = getResources();
					int fromColor = res.getColor(android.R.color.holo_red_dark);
					int toColor = res.getColor(R.color.indicator_gray);
					ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							holder.subtitle.setTextColor((Integer) animation.getAnimatedValue());
						}
					});
					valueAnimator.start();
				} else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.MESSAGE_SERVICE_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
				}
				FirebaseEvents.logEvent("click_service", "Android: UI_ServerServices", "Click service", "Not available service");
				return;
			}

			showPopupMenu(v, service, false);
		}
	};

	/**
	 * Mirrors the click handler with its own analytics labels. It returns true in every branch so
	 * the long press is consumed and does not also fire the item click.
	 */
	private AdapterView.OnItemLongClickListener serviceOnLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
			final PleskService service = (PleskService) parent.getItemAtPosition(position);

			if (service.getState() == PleskService.State.NONE) {
				final ServicesListAdapter.ViewHolder holder = (ServicesListAdapter.ViewHolder) v.getTag();
				if (holder.subtitle.getVisibility() == View.VISIBLE) {
					int fromColor = getResources().getColor(android.R.color.holo_red_dark);
					int toColor = getResources().getColor(R.color.indicator_gray);
					ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							holder.subtitle.setTextColor((Integer) animation.getAnimatedValue());
						}
					});
					valueAnimator.start();
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "Service is disable", Toast.LENGTH_LONG).show();
				}
				FirebaseEvents.logEvent("long_click_service", "Android: UI_ServerServices", "Long click service", "Not available service");
				return true;
			}

			showPopupMenu(v, service, true);
			return true;
		}
	};

	/**
	 * A RUNNING service is offered Stop (id 2) and Restart (id 3); any other state is offered only
	 * Start (id 1). The switch maps these ids to operations, and isLongClick changes only the
	 * analytics labels.
	 */
	private void showPopupMenu(final View v, final PleskService service, final boolean isLongClick) {
		final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		if (service.getState() == PleskService.State.RUNNING) {
			popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.LABEL_SERVICE_STOP);
			popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.LABEL_SERVICE_RESTART);
		} else {
			popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.LABEL_SERVICE_START);
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 1:
						ServerServicesFragment.this.onOk(service, PleskService.Operation.START);
						FirebaseEvents.logEvent(isLongClick ? "long_click_service" : "click_service", "Android: UI_ServerServices", isLongClick ? "Long click service" : "Click service", "Start service");
						break;
					case 2:
						ServerServicesFragment.this.onOk(service, PleskService.Operation.STOP);
						FirebaseEvents.logEvent(isLongClick ? "long_click_service" : "click_service", "Android: UI_ServerServices", isLongClick ? "Long click service" : "Click service", "Stop service");
						break;
					case 3:
						ServerServicesFragment.this.onOk(service, PleskService.Operation.RESTART);
						FirebaseEvents.logEvent(isLongClick ? "long_click_service" : "click_service", "Android: UI_ServerServices", isLongClick ? "Long click service" : "Click service", "Restart service");
						break;
				}

				return false;
			}
		});
		popupMenu.show();
	}

	/**
	 * The controller is registered on the server's shared list before it is sent, so onResume can
	 * reattach to it after a pause. The rows are redrawn only when request() reports that it
	 * started, so the row can show its spinner.
	 */
	private boolean onOk(PleskService service, PleskService.Operation operation) {
		ServiceControlController controller = new ServiceControlController(server.card);
		controller.setDataObserver(serviceControlObserver);

		server.serviceControlControllers.add(controller);

		controller.setArgs(service, operation);

		boolean res = controller.request();

		if (res) {
			listAdapter.notifyDataSetChanged();
		}

		return res;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// allow pull-to-refresh only when the list is scrolled to the very top
		int topRowVerticalPosition = (getListView() == null || getListView().getChildCount() == 0) ? 0 : getListView().getChildAt(0).getTop();
		// For example, firstVisibleItem 0 with the top row at -12 px, partly scrolled off,
		// disables refresh; with no children the offset counts as 0, which keeps it enabled.
		refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
