/*
 * Shows the list of actions for one server, looked up by the id in the fragment arguments, and
 * runs them: license key retrieve and rollback, restart, logs, access restrictions, event
 * settings, about, and an optional row that opens the panel site. onResume attaches observers to
 * the server's request controllers and card status, replaying any finished result through init,
 * and onPause detaches them. Observer callbacks refresh the adapter and show success or error
 * dialogs. The adapter works out each row's enabled flag and spinner from the card status on every
 * getView, and onListItemClick ignores rows that are disabled.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.AboutActivity;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.MainActivity;
import com.elrotec.plesk.mobile.gui.Utils;
import com.elrotec.plesk.mobile.gui.WebActivity;
import com.elrotec.plesk.mobile.gui.widget.server.MyListAdapter;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.LinkedList;
import java.util.List;

public class ServerOptionsFragment extends ListFragment {
	/**
	 * These ids are matched against OptionItem.itemID, not against list positions, because the
	 * open-site row can be inserted at index 0 and shift every other row down by one.
	 */
	private static final int RETRIEVE_KEY = 0;
	private static final int ROLLBACK_KEY = 1;
	private static final int RESTART_SERVER = 2;
	private static final int LOGS = 4;
	private static final int ACCESS_RESTRICTION = 5;
	private static final int OPEN_SITE = 7;
	private static final int EVENTS_SETTINGS = 8;
	private static final int ABOUT = 9;

	/**
	 * Written by createInstance and read back in onCreate to find the server.
	 */
	public final static String EXTRA_KEY_SERVER_ID = "serverId";

	private Server server;

	/**
	 * Layout shown in place of the list when the card reports a NO_MC_ERROR or UPDATE_MC error; it
	 * is found in onCreateView.
	 */
	private View mcMessage;

	private ServerOptionsListAdapter listAdapter;
	/**
	 * Clicks look up this list by position, and infoObserver inserts into it or removes from it
	 * before notifying the adapter, so it has to stay in the same order as the rows on screen.
	 */
	private List<OptionItem> optionList;

	public static Fragment createInstance(long serverId) {
		Bundle args = new Bundle();
		args.putLong(EXTRA_KEY_SERVER_ID, serverId);

		Fragment fragment = new ServerOptionsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Acts only on an ERROR status with one of the two error types below. It never shows the list
	 * again; installObserver does that once a module install succeeds.
	 */
	public void updateStatus() {
		switch (server.card.getStatus()) {
			case ERROR:
				int errorType = server.card.getStatusError().type;
				switch (errorType) {
					case MyError.NO_MC_ERROR:
					case MyError.UPDATE_MC:
						getListView().setVisibility(View.GONE);

						mcMessage.setVisibility(View.VISIBLE);

						TextView mcText = (TextView) mcMessage.findViewById(R.id.mc_text);
						mcText.setText(server.card.getErrorDescription());
						break;
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If no server matches the id, the fragment cannot work at all, so creation fails at once
		// rather than on a later null access.
		long serverId = getArguments().getLong(EXTRA_KEY_SERVER_ID);
		server = App.getInstance().getServerById(serverId);
		if (server == null) {
			throw new IllegalArgumentException("Fragment's arguments bundle must contain server's 'id'");
		}
		// Builds the rows here because it needs getResources, which is available once the fragment
		// is attached.
		setOptionList();

		setHasOptionsMenu(true);
	}

	/**
	 * Each request observer refreshes the list so the row's spinner goes away, shows a dialog, and
	 * then clears the controller. Clearing stops init from showing the same result again on the
	 * next resume.
	 */
	RequestController.DataObserver<Void> licenseRetrieveObserver = new RequestController.DataObserver<Void>() {
		@Override
		public boolean onChange(RequestController<Void> requestController) {
			listAdapter.notifyDataSetChanged();
			Utils.showSuccess(getActivity(), R.string.DIALOG_SUCCESS_RETRIEVE);
			requestController.clear();
			return true;
		}

		@Override
		public boolean onFail(RequestController<Void> requestController) {
			listAdapter.notifyDataSetChanged();
			Utils.showError(getActivity(), server.card.getName(), R.string.DIALOG_ERROR_RETRIEVE, requestController.getError().getDetails());
			requestController.clear();
			return true;
		}
	};

	RequestController.DataObserver<String> licenseRollbackObserver = new RequestController.DataObserver<String>() {
		@Override
		public boolean onChange(RequestController<String> requestController) {
			listAdapter.notifyDataSetChanged();
			Utils.showSuccess(getActivity(), getString(R.string.DIALOG_SUCCESS_ROLLBACK));
			requestController.clear();
			return true;
		}

		@Override
		public boolean onFail(RequestController<String> requestController) {
			listAdapter.notifyDataSetChanged();
			Utils.showError(getActivity(), server.card.getName(), R.string.DIALOG_ERROR_ROLLBACK, requestController.getError().getDetails());
			requestController.clear();
			return true;
		}
	};

	RequestController.DataObserver<Void> serverRebootObserver = new RequestController.DataObserver<Void>() {
		@Override
		public boolean onChange(RequestController<Void> requestController) {
			listAdapter.notifyDataSetChanged();
			Utils.showSuccess(getActivity(), R.string.LABEL_SERVER_RESTARTING);
			requestController.clear();
			return true;
		}

		@Override
		public boolean onFail(RequestController<Void> requestController) {
			listAdapter.notifyDataSetChanged();
			Utils.showError(getActivity(), server.card.getName(), R.string.DIALOG_ERROR_RESTART, requestController.getError().getDetails());
			requestController.clear();
			return true;
		}
	};

	/**
	 * Registered directly in onResume instead of through init, so an earlier install result is
	 * never replayed. On success it undoes the hidden list and the message shown by updateStatus.
	 */
	private RequestController.DataObserver<Void> installObserver = new RequestController.DataObserver<Void>() {
		@Override
		public boolean onChange(RequestController<Void> requestController) {
			App.getInstance().showIntallModuleIndication(false, server.card, getActivity());
			mcMessage.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			return true;
		}

		@Override
		public boolean onFail(RequestController<Void> requestController) {
			((MainActivity) getActivity()).onFailInstallModule(requestController);
			return true;
		}
	};

	/**
	 * A status change can change which rows are enabled, so the adapter redraws them all.
	 */
	private HasStatus.StatusObserver statusObserver = new HasStatus.StatusObserver() {
		@Override
		public void onChange(HasStatus subject) {
			listAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created here, before onResume, which assumes it already exists.
		listAdapter = new ServerOptionsListAdapter(getActivity());
		setListAdapter(listAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter must hold the rows before init runs, because init may call an observer that
		// notifies the adapter right away.
		listAdapter.resetList(optionList);
		init(server.licenseRetreiveController, this.licenseRetrieveObserver);
		init(server.licenseRollbackController, this.licenseRollbackObserver);
		init(server.serverRebootController, this.serverRebootObserver);
		init(server.infoController, this.infoObserver);
		server.installModuleController.setDataObserver(this.installObserver);
		server.card.addStatusObserver(statusObserver);

		// Runs last, after the observers are attached, so it sees the current card status.
		updateStatus();
	}

	@Override
	public void onPause() {
		// Removes exactly the observers added in onResume, so that no callbacks reach this
		// fragment's views while it is paused.
		server.card.removeStatusObserver(statusObserver);
		server.licenseRetreiveController.removeDataObserver(this.licenseRetrieveObserver);
		server.licenseRollbackController.removeDataObserver(this.licenseRollbackObserver);
		server.serverRebootController.removeDataObserver(this.serverRebootObserver);
		server.installModuleController.removeDataObserver(this.installObserver);
		server.infoController.removeDataObserver(this.infoObserver);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_options_list, container, false);
		this.mcMessage = view.findViewById(R.id.mc_message);
		return view;
	}

	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {
		// enabled is written by the adapter when the row is drawn, so a tap on a row drawn as
		// disabled does nothing.
		OptionItem optionItem = optionList.get(position);
		if (!optionItem.enabled) return;
		switch (optionItem.itemID) {
			case RETRIEVE_KEY:
				AlertDialog.Builder retrieveBuilder = new AlertDialog.Builder(getActivity());
				retrieveBuilder.setTitle(server.card.getName())
						.setMessage(R.string.DIALOG_ASK_RETRIEVE)
						.setCancelable(true)
						.setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The clicked row shows its spinner only when request() returns
								// true. If it returns false, the icon stays as it is.
								if (server.licenseRetreiveController.request()) {
									v.findViewById(R.id.options_item_progress).setVisibility(View.VISIBLE);
									((ImageView) v.findViewById(R.id.options_item_ico)).setVisibility(View.GONE);
								}
							}
						})
						.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				AlertDialog retrieveAlert = retrieveBuilder.create();
				retrieveAlert.show();
				// Logged when the confirmation dialog opens, whether or not the user confirms.
				FirebaseEvents.logEvent("retrieve_key", "Android: UI_MainScreen", "Retrieve key");
				break;

			case ROLLBACK_KEY:
				AlertDialog.Builder rollbackBuilder = new AlertDialog.Builder(getActivity());
				rollbackBuilder.setTitle(server.card.getName())
						.setMessage(R.string.DIALOG_ASK_ROLLBACK)
						.setCancelable(true)
						.setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (server.licenseRollbackController.request()) {
									v.findViewById(R.id.options_item_progress).setVisibility(View.VISIBLE);
									((ImageView) v.findViewById(R.id.options_item_ico)).setVisibility(View.GONE);
								}
							}
						})
						.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog rollbackAlert = rollbackBuilder.create();
				rollbackAlert.show();
				FirebaseEvents.logEvent("rollback_key", "Android: UI_MainScreen", "Rollback key");
				break;

			case RESTART_SERVER:
				View progressBar = v.findViewById(R.id.options_item_progress);
				ImageView imageView = (ImageView) v.findViewById(R.id.options_item_ico);

				// The dialog is given this row's spinner and icon so it can switch them itself.
				RebootServerDialog.newInstance(server, progressBar, imageView).show(getFragmentManager(), null);
				FirebaseEvents.logEvent("restart_server", "Android: UI_MainScreen", "Restart server");
				break;

			case LOGS:

				// Starts loading the logs only when none are cached, then opens the list at once.
				// The activity gets the card id under the key "id".
				if (server.logsListController.getData() == null) {
					server.logsListController.request();
				}

				Intent logsList = new Intent(getActivity(), LogsListActivity.class);
				logsList.putExtra("id", server.card.getID());
				startActivity(logsList);
				break;

			case ACCESS_RESTRICTION:
				Intent access = new Intent(getActivity(), AccessRestrictionActivity.class);
				access.putExtra("id", server.card.getID());
				startActivity(access);
				break;

			case OPEN_SITE:
				Intent site = new Intent(getActivity(), WebActivity.class);
				// Casts the host to MainActivity, so this row works only when the fragment sits in
				// that activity.
				site.putExtra("accountId", ((MainActivity) getActivity()).getSelectedAccount().id);
				site.putExtra("siteURL", server.card.getPanelURL().toString());
				startActivity(site);
				FirebaseEvents.logEvent("open_web_plesk", "Android: UI_MainScreen", "Open Web Plesk");
				break;

			case EVENTS_SETTINGS:
				Intent eventsSettings = new Intent(getActivity(), CustomizeEventsActivity.class);
				eventsSettings.putExtra("id", server.card.getID());
				startActivity(eventsSettings);
				FirebaseEvents.logEvent("open_from_list", "Android: UI_ServerEventSettings", "Open from list");
				break;

			case ABOUT:
				Intent about = new Intent(getActivity(), AboutActivity.class);
				startActivity(about);
				FirebaseEvents.logEvent("admin_open_about", "Android: UI_MainScreen", "Admin open About");
				break;
		}
	}

	/**
	 * Repeats the registration done in onResume, but leaves out the install observer and the
	 * updateStatus call.
	 */
	public void update() {
		listAdapter.resetList(optionList);
		server.card.addStatusObserver(statusObserver);
		init(server.licenseRetreiveController, licenseRetrieveObserver);
		init(server.licenseRollbackController, licenseRollbackObserver);
		init(server.serverRebootController, serverRebootObserver);
		init(server.infoController, infoObserver);
	}

	/**
	 * Attaches the observer and replays any result the controller already holds. Stored data leads
	 * to onChange, a stored error string leads to onFail, and if there is neither it waits for the
	 * request. For example, if a key retrieve finished while the fragment was paused, resuming
	 * finds the data, shows the success dialog and clears the controller.
	 */
	private void init(RequestController controller, RequestController.DataObserver<?> observer) {
		controller.setDataObserver(observer);
		if (controller.getData() != null) {
			observer.onChange(controller);
		} else if (controller.getErrorString() != null) {
			observer.onFail(controller);
		}
	}

	private class ServerOptionsListAdapter extends MyListAdapter<OptionItem> {
		public ServerOptionsListAdapter(Context context) {
			super(context);
		}

		private final class ViewHolder {
			public View progressBar;
			public ImageView image;
			public TextView text;
		}

		/**
		 * Reuses a recycled row through the ViewHolder in its tag, so the views are looked up only
		 * when the row is first inflated.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			View vi = v;
			ViewHolder holder;

			if (vi == null) {
				vi = getLayoutInflater().inflate(R.layout.item_option_list, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) vi.findViewById(R.id.options_item_ico);
				holder.text = (TextView) vi.findViewById(R.id.options_item_text);
				holder.progressBar = vi.findViewById(R.id.options_item_progress);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			OptionItem item = list.get(position);
			holder.image.setImageResource(item.imageID);
			holder.text.setText(item.text);
			holder.progressBar.setVisibility(View.INVISIBLE);

			// For the two key rows, an error of type 6 lowers the card's protocol version to the
			// minimum supported one as a side effect of drawing the row.
			if (server.card.getStatusError().type == 6) {
				if (item.itemID == RETRIEVE_KEY || item.itemID == ROLLBACK_KEY) {
					server.card.setProtocolVersion(ServerCard.SUPPORTED_PROTOCOL_VERSION_MIN);
				}
			}

			switch (item.itemID) {
				case RETRIEVE_KEY:
				case ROLLBACK_KEY:
					// Key rows stay usable when the status is NORMAL or the error type is 6. Every
					// other row needs a NORMAL status.
					item.enabled = server.card.getStatus() == HasStatus.Status.NORMAL || server.card.getStatusError().getType() == 6;
					break;

				default:
					item.enabled = server.card.getStatus() == HasStatus.Status.NORMAL;
					break;
			}
			vi.setEnabled(item.enabled);

			// Only the three rows backed by a request controller can show progress. Every other
			// row always shows its icon.
			boolean showProgress = false;
			switch (item.itemID) {
				case RETRIEVE_KEY:
					showProgress = server.licenseRetreiveController.isInProgress();
					break;

				case ROLLBACK_KEY:
					showProgress = server.licenseRollbackController.isInProgress();
					break;

				case RESTART_SERVER:
					showProgress = server.serverRebootController.isInProgress();
					break;

			}
			// Both branches set both views, so a recycled row never keeps the spinner or icon
			// state of the row it showed before.
			if (showProgress) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.GONE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
				holder.image.setVisibility(View.VISIBLE);
			}
			return vi;
		}
	}

	/**
	 * Row model shared by the list and the adapter. enabled is the only field that changes after
	 * setup, written in getView and read in onListItemClick.
	 */
	private class OptionItem {
		public int imageID;
		public String text;
		public int itemID;
		public boolean enabled;
	}

	private void setOptionList() {
		// Seven rows in a fixed order, without the open-site row. infoObserver relies on that
		// count of 7 to tell whether it has already added that row.
		optionList = new LinkedList<OptionItem>();

		OptionItem retrieveItem = new OptionItem();
		retrieveItem.imageID = R.drawable.server_retrieve_key;
		retrieveItem.text = getResources().getString(R.string.LABEL_RETRIEVE_KEY);
		retrieveItem.itemID = RETRIEVE_KEY;

		optionList.add(retrieveItem);

		OptionItem rollbackKeyItem = new OptionItem();
		rollbackKeyItem.imageID = R.drawable.server_roll_back_key;
		rollbackKeyItem.text = getResources().getString(R.string.LABEL_ROLLBACK_KEY);
		rollbackKeyItem.itemID = ROLLBACK_KEY;

		optionList.add(rollbackKeyItem);

		OptionItem restartServerItem = new OptionItem();
		restartServerItem.imageID = R.drawable.server_restart_server;
		restartServerItem.text = getResources().getString(R.string.LABEL_RESTART_SERVER);
		restartServerItem.itemID = RESTART_SERVER;

		optionList.add(restartServerItem);

		OptionItem logsItem = new OptionItem();
		logsItem.imageID = R.drawable.server_logs;
		logsItem.text = getResources().getString(R.string.LABEL_LOGS);
		logsItem.itemID = LOGS;

		optionList.add(logsItem);

		OptionItem accessRestriction = new OptionItem();
		accessRestriction.imageID = R.drawable.server_access_restrictions;
		accessRestriction.text = getResources().getString(R.string.LABEL_ACCESS_RESTRICTION);
		accessRestriction.itemID = ACCESS_RESTRICTION;

		optionList.add(accessRestriction);

		OptionItem eventsNotification = new OptionItem();
		eventsNotification.imageID = R.drawable.server_settings_events;
		eventsNotification.text = getResources().getString(R.string.LABEL_EVENTS_NOTIFICATION);
		eventsNotification.itemID = EVENTS_SETTINGS;

		optionList.add(eventsNotification);

		OptionItem about = new OptionItem();
		about.imageID = R.drawable.server_about;
		about.text = getResources().getString(R.string.LABEL_ABOUT);
		about.itemID = ABOUT;

		optionList.add(about);
	}

	/**
	 * The list size tells whether the site row is present: 7 means it is absent and 8 means it is
	 * present, so repeated calls never add it twice. For example, info for version 12.5 or later
	 * in standard mode with 7 rows inserts the row at index 0, and every click position then moves
	 * up by one.
	 */
	private RequestController.DataObserver<ServerInfo> infoObserver = new RequestController.DataObserver<ServerInfo>() {
		@Override
		public boolean onChange(RequestController<ServerInfo> requestController) {
			// The "open site" item is shown first, only while the server supports it
			if (isOpenSite() && optionList.size() == 7) {
				OptionItem site = new OptionItem();
				site.imageID = R.drawable.link_domain;
				site.text = getResources().getString(R.string.LABEL_OPEN_SITE);
				site.itemID = OPEN_SITE;

				optionList.add(0, site);
			} else if (!isOpenSite() && optionList.size() == 8) {
				// Index 0 holds the site row whenever the list has 8 rows.
				optionList.remove(0);
			}

			listAdapter.notifyDataSetChanged();
			return true;
		}

		@Override
		public boolean onFail(RequestController<ServerInfo> requestController) {
			// A failed info request leaves the rows as they are.
			return true;
		}
	};

	/**
	 * Returns false when the info, its mode or its version string is missing. Otherwise it returns
	 * true only for a Plesk version of at least Version.v12_5 in a mode equal to "standard",
	 * ignoring case.
	 */
	private boolean isOpenSite() {
		ServerInfo info = server.getInfo();

		if (info == null || info.getMode() == null || info.getPleskVersionString() == null) return false;

		return info.getPleskVersion().greaterOrEqual(Version.v12_5) && info.getMode().equalsIgnoreCase("standard");
	}
}
