/*
 * Stores the app's accounts, quick links, web spaces and Plesk server cards in one SQLite
 * database, along with per-server cached data: server info, stats, traffic, API info, event
 * preferences, events, history size and sync mode. Callers reach it through a static singleton,
 * and getInstance(Context) must create it before the no-argument getInstance can be used.
 * DatabaseHelper creates every table on first open and adds the stat, traffic and web-space tables
 * when upgrading from version 1. Most methods run their SQL in a transaction on the single
 * writable SQLiteDatabase and send any SQLiteException to processException, which logs it and
 * shows a Toast instead of rethrowing, so callers see failures only as null, -1, default or empty
 * results. Web spaces, server stats and traffic are stored as Gson JSON text, and basic-auth
 * passwords are encrypted with Crypto before they are written.
 */
package com.elrotec.plesk.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.QuickLink;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.logic.server.EventPreference;
import com.elrotec.plesk.mobile.logic.server.InfoAPI;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.logic.server.ServerStat;
import com.elrotec.plesk.mobile.logic.server.TrafficData;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.utils.Crypto;
import com.elrotec.plesk.mobile.utils.DLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps one SQLiteOpenHelper and the writable database it opened; every instance method works on
 * that shared database field.
 */
public class Database {
	/**
	 * File name passed to SQLiteOpenHelper; a different name opens a different, empty database
	 * file.
	 */
	private static final String DB_NAME = "ClientPleskMobile.db";
	private static final String LOG_TAG = Database.class.getName();

	/**
	 * Created in init; getInstance(Context) closes it when it replaces the singleton.
	 */
	protected DatabaseHelper dbHelper = null;
	/**
	 * Stays null if getWritableDatabase threw in init, and the data methods dereference it without
	 * checking, so a successful init is a precondition for all of them.
	 */
	protected SQLiteDatabase database = null;

	/**
	 * Used for Toasts, for Crypto.getInstance and as the key that getInstance(Context) compares to
	 * decide whether to rebuild the singleton.
	 */
	protected Context ctx;
	/**
	 * The single shared instance; it is replaced whenever getInstance(Context) is given a context
	 * that is not equal to the stored one.
	 */
	protected static Database db = null;

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade
	 * handles only an old version of 1.
	 */
	private static final int DB_VERSION = 2;
	/**
	 * These strings are the real SQL table names; existing installations already have tables under
	 * these names, and onCreate does not run again for them.
	 */
	private static final String ACCOUNTS_TABLE = "Account";
	private static final String QUICK_LINK_TABLE = "QuickLink";
	private static final String SERVERS_TABLE = "Servers";
	private static final String SERVER_INFO_TABLE = "ServerInfoTable";
	private static final String SERVER_STAT_TABLE = "ServerStatTable";
	private static final String SERVER_TRAFFIC_TABLE = "ServerTrafficTable";
	private static final String INFO_API_TABLE = "InfoAPITable";
	private static final String EVENTS_PREFERENCES_TABLE = "EventsPreferencesTable";
	private static final String HISTORY_SIZE_TABLE = "HistorySizeTable";
	private static final String EVENTS_TABLE = "EventsTable";
	private static final String WEB_SPACE_TABLE = "WebSpace";
	private static final String SYNC_MODE_TABLE = "SyncMode";

	/**
	 * Account table properties
	 */
	private static class AccountRowIndex {
		/**
		 * Each value is a position in ACCOUNT_ROW and serves two purposes: it picks the column
		 * name from that array, and it is the cursor column index when a query projects
		 * ACCOUNT_ROW in full and in that order.
		 */
		public static final int ID = 0;
		public static final int ADDR = 1;
		public static final int LOGIN = 2;
		public static final int PASSW = 3;
		public static final int SERVER_ID = 4;
	}

	private static class AccountRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String ADDR = "hostname";
		public static final String LOGIN = "login";
		public static final String PASSW = "password";
		public static final String SERVER_ID = "server_id";
	}

	/**
	 * The order here must match AccountRowIndex, because getAccountList reads cursor columns by
	 * those indices.
	 */
	private static final String[] ACCOUNT_ROW = { AccountRowNames.ID, AccountRowNames.ADDR,
			AccountRowNames.LOGIN, AccountRowNames.PASSW, AccountRowNames.SERVER_ID };

	/**
	 * WebSpace table properties
	 */
	private static class WebSpaceRowIndex {
		public static final int ID = 0;
		public static final int ACCOUNT_ID = 1;
		public static final int DATA = 2;
	}

	private static class WebSpaceRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String ACCOUNT_ID = "account_id";
		public static final String DATA = "data";
	}

	/**
	 * Rows are keyed by the pair (account_id, _id), so the same web-space id may appear under
	 * different accounts.
	 */
	private static final String[] WEB_SPACE_ROW = { WebSpaceRowNames.ID,
			WebSpaceRowNames.ACCOUNT_ID, WebSpaceRowNames.DATA };

	/**
	 * QuickLink table properties
	 */
	private static class QuickLinkRowIndex {
		/**
		 * In this table the _id column holds the owning account's id, not a row id of its own.
		 */
		public static final int ID = 0;
		public static final int NAME = 1;
		public static final int HOSTNAME = 2;
		public static final int USE_COOKIE = 3;
		public static final int ICON = 4;
	}

	private static class QuickLinkRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String NAME = "name";
		public static final String HOSTNAME = "hostname";
		public static final String USE_COOKIE = "cookie";
		public static final String ICON = "icon";
	}

	/**
	 * The order here must match QuickLinkRowIndex, because getQuickLinkList queries this full
	 * array and reads by those indices.
	 */
	private static final String[] QUICK_LINK_ROW = { QuickLinkRowNames.ID,
			QuickLinkRowNames.NAME, QuickLinkRowNames.HOSTNAME, QuickLinkRowNames.USE_COOKIE,
			QuickLinkRowNames.ICON };

	/**
	 * Servers table properties
	 */
	private static class ServersRowIndex {
		public static final int ID = 0;
		public static final int NAME = 1;
		public static final int ADDR = 2;
		public static final int LOGIN = 3;
		public static final int PASSW = 4;
		public static final int AUTHORIZATION_TYPE = 5;
		public static final int EVENT_LAST_ID = 6;
		public static final int SET_PREFS_STATE = 7;
	}

	private static class ServersRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String NAME = "name";
		public static final String ADDR = "hostname";
		public static final String LOGIN = "login";
		public static final String PASSW = "password";
		public static final String AUTHORIZATION_TYPE = "authorization_type";
		public static final String EVENT_LAST_ID = "event_last_id";
		public static final String SET_PREFS_STATE = "set_prefs_state";
	}

	/**
	 * getServerCard projects these columns without event_last_id, so from set_prefs_state onward
	 * its cursor indices are one lower than ServersRowIndex.
	 */
	private static final String[] SERVERS_ROW = { ServersRowNames.ID, ServersRowNames.NAME,
			ServersRowNames.ADDR, ServersRowNames.LOGIN, ServersRowNames.PASSW,
			ServersRowNames.AUTHORIZATION_TYPE, ServersRowNames.EVENT_LAST_ID,
			ServersRowNames.SET_PREFS_STATE };

	/**
	 * ServerInfo table properties
	 */
	public static class ServerInfoRow {
		/**
		 * Positions in SERVER_INFO_ROW; getServerInfo projects the columns without _id, so it
		 * reads each column at its index minus 1.
		 */
		public static final int ID = 0;
		public static final int PLESK_NAME = 1;
		public static final int PLESK_VERSION = 2;
		public static final int PLESK_BUILD = 3;

		public static final int OS_NAME = 4;
		public static final int OS_VERSION = 5;
		public static final int OS_RELEASE = 6;
		public static final int CPU = 7;
		public static final int IN_VZ = 8;
		public static final int VEID = 9;
	}

	public static class ServerInfoRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String PLESK_NAME = "plesk_name";
		public static final String PLESK_VERSION = "plesk_version";
		public static final String PLESK_BUILD = "plesk_build";

		public static final String OS_NAME = "os_name";
		public static final String OS_VERSION = "os_version";
		public static final String OS_RELEASE = "os_release";
		public static final String CPU = "cpu";
		public static final String IN_VZ = "in_vz";
		public static final String VEID = "veid";
	}

	/**
	 * setServerInfo writes with this array; its order must match ServerInfoRow.
	 */
	public static final String[] SERVER_INFO_ROW = { ServerInfoRowNames.ID,
			ServerInfoRowNames.PLESK_NAME, ServerInfoRowNames.PLESK_VERSION,
			ServerInfoRowNames.PLESK_BUILD, ServerInfoRowNames.OS_NAME, ServerInfoRowNames.OS_VERSION,
			ServerInfoRowNames.OS_RELEASE, ServerInfoRowNames.CPU, ServerInfoRowNames.IN_VZ,
			ServerInfoRowNames.VEID };

	/**
	 * ServerStat table properties
	 */
	public static class ServerStatRow {
		/**
		 * getServerStat projects SERVER_STAT_ROW in full, so DATA is read at index 1 without
		 * adjustment.
		 */
		public static final int ID = 0;
		public static final int DATA = 1;
	}

	public static class ServerStatRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String DATA = "data";
	}

	public static final String[] SERVER_STAT_ROW = { ServerStatRowNames.ID, ServerStatRowNames.DATA };

	/**
	 * ServerTraffic table properties
	 */
	public static class ServerTrafficRow {
		/**
		 * getServerTraffic also projects the full array, so these indices are used as they are.
		 */
		public static final int ID = 0;
		public static final int DATA = 1;
	}

	public static class ServerTrafficRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String DATA = "data";
	}

	public static final String[] SERVER_TRAFFIC_ROW = { ServerTrafficRowNames.ID,
			ServerTrafficRowNames.DATA };

	/**
	 * InfoAPI table properties
	 */
	private static class InfoAPIRowIndex {
		/**
		 * getServerInfoAPI leaves _id out of its projection, so it reads each column at the index
		 * here minus 1; for example, VERSION is read from cursor column 0.
		 */
		public static final int ID = 0;
		public static final int VERSION = 1;
		public static final int MIN_PROTOCOL_VERSION = 2;
		public static final int MAX_PROTOCOL_VERSION = 3;
		public static final int EXTENSIONS = 4;
		public static final int CONNECTED = 5;
	}

	private static class InfoAPIRowNames {
		public static final String ID = BaseColumns._ID;
		public static final String VERSION = "version";
		public static final String MIN_PROTOCOL_VERSION = "min_protocol_version";
		public static final String MAX_PROTOCOL_VERSION = "max_protocol_version";
		public static final String EXTENSIONS = "extensions";
		public static final String CONNECTED = "connected";
	}

	private static final String[] INFO_API_ROW = { InfoAPIRowNames.ID, InfoAPIRowNames.VERSION,
			InfoAPIRowNames.MIN_PROTOCOL_VERSION, InfoAPIRowNames.MAX_PROTOCOL_VERSION,
			InfoAPIRowNames.EXTENSIONS, InfoAPIRowNames.CONNECTED };

	/**
	 * EventPreferences table properties
	 */
	private static class EventPreferencesRowIndex {
		/**
		 * SERVER_ID maps onto the _id column, which is not unique in this table: a server has one
		 * row per event class and type pair.
		 */
		public static final int SERVER_ID = 0;
		public static final int CLASS = 1;
		public static final int TYPE = 2;
		public static final int ENABLED = 3;
	}

	private static class EventPreferencesRowNames {
		/**
		 * The column is named _id but holds the server id shared with Servers._id.
		 */
		public static final String SERVER_ID = BaseColumns._ID;
		public static final String CLASS = "class";
		public static final String TYPE = "type";
		public static final String ENABLED = "enabled";
	}

	private static final String[] EVENTS_PREFERENCES_ROW = {
			EventPreferencesRowNames.SERVER_ID, EventPreferencesRowNames.CLASS,
			EventPreferencesRowNames.TYPE, EventPreferencesRowNames.ENABLED };

	/**
	 * HistorySize table properties
	 */
	private static class HistorySizeRowIndex {
		/**
		 * Like the events and sync-mode tables, this one stores the server id in a column named
		 * _id.
		 */
		public static final int SERVER_ID = 0;
		public static final int HISTORY_SIZE = 1;
	}

	private static class HistorySizeRowNames {
		public static final String SERVER_ID = BaseColumns._ID;
		public static final String HISTORY_SIZE = "history_size";
	}

	private static final String[] HISTORY_SIZE_ROW = { HistorySizeRowNames.SERVER_ID,
			HistorySizeRowNames.HISTORY_SIZE };

	/**
	 * Events table properties
	 */
	private static class EventsRowIndex {
		/**
		 * Rows are unique per (server id, event id), as declared by the table's primary key.
		 */
		public static final int SERVER_ID = 0;
		public static final int EVENT_ID = 1;
		public static final int CLASS = 2;
		public static final int TYPE = 3;
		public static final int OBJ_ID = 4;
		public static final int USER = 5;
		public static final int HOST = 6;
		public static final int TIME = 7;
		public static final int TIME_READING = 8;
		public static final int IS_NEW_EVENT = 9;
	}

	private static class EventsRowNames {
		public static final String SERVER_ID = BaseColumns._ID;
		public static final String EVENT_ID = "event_id";
		public static final String CLASS = "class";
		public static final String TYPE = "type";
		public static final String OBJ_ID = "obj_id";
		public static final String USER = "user";
		public static final String HOST = "host";
		public static final String TIME = "time";
		public static final String TIME_READING = "time_reading";
		public static final String IS_NEW_EVENT = "new_event";
	}

	private static final String[] EVENTS_ROW = { EventsRowNames.SERVER_ID, EventsRowNames.EVENT_ID,
			EventsRowNames.CLASS, EventsRowNames.TYPE, EventsRowNames.OBJ_ID, EventsRowNames.USER,
			EventsRowNames.HOST, EventsRowNames.TIME, EventsRowNames.TIME_READING,
			EventsRowNames.IS_NEW_EVENT };

	/**
	 * SyncMode table properties
	 */
	private static class SyncModeRowIndex {
		/**
		 * The column order here differs from the projection in getSyncModePrefs, which reads
		 * push_state first and mode second.
		 */
		public static final int SERVER_ID = 0;
		public static final int MODE = 1;
		public static final int PUSH_STATE = 2;
	}

	private static class SyncModeRowNames {
		public static final String SERVER_ID = BaseColumns._ID;
		public static final String MODE = "mode";
		public static final String PUSH_STATE = "push_state";
	}

	private static final String[] SYNC_MODE_ROW = { SyncModeRowNames.SERVER_ID,
			SyncModeRowNames.MODE, SyncModeRowNames.PUSH_STATE };

	/**
	 * Shared by every JSON read and write below: WebSpace, ServerStat and the TrafficData list.
	 */
	private Gson gson;

	/**
	 * Protected so that callers go through getInstance(Context); init opens the database
	 * immediately.
	 */
	protected Database(Context ctx) {
		gson = new Gson();
		init(ctx);
	}

	/**
	 * Gives back the existing singleton only; an IllegalStateException means getInstance(Context)
	 * has not yet run in this process.
	 */
	public static Database getInstance() {
		if (db == null) {
			throw new IllegalStateException("no db instance created");
		} else {
			return db;
		}
	}

	/**
	 * static method to create and/or return a Database object
	 * 
	 * @param ctx
	 * @return
	 */
	public static Database getInstance(Context ctx) {
		// A new instance is built when none exists or when the context is not equal to the stored
		// one. For example, calling first with context A and then with context B closes A's helper
		// and opens a fresh one, while a second call with A returns the same object.
		if (db == null || !ctx.equals(db.ctx)) {
			if (db != null) {
				db.dbHelper.close();
			}

			db = new Database(ctx);
		}

		return db;
	}

	/**
	 * initialise the database here
	 * 
	 * @param ctx
	 */
	protected void init(Context ctx) {
		// ctx is assigned before anything else so that processException can show a Toast if
		// opening fails.
		this.ctx = ctx;

		dbHelper = new DatabaseHelper(ctx, DB_NAME);
		try {
			// This call creates or upgrades the schema through DatabaseHelper when needed.
			database = dbHelper.getWritableDatabase();
			// After this call the SQLiteDatabase object does not serialize access itself, so
			// callers must coordinate use from several threads.
			database.setLockingEnabled(false);
		} catch (SQLiteException e) {
			processException(e);
		}
	}

	/**
	 * This is the shared error sink: it logs the exception with its stack and shows the localized
	 * message to the user, but never rethrows, so the caller goes on and returns its fallback
	 * value.
	 */
	private void processException(Exception e) {
		Log.e(LOG_TAG, e.getMessage(), e);
		Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	}

	/**
	 * if account row has id = -1 insert it and update id in account param
	 * else update existing account in database with account param id
	 * 
	 * @param account
	 * @return id of inserted / updated row
	 */
	public long addOrModifyAccountInTable(Account account) {
		// -1 is returned only if the update or insert throws while account.id is still -1.
		long id = -1;

		ContentValues values = new ContentValues();
		values.put(ACCOUNT_ROW[AccountRowIndex.ADDR], account.hostname);
		values.put(ACCOUNT_ROW[AccountRowIndex.LOGIN], account.login);
		values.put(ACCOUNT_ROW[AccountRowIndex.PASSW], account.password);
		// For a VPS owner the account stores the id of the server card, which must already be
		// saved with a real id; getAccountList rebuilds the Server from that id.
		if( account.isVPSOwner() ) {
			values.put(ACCOUNT_ROW[AccountRowIndex.SERVER_ID], account.getServer().card.getID());
		} else {
			// getAccountList skips the server lookup when it finds this -1.
			values.put(ACCOUNT_ROW[AccountRowIndex.SERVER_ID], -1L);
		}

		database.beginTransaction();
		id = account.id;
		try {
			// The update is tried first. With account.id = -1, or an id that has no row, it
			// changes 0 rows and the code falls through to insert.
			String strFilter = ACCOUNT_ROW[AccountRowIndex.ID] + "=" + account.id;

			if (database.update(ACCOUNTS_TABLE, values, strFilter, null) == 0) {
				// For example, if an insert gives the new row id 7, that 7 is written back to
				// account.id, so the next save updates the row instead of adding another.
				id = database.insertOrThrow(ACCOUNTS_TABLE, null, values);
				account.id = id;
			}

			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}

		// This runs outside the account transaction and after the id is settled, so web spaces are
		// filed under the new id even on a first insert.
		updateWebSpaces(account);

		return id;
	}

	/**
	 * retrieve all accounts
	 * 
	 * @return
	 */
	public List<Account> getAccountList() {
		// Builds each Account with its server, quick links and web spaces, which costs one to
		// three extra queries per account row.
		Cursor cursor = null;

		database.beginTransaction();
		try {
			cursor = database.query(ACCOUNTS_TABLE, ACCOUNT_ROW, null, null, null, null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			// If the query fails, the caller gets an empty list, so it cannot tell a failure from
			// having no accounts.
			return new ArrayList<Account>();
		} finally {
			database.endTransaction();
		}

		// The cursor is read after endTransaction, so the row loop below is not covered by the
		// transaction.
		List<Account> accList = new ArrayList<Account>(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				Account acc = new Account(cursor.getLong(AccountRowIndex.ID),
						cursor.getString(AccountRowIndex.ADDR), cursor.getString(AccountRowIndex.LOGIN),
						cursor.getString(AccountRowIndex.PASSW));

				// The not-null check keeps getLong from returning 0 for a missing value, because 0
				// would be looked up as a real server id.
				if( !cursor.isNull(AccountRowIndex.SERVER_ID) ) {
					long serverID = cursor.getLong(AccountRowIndex.SERVER_ID);

					if( serverID != -1 ) {
						// A server id that points at a deleted Servers row yields null here; the
						// account is still returned without a server, and the case is only logged.
						ServerCard sCard = getServerCard(serverID);
						if( sCard != null ) {
							acc.setServer(new Server(sCard));
						} else {
							DLog.wtf(this,"getServerCard(%s) returns null", serverID);
						}
					}
				}

				// Both lookups use the id just read from the row, so each account carries only its
				// own links and spaces.
				acc.quickLinks = getQuickLinkList(acc.id);
				acc.webSpaces = getWebSpaceList(acc.id);
				accList.add(acc);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return accList;
	}

	/**
	 * delete account entry in database table
	 * 
	 * @param id
	 */
	public void deleteAccountFromTable(long id) {
		database.beginTransaction();
		try {
			// -1 marks an account that was never saved, so nothing is deleted in that case; the
			// transaction still commits with no changes.
			if (id != -1) {
				// The same "_id=" filter works for QuickLink because that table's _id column holds
				// the account id, so all links of the account are removed.
				String filter = ACCOUNT_ROW[AccountRowIndex.ID] + "=" + id;

				database.delete(ACCOUNTS_TABLE, filter, null);
				database.delete(QUICK_LINK_TABLE, filter, null);
				// Web spaces are keyed by account_id instead, so they need their own filter; all
				// three deletes commit or roll back together.
				database.delete(WEB_SPACE_TABLE, "account_id=" + id, null);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * insert a new Quick Link
	 * 
	 * @param account
	 * @param quickLink
	 */
	public void addOrModifyQuickLink(Account account, QuickLink quickLink) {
		// The account id goes into the link's _id column, which together with hostname forms the
		// table's primary key.
		ContentValues values = new ContentValues();
		values.put(QUICK_LINK_ROW[QuickLinkRowIndex.ID], account.id);
		values.put(QUICK_LINK_ROW[QuickLinkRowIndex.NAME], quickLink.name);
		values.put(QUICK_LINK_ROW[QuickLinkRowIndex.HOSTNAME], quickLink.hostname);
		values.put(QUICK_LINK_ROW[QuickLinkRowIndex.USE_COOKIE], quickLink.useCookie ? 1 : 0);
		values.put(QUICK_LINK_ROW[QuickLinkRowIndex.ICON], quickLink.icon);

		database.beginTransaction();
		try {
			// The account id is concatenated into the SQL, while the hostname is bound as a ?
			// argument so that any characters in it are matched literally.
			String strFilter = QUICK_LINK_ROW[QuickLinkRowIndex.ID] + "=" + account.id + " and " +
					QUICK_LINK_ROW[QuickLinkRowIndex.HOSTNAME] + "=?";
			// String.valueOf turns a null hostname into the text "null", so the filter never binds
			// a null.
			String[] filterArgs = { String.valueOf(quickLink.hostname) };

			// The link is matched by (account, hostname). Saving a link under a hostname that is
			// not yet stored adds a new row and leaves the row with the old hostname in place.
			if (database.update(QUICK_LINK_TABLE, values, strFilter, filterArgs) == 0) {
				database.insertOrThrow(QUICK_LINK_TABLE, null, values);
			}

			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Update (nuke & insert) Web Spaces
	 * 
	 * @param account
	 */
	public void updateWebSpaces(Account account) {
		// Replaces the account's whole set of web spaces: rows for spaces that are no longer in
		// account.webSpaces disappear.
		database.beginTransaction();
		// This delete sits before the try block, so an SQLiteException here is not handled by this
		// method's catch.
		database.delete(WEB_SPACE_TABLE, "account_id=" + account.id, null);

		try {
			for (WebSpace webSpace : account.webSpaces) {
				ContentValues values = new ContentValues();
				values.put(WEB_SPACE_ROW[WebSpaceRowIndex.ID], webSpace.id);
				values.put(WEB_SPACE_ROW[WebSpaceRowIndex.ACCOUNT_ID], account.id);
				// The whole WebSpace object is stored as JSON, and getWebSpaceList rebuilds it
				// with Gson from this column alone.
				values.put(WEB_SPACE_ROW[WebSpaceRowIndex.DATA], gson.toJson(webSpace));

				// The rows were just deleted, so this update matches only when account.webSpaces
				// holds two spaces with the same id; in that case the later one overwrites the
				// earlier.
				String strFilter = "account_id=" + account.id + " and " + "_id=" + webSpace.id;
				if (database.update(WEB_SPACE_TABLE, values, strFilter, null) == 0) {
					database.insertOrThrow(WEB_SPACE_TABLE, null, values);
				}
			}

			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Get accounts' Web Spaces
	 * 
	 * @param accountID
	 */
	private List<WebSpace> getWebSpaceList(long accountID) {
		// Loads and deserializes every web space stored under the given account id.
		String strFilter = "account_id=" + accountID;

		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(WEB_SPACE_TABLE, WEB_SPACE_ROW, strFilter, null, null, null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return new ArrayList<WebSpace>();
		} finally {
			database.endTransaction();
		}

		List<WebSpace> spacesList = new ArrayList<WebSpace>();
		if (cursor.moveToFirst()) {
			do {
				String json = cursor.getString(WebSpaceRowIndex.DATA);
				try {
					// A row whose JSON does not parse is reported through processException and
					// skipped, so the list can be shorter than the row count.
					spacesList.add(gson.fromJson(json, WebSpace.class));
				} catch (JsonSyntaxException jsonSyntaxException) {
					processException(jsonSyntaxException);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		return spacesList;
	}

	/**
	 * retrieve all quick links with given id
	 * 
	 * @param id
	 * @return
	 */
	public List<QuickLink> getQuickLinkList(long id) {
		// The id is an account id, because QuickLink's _id column holds the owning account.
		String strFilter = QUICK_LINK_ROW[QuickLinkRowIndex.ID] + "=" + id;

		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(QUICK_LINK_TABLE, QUICK_LINK_ROW, strFilter, null, null, null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return new ArrayList<QuickLink>();
		} finally {
			database.endTransaction();
		}

		List<QuickLink> quickLinksList = new ArrayList<QuickLink>();
		if (cursor.moveToFirst()) {
			do {
				// QuickLink takes hostname before name, the reverse of the column order; the
				// cookie flag is true for any non-zero stored value.
				QuickLink ql = new QuickLink(cursor.getString(QuickLinkRowIndex.HOSTNAME),
						cursor.getString(QuickLinkRowIndex.NAME),
						cursor.getInt(QuickLinkRowIndex.USE_COOKIE) == 0 ? false : true,
						cursor.getInt(QuickLinkRowIndex.ICON));
				quickLinksList.add(ql);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return quickLinksList;
	}

	/**
	 * delete Quick Link
	 * 
	 * @param account
	 * @param quickLink
	 */
	public void deleteQuickLinkFromTable(Account account, QuickLink quickLink) {
		database.beginTransaction();
		try {
			// An unsaved account (id -1) has no stored links, so the delete is skipped; the link
			// is matched by (account id, hostname) as in addOrModifyQuickLink.
			if (account.id != -1) {
				String filter = QUICK_LINK_ROW[QuickLinkRowIndex.ID] + "=" + account.id + " and " +
						QUICK_LINK_ROW[QuickLinkRowIndex.HOSTNAME] + "=?";
				String[] filterArgs = { String.valueOf(quickLink.hostname) };
				database.delete(QUICK_LINK_TABLE, filter, filterArgs);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * if id row is -1 insert the card and update card id
	 * else update existing row with card's id
	 * 
	 * @param card
	 * @return
	 */
	public long addOrModifyServerInTable(ServerCard card) {
		// Saves a server card with the same update-then-insert pattern as accounts, and writes a
		// newly generated id back into the card.
		long id = -1;

		ContentValues values = new ContentValues();
		values.put(SERVERS_ROW[ServersRowIndex.NAME], card.getName());
		values.put(SERVERS_ROW[ServersRowIndex.ADDR], card.getHostname());
		values.put(SERVERS_ROW[ServersRowIndex.LOGIN], card.getLogin());
		// Each auth type stores its secret in the password column under its own type code, which
		// getServerCard decodes the same way. An auth type with no case here leaves both columns
		// out of values, so an update keeps the values already stored.
		switch (card.getAuthType()) {
			case LOGIN_PASSWORD:
				values.put(SERVERS_ROW[ServersRowIndex.PASSW], card.getPassword());
				values.put(SERVERS_ROW[ServersRowIndex.AUTHORIZATION_TYPE], 0);
				break;
			case X_SECRET_KEY:
				values.put(SERVERS_ROW[ServersRowIndex.PASSW], card.getSecretKey());
				values.put(SERVERS_ROW[ServersRowIndex.AUTHORIZATION_TYPE], 1);
				break;
			case BASIC:
				// Only BASIC passwords are encrypted. The text is turned into bytes with the
				// platform default charset, and getServerCard decodes with the same default; the
				// resulting byte array is stored as a blob in the password column.
				byte[] cipher = Crypto.getInstance(ctx).encrypt(card.getPassword().getBytes());
				values.put(SERVERS_ROW[ServersRowIndex.PASSW], cipher);
				values.put(SERVERS_ROW[ServersRowIndex.AUTHORIZATION_TYPE], 2);
				break;
		}

		// Every save, including an update of an existing card, resets the last event id and the
		// prefs state to 0; setEventLastID and setSetPrefsState set them afterwards.
		values.put(SERVERS_ROW[ServersRowIndex.EVENT_LAST_ID], 0);
		values.put(SERVERS_ROW[ServersRowIndex.SET_PREFS_STATE], 0);

		database.beginTransaction();
		id = card.getID();
		try {
			String strFilter = SERVERS_ROW[ServersRowIndex.ID] + "=" + card.getID();

			// A card with id -1, or an id with no row, updates 0 rows and is inserted; card.setID
			// then carries the generated id back to the caller.
			if (database.update(SERVERS_TABLE, values, strFilter, null) == 0) {
				id = database.insertOrThrow(SERVERS_TABLE, null, values);
				card.setID(id);
			}

			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}

		return id;
	}

	/**
	 * retrieve server card by id
	 * 
	 * @param id
	 * @return
	 */
	public ServerCard getServerCard(long id) {
		// Returns null when no row has this id or when the query fails; otherwise it also fills
		// the card's sync mode from the SyncMode table.
		ServerCard serverCard = null;

		String strFilter = SERVERS_ROW[ServersRowIndex.ID] + "=" + id;

		// event_last_id is left out of this projection, which shifts set_prefs_state down to
		// cursor column 6.
		String[] serversRow = { ServersRowNames.ID, ServersRowNames.NAME, ServersRowNames.ADDR,
				ServersRowNames.LOGIN, ServersRowNames.PASSW,
				ServersRowNames.AUTHORIZATION_TYPE,
				ServersRowNames.SET_PREFS_STATE };

		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(SERVERS_TABLE, serversRow, strFilter, null, null, null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return null;
		} finally {
			database.endTransaction();
		}

		// The id is the primary key, so this loop runs at most once; serverCard keeps the last row
		// built.
		if (cursor.moveToFirst()) {
			do {
				String passw = null;
				NetworkConnection.AuthType authType = null;

				// Types 0 and 1 read the password as plain text. Type 2 reads a blob and decrypts
				// it with Crypto. Any other stored number gives AuthType.NO and a null password.
				switch (cursor.getInt(ServersRowIndex.AUTHORIZATION_TYPE)) {
					case 0:
						authType = NetworkConnection.AuthType.LOGIN_PASSWORD;
						passw = cursor
								.getString(ServersRowIndex.PASSW);
						break;
					case 1:
						authType = NetworkConnection.AuthType.X_SECRET_KEY;
						passw = cursor
								.getString(ServersRowIndex.PASSW);
						break;
					case 2:
						authType = NetworkConnection.AuthType.BASIC;
						byte[] cipher = cursor
								.getBlob(ServersRowIndex.PASSW);
						byte[] plain = Crypto.getInstance(ctx).decrypt(cipher);
						passw = new String(plain);
						break;
					default:
						authType = NetworkConnection.AuthType.NO;
						passw = null;
						break;
				}

				// set_prefs_state is the last column of the query (index 6)
				serverCard = new ServerCard(cursor.getLong(ServersRowIndex.ID),
						cursor.getString(ServersRowIndex.NAME),
						cursor.getString(ServersRowIndex.ADDR),
						cursor.getString(ServersRowIndex.LOGIN),
						passw,
						authType,
						cursor.getInt(ServersRowIndex.SET_PREFS_STATE - 1) == 1 ?
								ServerCard.PrefsStatus.SET : ServerCard.PrefsStatus.NOTSET);

				// getSyncModePrefs changes the card in place, so it has to run after the card is
				// built.
				getSyncModePrefs(serverCard);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return serverCard;
	}

	/**
	 * delete server entry in database table
	 * 
	 * @param id
	 */
	public void deleteServerFromTable(long id) {
		// Removes the server and its cached data in one outer transaction.
		database.beginTransaction();
		try {
			// deleteEventPreferences opens a nested transaction; if it fails without marking
			// success, the outer transaction also rolls back when it ends, so the deletes below
			// are undone as well.
			if (id != -1) {
				// удаляем настройки серверных событий
				deleteEventPreferences(id);

				// Each of these tables keeps the server id in its _id column, so one filter string
				// serves them all.
				String filter = SERVERS_ROW[ServersRowIndex.ID] + "=" + id;

				database.delete(EVENTS_PREFERENCES_TABLE,  filter, null);
				database.delete(HISTORY_SIZE_TABLE,  filter, null);
				database.delete(EVENTS_TABLE,  filter, null);
				database.delete(SERVER_INFO_TABLE,  filter, null);
				database.delete(SERVER_STAT_TABLE,  filter, null);
				database.delete(SERVER_TRAFFIC_TABLE,  filter, null);
				database.delete(INFO_API_TABLE,  filter, null);

				// The Servers row is deleted last, after all the data that refers to it.
				database.delete(SERVERS_TABLE, filter, null);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Does the same deletes as deleteServerFromTable but keeps the Servers row, so the card and
	 * its credentials survive while cached info, stats, traffic, API info, events, history size
	 * and event preferences are cleared.
	 */
	public void cleanServerCache(long id) {
		database.beginTransaction();
		try {
			if (id != -1) {
				// удаляем настройки серверных событий
				deleteEventPreferences(id);

				String filter = SERVERS_ROW[ServersRowIndex.ID] + "=" + id;

				database.delete(EVENTS_PREFERENCES_TABLE,  filter, null);
				database.delete(HISTORY_SIZE_TABLE,  filter, null);
				database.delete(EVENTS_TABLE,  filter, null);
				database.delete(SERVER_INFO_TABLE,  filter, null);
				database.delete(SERVER_STAT_TABLE,  filter, null);
				database.delete(SERVER_TRAFFIC_TABLE,  filter, null);
				database.delete(INFO_API_TABLE,  filter, null);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Updates only login, password and auth type for an existing card. If no row has card.getID(),
	 * the update changes nothing and no row is inserted.
	 */
	public void setCredentials(ServerCard card) {
		ContentValues values = new ContentValues();

		values.put(SERVERS_ROW[ServersRowIndex.LOGIN], card.getLogin());
		switch (card.getAuthType()) {
			case LOGIN_PASSWORD:
				values.put(SERVERS_ROW[ServersRowIndex.PASSW], card.getPassword());
				values.put(SERVERS_ROW[ServersRowIndex.AUTHORIZATION_TYPE], 0);
				break;
			case X_SECRET_KEY:
				values.put(SERVERS_ROW[ServersRowIndex.PASSW], card.getSecretKey());
				values.put(SERVERS_ROW[ServersRowIndex.AUTHORIZATION_TYPE], 1);
				break;
			case BASIC:
				byte[] cipher = Crypto.getInstance(ctx).encrypt(card.getPassword().getBytes());
				values.put(SERVERS_ROW[ServersRowIndex.PASSW], cipher);
				values.put(SERVERS_ROW[ServersRowIndex.AUTHORIZATION_TYPE], 2);
				break;
		}

		database.beginTransaction();
		try {
			String strFilter = SERVERS_ROW[ServersRowIndex.ID] + "=" + card.getID();
			database.update(SERVERS_TABLE, values, strFilter, null);

			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * -1 marks an unsaved server, and null means there is no data; both return without touching
	 * the table.
	 */
	public void setServerInfo(long serverID, ServerInfo info) {
		if (serverID == -1 || info == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(SERVER_INFO_ROW[ServerInfoRow.ID], serverID);
		values.put(SERVER_INFO_ROW[ServerInfoRow.PLESK_NAME], info.getPleskName());
		values.put(SERVER_INFO_ROW[ServerInfoRow.PLESK_VERSION], info.getPleskVersionString());
		values.put(SERVER_INFO_ROW[ServerInfoRow.PLESK_BUILD], info.getPleskBuild());

		values.put(SERVER_INFO_ROW[ServerInfoRow.OS_NAME], info.getOSname());
		values.put(SERVER_INFO_ROW[ServerInfoRow.OS_VERSION], info.getOSVersion());
		values.put(SERVER_INFO_ROW[ServerInfoRow.OS_RELEASE], info.getOSRelease());
		values.put(SERVER_INFO_ROW[ServerInfoRow.CPU], info.getCPU());
		// Only a getInVZ result that is the same object as Boolean.FALSE stores 0; true and null
		// both store 1.
		values.put(SERVER_INFO_ROW[ServerInfoRow.IN_VZ], info.getInVZ() == Boolean.FALSE ? 0 : 1);
		values.put(SERVER_INFO_ROW[ServerInfoRow.VEID], info.getVeID());

		database.beginTransaction();
		try {
			// _id is the primary key, so replace overwrites the previous info row for the same
			// server instead of adding one.
			database.replaceOrThrow(SERVER_INFO_TABLE, null, values);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null when there is no row, when the query fails, or when the stored Plesk version is
	 * null.
	 */
	public ServerInfo getServerInfo(long id) {
		ServerInfo serverInfo = null;

		String strFilter = ServerInfoRowNames.ID + "=" + id;

		final String[] row = {
				ServerInfoRowNames.PLESK_NAME,
				ServerInfoRowNames.PLESK_VERSION,
				ServerInfoRowNames.PLESK_BUILD,

				ServerInfoRowNames.OS_NAME,
				ServerInfoRowNames.OS_VERSION,
				ServerInfoRowNames.OS_RELEASE,
				ServerInfoRowNames.CPU,
				ServerInfoRowNames.IN_VZ,
				ServerInfoRowNames.VEID
		};

		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(SERVER_INFO_TABLE, row, strFilter, null, null,
					null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return null;
		} finally {
			database.endTransaction();
		}

		// The info is rebuilt only when exactly one row exists for the server; the primary key on
		// _id allows at most one.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			// A null plesk_version is treated as "no info", so a row with only OS data still
			// returns null.
			if (!cursor.isNull(ServerInfoRow.PLESK_VERSION - 1)) {
				String name = cursor.getString(ServerInfoRow.PLESK_NAME - 1);
				String version = cursor.getString(ServerInfoRow.PLESK_VERSION - 1);
				String build = cursor.getString(ServerInfoRow.PLESK_BUILD - 1);
				String osName = cursor.getString(ServerInfoRow.OS_NAME - 1);
				String osVersion = cursor.getString(ServerInfoRow.OS_VERSION - 1);
				String osRelease = cursor.getString(ServerInfoRow.OS_RELEASE - 1);
				String cpu = cursor.getString(ServerInfoRow.CPU - 1);
				// Any non-zero stored value reads as true, matching the 0/1 written by
				// setServerInfo.
				Boolean inVZ = cursor.getInt(ServerInfoRow.IN_VZ - 1) == 0 ? false : true;
				String veID = cursor.getString(ServerInfoRow.VEID - 1);

				serverInfo = new ServerInfo(name, version, build, osName, osVersion, osRelease, cpu, inVZ, veID);
			}
		}

		cursor.close();

		return serverInfo;
	}

	/**
	 * Keeps a single JSON row per server: a second call for the same id updates that row instead
	 * of inserting.
	 */
	public void setServerStat(long serverID, ServerStat serverStat) {
		if (serverID == -1 || serverStat == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(SERVER_STAT_ROW[ServerStatRow.ID], serverID);
		values.put(SERVER_STAT_ROW[ServerStatRow.DATA], gson.toJson(serverStat));

		database.beginTransaction();
		try {
			String strFilter = SERVER_STAT_ROW[ServerStatRow.ID] + "=" + serverID;
			if (database.update(SERVER_STAT_TABLE, values, strFilter, null) == 0) {
				database.insertOrThrow(SERVER_STAT_TABLE, null, values);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null when there is no row, when the query fails, or when the JSON does not parse; a
	 * parse failure is also shown to the user.
	 */
	public ServerStat getServerStat(long id) {
		ServerStat serverStat = null;
		String strFilter = SERVER_STAT_ROW[ServerStatRow.ID] + "=" + id;
		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(SERVER_STAT_TABLE, SERVER_STAT_ROW, strFilter, null, null,
					null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return null;
		} finally {
			database.endTransaction();
		}

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			String json = cursor.getString(ServerStatRow.DATA);
			try {
				serverStat = gson.fromJson(json, ServerStat.class);
			} catch (JsonSyntaxException jsonSyntaxException) {
				processException(jsonSyntaxException);
			}
		}

		cursor.close();

		return serverStat;
	}

	/**
	 * An empty list is still stored, as "[]", while a null list leaves any earlier data in place.
	 */
	public void setServerTraffic(long serverID, List<TrafficData> serverTraffic) {
		if (serverID == -1 || serverTraffic == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(SERVER_TRAFFIC_ROW[ServerTrafficRow.ID], serverID);
		values.put(SERVER_TRAFFIC_ROW[ServerTrafficRow.DATA], gson.toJson(serverTraffic));

		database.beginTransaction();
		try {
			String strFilter = SERVER_TRAFFIC_ROW[ServerTrafficRow.ID] + "=" + serverID;
			if (database.update(SERVER_TRAFFIC_TABLE, values, strFilter, null) == 0) {
				database.insertOrThrow(SERVER_TRAFFIC_TABLE, null, values);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Reads back the single JSON row written by setServerTraffic, or returns null as getServerStat
	 * does.
	 */
	public List<TrafficData> getServerTraffic(long id) {
		List<TrafficData> serverTraffic = null;
		String strFilter = SERVER_TRAFFIC_ROW[ServerTrafficRow.ID] + "=" + id;
		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(SERVER_TRAFFIC_TABLE, SERVER_TRAFFIC_ROW, strFilter, null, null,
					null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return null;
		} finally {
			database.endTransaction();
		}

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			String json = cursor.getString(ServerTrafficRow.DATA);
			try {
				// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
				// TrafficData objects instead of generic maps.
				serverTraffic = gson.fromJson(json, new TypeToken<List<TrafficData>>() {
				}.getType());
			} catch (JsonSyntaxException jsonSyntaxException) {
				processException(jsonSyntaxException);
			}
		}

		cursor.close();

		return serverTraffic;
	}

	/**
	 * Stores the API info with the extension list flattened into one text column.
	 */
	public void setServerInfoAPI(long serverID, InfoAPI infoAPI) {
		if (serverID == -1 || infoAPI == null) {
			return;
		}

		ContentValues values = new ContentValues();

		String extensions;
		List<String> exts;
		StringBuilder sb;
		exts = infoAPI.getProtocolExtensions();
		sb = new StringBuilder("");
		// The names are joined with ';', for example ["a", "b", "c"] becomes "a;b;c", and an empty
		// list becomes "". An extension name that itself contains ';' would split into two names
		// when read back.
		if (exts.size() > 0) {
			sb.append(exts.get(0));
			for (int i = 1; i < exts.size(); i++) {
				sb.append(';');
				sb.append(exts.get(i));
			}
		}
		extensions = sb.toString();

		values.put(INFO_API_ROW[InfoAPIRowIndex.ID], serverID);
		values.put(INFO_API_ROW[InfoAPIRowIndex.VERSION], infoAPI.getVersion());
		values.put(INFO_API_ROW[InfoAPIRowIndex.MIN_PROTOCOL_VERSION], infoAPI.getProtocolMin());
		values.put(INFO_API_ROW[InfoAPIRowIndex.MAX_PROTOCOL_VERSION], infoAPI.getProtocolMax());
		values.put(INFO_API_ROW[InfoAPIRowIndex.EXTENSIONS], extensions);
		// The connected flag is stored as 1 or 0, and getServerInfoAPI treats any value above 0 as
		// connected.
		values.put(INFO_API_ROW[InfoAPIRowIndex.CONNECTED], infoAPI.isConnected() ? 1 : 0);

		database.beginTransaction();
		try {
			// _id is this table's primary key, so the row for the server is replaced as a whole.
			database.replaceOrThrow(INFO_API_TABLE, null, values);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null when there is no single row, when the query fails, or when min_protocol_version
	 * is null.
	 */
	public InfoAPI getServerInfoAPI(long id) {
		InfoAPI infoAPI = null;

		String strFilter = INFO_API_ROW[InfoAPIRowIndex.ID] + "=" + id;

		final String[] row = {
				InfoAPIRowNames.VERSION,
				InfoAPIRowNames.MIN_PROTOCOL_VERSION,
				InfoAPIRowNames.MAX_PROTOCOL_VERSION,
				InfoAPIRowNames.EXTENSIONS,
				InfoAPIRowNames.CONNECTED
		};

		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(INFO_API_TABLE, row, strFilter, null, null,
					null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return null;
		} finally {
			database.endTransaction();
		}

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			// A null minimum protocol version is taken to mean the row holds no usable API info.
			if (!cursor
					.isNull(InfoAPIRowIndex.MIN_PROTOCOL_VERSION - 1)) {
				String version = cursor
						.getString(InfoAPIRowIndex.VERSION - 1);
				String minProtocolVersion = cursor
						.getString(InfoAPIRowIndex.MIN_PROTOCOL_VERSION - 1);
				String maxProtocolVersion = cursor
						.getString(InfoAPIRowIndex.MAX_PROTOCOL_VERSION - 1);
				String extensions = cursor
						.getString(InfoAPIRowIndex.EXTENSIONS - 1);
				boolean connected = (cursor
						.getInt(InfoAPIRowIndex.CONNECTED - 1) > 0);
				List<String> exts;
				if (extensions != null && !extensions.isEmpty()) {
					// Reverses the ';' join done in setServerInfoAPI, so "a;b" gives ["a", "b"].
					// The list from Arrays.asList is fixed-size.
					exts = Arrays.asList(extensions.split(";"));
				} else {
					// A stored null or "" gives an empty list instead of [""], which split would
					// otherwise produce for "".
					exts = new ArrayList<String>(0);
				}
				infoAPI = new InfoAPI(version, minProtocolVersion,
						maxProtocolVersion, exts, connected);
			}
		}

		cursor.close();

		return infoAPI;
	}

	/**
	 * SET is stored as 1 and anything else as 0; getServerCard reads only 1 as SET.
	 */
	public void setSetPrefsState(long id, final ServerCard.PrefsStatus onOff) {
		String strFilter = SERVERS_ROW[ServersRowIndex.ID] + "=" + id;
		ContentValues values = new ContentValues();
		values.put(SERVERS_ROW[ServersRowIndex.SET_PREFS_STATE], onOff==ServerCard.PrefsStatus.SET ? 1 : 0);

		database.beginTransaction();
		try {
			database.update(SERVERS_TABLE, values, strFilter, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	public void setEventLastID(long serverID, int eventID) {
		// Negative event ids and unsaved servers are ignored, so the stored last id cannot be set
		// below 0 this way.
		if (serverID == -1 || eventID < 0) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(SERVERS_ROW[ServersRowIndex.EVENT_LAST_ID], eventID);

		database.beginTransaction();
		try {
			String strFilter = SERVERS_ROW[ServersRowIndex.ID] + "=" + serverID;
			database.update(SERVERS_TABLE, values, strFilter, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns -1 when the server has no row or the query fails, and otherwise the stored value,
	 * which starts at 0.
	 */
	public int getEventLastID(long serverID) {
		int eventLastID = -1;
		String strFilter = SERVERS_ROW[ServersRowIndex.ID] + "=" + serverID;
		final String[] row = { SERVERS_ROW[ServersRowIndex.EVENT_LAST_ID] };
		Cursor cursor = null;

		database.beginTransaction();
		try {
			cursor = database.query(SERVERS_TABLE, row, strFilter, null, null, null,
					null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return -1;
		} finally {
			database.endTransaction();
		}

		if (cursor.moveToFirst()) {
			eventLastID = cursor.getInt(0);
		}

		cursor.close();

		return eventLastID;
	}

	/**
	 * Replaces all of the server's event preferences: the old rows are deleted and each preference
	 * in the list is inserted, all in one transaction, so a failed insert restores the previous
	 * set.
	 */
	public void setEventPreferences(long serverID, List<EventPreference> prefs) {
		String strFilter = EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.SERVER_ID] + "=" + serverID;

		database.beginTransaction();
		ContentValues values = new ContentValues();
		try {
			database.delete(EVENTS_PREFERENCES_TABLE, strFilter, null);
			for (int i = 0; i < prefs.size(); i++) {
				// One ContentValues object is reused, and clearing it keeps a previous
				// preference's values from leaking into the next row.
				values.clear();
				EventPreference tmpPref = prefs.get(i);
				values.put(EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.SERVER_ID], serverID);
				values.put(EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.CLASS], tmpPref.getClassString());
				values.put(EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.TYPE], tmpPref.getTypeString());
				// The boolean eventState is stored by SQLite as 1 or 0, and getEventPreferences
				// reads only 1 as enabled.
				values.put(EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.ENABLED], tmpPref.eventState);

				database.insertOrThrow(EVENTS_PREFERENCES_TABLE, null, values);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Удаление настроек серверных событий таблицы.
	 * 
	 * @param serverID ID сервера для которого удаляются настройки серверных событий
	 */
	private void deleteEventPreferences(long serverID) {
		String strFilter = EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.SERVER_ID] + "=" + serverID;

		database.beginTransaction();
		try {
			database.delete(EVENTS_PREFERENCES_TABLE, strFilter, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null, not an empty list, both when the server has no preferences and when the query
	 * fails.
	 */
	public List<EventPreference> getEventPreferences(long serverID) {
		List<EventPreference> prefs = null;
		String strFilter = EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.SERVER_ID] + "=" + serverID;

		// The projection leaves out _id, so the row indices are used minus 1.
		final String[] row = { EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.CLASS],
				EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.TYPE],
				EVENTS_PREFERENCES_ROW[EventPreferencesRowIndex.ENABLED]};
		Cursor cursor = null;

		database.beginTransaction();
		try {
			cursor = database.query(EVENTS_PREFERENCES_TABLE, row, strFilter, null, null,
					null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return null;
		} finally {
			database.endTransaction();
		}

		if (cursor.moveToFirst()) {
			prefs = new ArrayList<EventPreference>(cursor.getCount());
			do {
				String strEventClass = cursor.getString(EventPreferencesRowIndex.CLASS - 1);
				String strEventType = cursor.getString(EventPreferencesRowIndex.TYPE - 1);

				EventPreference tmpPref = new EventPreference(strEventClass, strEventType);
				tmpPref.eventState = cursor.getInt(EventPreferencesRowIndex.ENABLED - 1) == 1 ? true : false;
				prefs.add(tmpPref);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return prefs;
	}

	/**
	 * Delete followed by insert keeps exactly one history-size row per server, because the table
	 * has no unique key to replace on.
	 */
	public void setHistorySize(long serverID, int historySize) {
		String strFilter = HISTORY_SIZE_ROW[HistorySizeRowIndex.SERVER_ID] + "=" + serverID;

		database.beginTransaction();
		ContentValues values = new ContentValues();
		try {
			database.delete(HISTORY_SIZE_TABLE, strFilter, null);
			values.put(HISTORY_SIZE_ROW[HistorySizeRowIndex.SERVER_ID], serverID);
			values.put(HISTORY_SIZE_ROW[HistorySizeRowIndex.HISTORY_SIZE], historySize);
			database.insertOrThrow(HISTORY_SIZE_TABLE, null, values);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Gives 15 when the server has no stored row, and 0 when the query fails.
	 */
	public int getHistorySize(long serverID) {
		int historySize = 15;
		String strFilter = HISTORY_SIZE_ROW[HistorySizeRowIndex.SERVER_ID] + "=" + serverID;
		final String[] row = { HISTORY_SIZE_ROW[HistorySizeRowIndex.HISTORY_SIZE] };
		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(HISTORY_SIZE_TABLE, row, strFilter, null, null, null,
					null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return 0;
		} finally {
			database.endTransaction();
		}
		if (cursor.moveToFirst()) {
			historySize = cursor.getInt(0);
		}
		cursor.close();
		return historySize;
	}

	/**
	 * Stores a batch of events and moves the server's last event id in one transaction, so the
	 * events and the id are saved together or not at all.
	 */
	public void addEventsAndSetLastID(long serverID, List<PleskEvent> events,
			boolean isNewEvent, int lastEventID) {
		// An unsaved server or a null list returns at once, and the last event id is then not
		// updated either.
		if (serverID == -1 || events == null) {
			return;
		}

		ContentValues values = new ContentValues();

		database.beginTransaction();
		try {
			for (int i = 0; i < events.size(); i++) {
				values.clear();
				PleskEvent tmpEvent = events.get(i);
				values.put(EVENTS_ROW[EventsRowIndex.SERVER_ID], serverID);
				values.put(EVENTS_ROW[EventsRowIndex.EVENT_ID], tmpEvent.getId());
				values.put(EVENTS_ROW[EventsRowIndex.CLASS], tmpEvent.getEventClassString());
				values.put(EVENTS_ROW[EventsRowIndex.TYPE], tmpEvent.getEventTypeString());
				values.put(EVENTS_ROW[EventsRowIndex.OBJ_ID], tmpEvent.getObjId());
				values.put(EVENTS_ROW[EventsRowIndex.USER], tmpEvent.getUser());
				values.put(EVENTS_ROW[EventsRowIndex.HOST], tmpEvent.getHost());
				values.put(EVENTS_ROW[EventsRowIndex.TIME], tmpEvent.getTime());
				values.put(EVENTS_ROW[EventsRowIndex.IS_NEW_EVENT], isNewEvent ? 1 : 0);

				// An event id already stored for this server breaks the (server, event id) primary
				// key; the exception rolls back the whole batch and the last-id update.
				database.insertOrThrow(EVENTS_TABLE, null, values);
			}

			// time_reading is never written here, so it stays null for inserted events.
			values.clear();
			values.put(SERVERS_ROW[ServersRowIndex.EVENT_LAST_ID], lastEventID);
			String strFilter = SERVERS_ROW[ServersRowIndex.ID] + "=" + serverID;
			// lastEventID is written as given, without comparing it to the ids of the events just
			// inserted.
			database.update(SERVERS_TABLE, values, strFilter, null);

			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns the server's stored events in the order SQLite returns them, since there is no ORDER
	 * BY; a failed query returns an empty list.
	 */
	public List<PleskEvent> getEvents(long serverID) {
		List<PleskEvent> events;

		String strFilter = EventsRowNames.SERVER_ID + "=" + serverID;
		// _id is left out, so every EventsRowIndex value is used minus 1 below; time_reading is
		// fetched but not passed to PleskEvent.
		final String[] row = new String[] { EventsRowNames.EVENT_ID,
				EventsRowNames.CLASS,
				EventsRowNames.TYPE,
				EventsRowNames.OBJ_ID,
				EventsRowNames.USER,
				EventsRowNames.HOST,
				EventsRowNames.TIME,
				EventsRowNames.TIME_READING,
				EventsRowNames.IS_NEW_EVENT };
		Cursor cursor = null;

		database.beginTransaction();
		try {
			cursor = database.query(EVENTS_TABLE, row, strFilter, null, null,
					null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return new ArrayList<PleskEvent>();
		} finally {
			database.endTransaction();
		}

		events = new ArrayList<PleskEvent>(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(EventsRowIndex.EVENT_ID - 1);
				String eventClass = cursor.getString(EventsRowIndex.CLASS - 1);
				String type = cursor.getString(EventsRowIndex.TYPE - 1);
				String objID = cursor.getString(EventsRowIndex.OBJ_ID - 1);
				String user = cursor.getString(EventsRowIndex.USER - 1);
				String host = cursor.getString(EventsRowIndex.HOST - 1);
				// Times are read with getInt, so a stored value outside the int range would be cut
				// short.
				int time = cursor.getInt(EventsRowIndex.TIME - 1);
				boolean isNewEvent = cursor.getInt(EventsRowIndex.IS_NEW_EVENT - 1) == 0 ? false
						: true;

				PleskEvent event = new PleskEvent(id, eventClass, type, objID,
						user, host, time, isNewEvent);
				events.add(event);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return events;
	}

	/**
	 * Removes every stored event of the server, whether or not it has been viewed.
	 */
	public void deleteEvents(long serverID) {
		String strFilter = EventsRowNames.SERVER_ID + "=" + serverID;

		database.beginTransaction();
		try {
			database.delete(EVENTS_TABLE, strFilter, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Removes the events with an id strictly below eventID; for example, eventID 100 deletes 1 to
	 * 99 and keeps 100 and up.
	 */
	public void deleteEventsAfterEnd(long serverID, int eventID) {
		String strFilter = EventsRowNames.SERVER_ID + "=" + serverID + " and " +
				EventsRowNames.EVENT_ID + "<" + eventID;

		database.beginTransaction();
		try {
			database.delete(EVENTS_TABLE, strFilter, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Clears the new flag on an inclusive id range; for example, from 10 until 20 marks events 10
	 * to 20, both ends included.
	 */
	public void setEventsViewed(long serverID, int fromEventID, int untilEventID) {
		ContentValues values = new ContentValues();
		values.put(EVENTS_ROW[EventsRowIndex.IS_NEW_EVENT], 0);

		String strFilter = EventsRowNames.SERVER_ID + "=" + serverID + " and " +
				EventsRowNames.EVENT_ID + ">=" + fromEventID + " and " +
				EventsRowNames.EVENT_ID + "<=" + untilEventID;

		database.beginTransaction();
		try {
			database.update(EVENTS_TABLE, values, strFilter, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Clears the new flag on every event of the server with an id up to and including
	 * untilEventID.
	 */
	public void setEventsViewed(long serverID, int untilEventID) {
		ContentValues values = new ContentValues();
		values.put(EVENTS_ROW[EventsRowIndex.IS_NEW_EVENT], 0);

		String strFilter = EventsRowNames.SERVER_ID + "=" + serverID + " and " +
				EventsRowNames.EVENT_ID + "<=" + untilEventID;

		database.beginTransaction();
		try {
			database.update(EVENTS_TABLE, values, strFilter, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Saves the card's push settings, inserting a row the first time a server is saved.
	 */
	public void updateSyncModePrefs(ServerCard card) {
		String strFilter = SYNC_MODE_ROW[SyncModeRowIndex.SERVER_ID] + "=" + card.getID();

		ContentValues values = new ContentValues();
		values.put(SYNC_MODE_ROW[SyncModeRowIndex.MODE], card.syncMode.pushEnabled ? 1 : 0);
		values.put(SYNC_MODE_ROW[SyncModeRowIndex.PUSH_STATE], card.syncMode.pushStatus.getIntValue());

		database.beginTransaction();
		try {
			// The server id is added to values only on insert, because the update filter already
			// selects the row by that id.
			if (0 == database.update(SYNC_MODE_TABLE, values, strFilter, null)) {
				values.put(SYNC_MODE_ROW[SyncModeRowIndex.SERVER_ID], card.getID());
				// insert reports failure by returning -1 instead of throwing, so a failed insert
				// here is not passed to processException.
				database.insert(SYNC_MODE_TABLE, null, values);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Fills card.syncMode from the stored row; if the server has none, the card's existing
	 * syncMode values are left unchanged.
	 */
	private void getSyncModePrefs(ServerCard card) {
		String strFilter = SYNC_MODE_ROW[SyncModeRowIndex.SERVER_ID] + "=" + card.getID();
		// push_state is column 0 and mode is column 1 in this projection, which is the reverse of
		// SYNC_MODE_ROW.
		final String[] row = { SYNC_MODE_ROW[SyncModeRowIndex.PUSH_STATE],
				SYNC_MODE_ROW[SyncModeRowIndex.MODE] };

		Cursor cursor = null;
		database.beginTransaction();
		try {
			cursor = database.query(SYNC_MODE_TABLE, row, strFilter, null, null, null,
					null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			processException(e);
			return;
		} finally {
			database.endTransaction();
		}

		// A new cursor sits before the first row, so moveToNext moves to the first row, the same
		// as moveToFirst.
		if (cursor.moveToNext()) {
			card.syncMode.pushStatus = ServerCard.PrefsStatus.mapIntToPrefsStatus(cursor.getInt(0));
			card.syncMode.pushEnabled = (cursor.getInt(1)) != 0;
		}

		cursor.close();
	}

	/**
	 * Opens the database file at DB_VERSION and builds or migrates the schema; calls to
	 * processException here go through the enclosing Database instance.
	 */
	protected class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context ctx, String dbName) {
			// A null cursor factory means SQLite's default cursors are used.
			super(ctx, dbName, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file has no schema yet.
			createIfNecessary(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 had no stat, traffic or web-space tables, so only those three are added;
			// the create statements use "if not exists" and do not fail if a table is already
			// there.
			if( oldVersion == 1 ) {
				db.execSQL(createServerStatTable());
				db.execSQL(createServerTrafficTable());
				db.execSQL(createWebSpaceTable());
			}
		}

		/**
		 * Builds every table's SQL and runs them in one transaction. The "if not exists" form lets
		 * this run over a database that already has some of the tables.
		 */
		private void createIfNecessary(SQLiteDatabase db) {
			String createAccountTable = "create table if not exists " + ACCOUNTS_TABLE + "(" +
					AccountRowNames.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ AccountRowNames.ADDR + " text not null, " +
					AccountRowNames.LOGIN + " text not null, " +
					AccountRowNames.PASSW + " text not null, " +
					AccountRowNames.SERVER_ID + " integer not null" // -1 when the account has no server
					+ ");";

			// The (account id, hostname) primary key is the uniqueness rule that
			// addOrModifyQuickLink and deleteQuickLinkFromTable rely on.
			String createQuickLinkTable = "create table if not exists " + QUICK_LINK_TABLE + "("
					+ QuickLinkRowNames.ID + " integer not null, " +
					QuickLinkRowNames.NAME + " text not null ," +
					QuickLinkRowNames.HOSTNAME + " text not null ," +
					QuickLinkRowNames.USE_COOKIE + " INTEGER ," +
					QuickLinkRowNames.ICON + " INTEGER " +
					",foreign key ( " + QuickLinkRowNames.ID + " ) references " + ACCOUNTS_TABLE
					+ "(" + AccountRowNames.ID + ")" +
					", primary key ( " + QuickLinkRowNames.ID + ", "
					+ QuickLinkRowNames.HOSTNAME + ")"
					+ ");";

			String createWebSpaceTable = createWebSpaceTable();

			// The password column is declared text but also receives the encrypted blob for BASIC
			// auth; SQLite's type affinity stores the blob as is.
			String createServersTable = "create table if not exists " + SERVERS_TABLE + "(" +
					ServersRowNames.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					ServersRowNames.NAME + " text not null, " +
					ServersRowNames.ADDR + " text not null, " +
					ServersRowNames.LOGIN + " text not null, " +
					ServersRowNames.PASSW + " text not null, " +
					ServersRowNames.AUTHORIZATION_TYPE + " integer not null default 0, " + // 0 - Login:Password,
					// 1 - Secret key,
					// 2 - Basic (encrypted password)
					ServersRowNames.EVENT_LAST_ID + " integer not null default 0, " +
					ServersRowNames.SET_PREFS_STATE + " integer default 0" +
					");";

			// _id is both the primary key and the server reference, which is why setServerInfo can
			// use replace for one row per server.
			String createServerInfoTable = "create table if not exists " + SERVER_INFO_TABLE +
					"(" +
					ServerInfoRowNames.ID + " integer not null, " +
					ServerInfoRowNames.PLESK_NAME + " text ," +
					ServerInfoRowNames.PLESK_VERSION + " text ," +
					ServerInfoRowNames.PLESK_BUILD + " text ," +
					ServerInfoRowNames.OS_NAME + " text ," +
					ServerInfoRowNames.OS_VERSION + " text ," +
					ServerInfoRowNames.OS_RELEASE + " text ," +
					ServerInfoRowNames.CPU + " text ," +
					ServerInfoRowNames.IN_VZ + " INTEGER ," +
					ServerInfoRowNames.VEID + " text" +
					", foreign key ( " + ServerInfoRowNames.ID + " ) references " +
					SERVERS_TABLE + "(" + ServersRowNames.ID + ")" +
					", primary key ( " + ServerInfoRowNames.ID + "));";

			String createServerStatTable = createServerStatTable();

			String createServerTrafficTable = createServerTrafficTable();

			String createInfoAPITable = "create table if not exists " + INFO_API_TABLE + "(" +
					InfoAPIRowNames.ID + " integer not null, " +
					InfoAPIRowNames.VERSION + " text ," +
					InfoAPIRowNames.MIN_PROTOCOL_VERSION + " text ," +
					InfoAPIRowNames.MAX_PROTOCOL_VERSION + " text ," +
					InfoAPIRowNames.EXTENSIONS + " text ," +
					InfoAPIRowNames.CONNECTED + " integer not null ," +
					"foreign key ( " + InfoAPIRowNames.ID + " ) references " + SERVERS_TABLE
					+ "(" + ServersRowNames.ID + ")" +
					", primary key ( " + InfoAPIRowNames.ID + "));";

			// This table has no primary key, so setEventPreferences deletes the old rows itself
			// before inserting.
			String createEventPreferencesTable = "create table if not exists " + EVENTS_PREFERENCES_TABLE + "(" +
					EventPreferencesRowNames.SERVER_ID + " integer not null, " +
					EventPreferencesRowNames.CLASS + " text not null, " +
					EventPreferencesRowNames.TYPE + " text not null, " +
					EventPreferencesRowNames.ENABLED + " integer default 1" + // true
					");";

			// The column default of 20 applies only to rows inserted without a size;
			// setHistorySize always passes one, and getHistorySize falls back to 15 when no row
			// exists.
			String createHistorySizeTable = "create table if not exists " + HISTORY_SIZE_TABLE + "(" +
					HistorySizeRowNames.SERVER_ID + " integer not null, " +
					HistorySizeRowNames.HISTORY_SIZE + " integer default 20" +
					");";

			// The (server, event id) primary key makes a repeated event insert fail in
			// addEventsAndSetLastID.
			String createEventsTable = "create table if not exists " + EVENTS_TABLE + "(" +
					EventsRowNames.SERVER_ID + " integer not null, " +
					EventsRowNames.EVENT_ID + " integer not null, " +
					EventsRowNames.CLASS + " text not null, " +
					EventsRowNames.TYPE + " text not null, " +
					EventsRowNames.OBJ_ID + " text not null, " +
					EventsRowNames.USER + " text not null, " +
					EventsRowNames.HOST + " text not null, " +
					EventsRowNames.TIME + " integer not null, " +
					EventsRowNames.TIME_READING + " integer, " +
					EventsRowNames.IS_NEW_EVENT + " integer not null, " +
					"foreign key ( " + EventsRowNames.SERVER_ID + " ) references "
					+ SERVERS_TABLE + "(" + ServersRowNames.ID + ")" +
					", primary key ( " + EventsRowNames.SERVER_ID + ", "
					+ EventsRowNames.EVENT_ID + "));";

			// With no key on server id, updateSyncModePrefs relies on update-then-insert to keep
			// one row per server.
			String createSyncModeTable = "create table if not exists " + SYNC_MODE_TABLE + "(" +
					SyncModeRowNames.SERVER_ID + " integer, " +
					SyncModeRowNames.MODE + " integer, " +
					SyncModeRowNames.PUSH_STATE + " integer default 2" +
					");";

			// The foreign keys declared above are only enforced when foreign-key support is turned
			// on for the connection, which this class never does.
			db.beginTransaction();
			try {
				// creating required tables
				db.execSQL(createAccountTable);
				db.execSQL(createQuickLinkTable);
				db.execSQL(createWebSpaceTable);
				db.execSQL(createServersTable);
				db.execSQL(createServerInfoTable);
				db.execSQL(createServerStatTable);
				db.execSQL(createServerTrafficTable);
				db.execSQL(createInfoAPITable);
				db.execSQL(createEventPreferencesTable);
				db.execSQL(createHistorySizeTable);
				db.execSQL(createEventsTable);
				db.execSQL(createSyncModeTable);

				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				processException(e);
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Shared with onUpgrade so that new installs and upgraded ones get the same definition.
		 */
		private String createServerStatTable() {
			return "create table if not exists " + SERVER_STAT_TABLE + "(" +
					ServerStatRowNames.ID + " integer not null primary key, " +
					ServerStatRowNames.DATA + " text not null" +
					");";
		}

		private String createServerTrafficTable() {
			return "create table if not exists " + SERVER_TRAFFIC_TABLE + "(" +
					ServerTrafficRowNames.ID + " integer not null primary key, " +
					ServerTrafficRowNames.DATA + " text not null" +
					");";
		}

		/**
		 * The composite key (account_id, _id) allows the same web-space id under different
		 * accounts, and updateWebSpaces matches rows on both columns.
		 */
		private String createWebSpaceTable() {
			return "create table if not exists " + WEB_SPACE_TABLE + "(" +
					WebSpaceRowNames.ID + " integer not null, " +
					WebSpaceRowNames.ACCOUNT_ID + " INTEGER NOT NULL ," +
					WebSpaceRowNames.DATA + " text not null " +
					",foreign key ( " + WebSpaceRowNames.ACCOUNT_ID + " ) references " + ACCOUNTS_TABLE
					+ "(" + AccountRowNames.ID + ")" +
					", primary key ( " + WebSpaceRowNames.ACCOUNT_ID + ", "
					+ WebSpaceRowNames.ID + ")"
					+ ");";
		}
	}
}
