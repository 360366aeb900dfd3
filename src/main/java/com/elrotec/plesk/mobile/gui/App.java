/*
 * Keeps the app's process-wide state: the account list loaded from the database, the observers
 * told about account changes, a cached copy of two product feeds and the period of background
 * event polling. onCreate sets things up in order: preferences and Firebase first, then the stored
 * language, utility context and device UID, feed controllers with their observers, then accounts
 * from the database, a push broadcast receiver, the polling period and the home-screen widgets.
 * addAccount, editAccount and deleteAccount each update the in-memory list, the database and
 * registered observers together. Feed data is cached in the "feed" SharedPreferences file, and a
 * received-flag there decides whether a feed is fetched again, with a weekly reset in updateFeed.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.androidwidget.DiskUsageWidget;
import com.elrotec.plesk.mobile.gui.androidwidget.DiskUsageWidgetChart;
import com.elrotec.plesk.mobile.gui.androidwidget.StatWidget;
import com.elrotec.plesk.mobile.gui.androidwidget.StatWidgetChart;
import com.elrotec.plesk.mobile.gui.androidwidget.TrafficWidget;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.logic.server.FeedJSON;
import com.elrotec.plesk.mobile.logic.server.FeedXML;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.UID;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.network.server.JSONFeedController;
import com.elrotec.plesk.mobile.network.server.StatisticsPostStatsController;
import com.elrotec.plesk.mobile.network.server.XmlFeedController;
import com.elrotec.plesk.mobile.repository.Preferences;
import com.elrotec.plesk.mobile.utils.DLog;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;
import com.elrotec.plesk.mobile.utils.NotificationController;
import com.elrotec.plesk.mobile.worker.DomainWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.EventsUpdatingWork;
import com.elrotec.plesk.mobile.worker.ForceDomainWidgetUpdatingWork;
import com.elrotec.plesk.mobile.worker.WorkManagerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only one instance exists per process and getInstance reaches it. Its public fields are mutable
 * state shared with the rest of the app.
 */
public class App extends Application
{
    public static final String APP_VERSION = "1.0.2";

    public static final String PREFS_NAME = "PleskMobileClientPrefsFile";

    /**
     * Set in the constructor, so getInstance works once the framework has built the Application,
     * even before onCreate runs.
     */
    private static App instance;

    /**
     * Null until onCreate loads it from the database. getServerList guards against that, but the
     * lookup and edit methods iterate it directly, so they need onCreate to have run.
     */
    public List<Account> accounts;

    public Preferences preferences;

    public NotificationController notificationController;

    public StatisticsPostStatsController statisticController;

    public ArrayList<String> asyncFiles = new ArrayList<>();

    private XmlFeedController feedController;

    private JSONFeedController feedControllerJSON;

    /**
     * Smallest sync period among servers whose sync mode is 0, or 0 when there is none. Only
     * calcUpdatePeriod writes it.
     */
    private int updatePeriod;
    /**
     * Any account notification schedules a forced domain-widget update, whichever account changed.
     */
    public final Account.AccountObserver accountObserver = account -> forceUpdateDomainWidgets();
    /**
     * Stays null when the stored language index is 0. Otherwise onConfigurationChanged re-applies
     * it whenever the system sends another locale.
     */
    private Locale customLocale = null;
    /**
     * Observers are called in the order they were added. The list allows duplicates, so one
     * observer added twice is notified twice.
     */
    private List<AccountsListObserver> accountsObservers = new LinkedList<>();
    private String pushRegistrationErrorId = null;
    /**
     * Keyed by site GUID and held only in memory, so expand states are lost when the process ends.
     */
    private Map<String, Boolean> sitesExpandStates = new HashMap<>();

    public App()
    {
        instance = this;
    }

    /**
     * Throws instead of returning null, so callers that run before the Application exists fail at
     * once.
     */
    public static App getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("there is no Application instance");
        }
        return instance;
    }

    /**
     * Accounts with no server are skipped. Before accounts are loaded the result is the immutable
     * empty list, so callers must not add to it.
     */
    public List<Server> getServerList()
    {
        if (accounts == null)
        {
            return Collections.emptyList();
        }

        List<Server> servers = new ArrayList<>(accounts.size());

        for (Account account : accounts)
        {
            if (account.getServer() != null)
            {
                servers.add(account.getServer());
            }
        }

        return servers;
    }

    public int getUpdatePeriod()
    {
        return updatePeriod;
    }

    /**
     * The first eligible server sets the period through the else-if branch, and later servers only
     * lower it. Example: periods 30, 10, 20 give 30, then 10, then 20 is ignored, so the result is
     * 10.
     */
    public void calcUpdatePeriod()
    {
        // The old value is kept so the background work is rescheduled only when the period
        // actually changes.
        long oldUpdatePeriod = updatePeriod;
        updatePeriod = 0;
        for (Server server : getServerList())
        {
            if (server != null && server.card.syncMode.mode == 0)
            {
                if (server.card.syncMode.period < updatePeriod)
                {
                    updatePeriod = server.card.syncMode.period;
                }
                else if (updatePeriod == 0)
                {
                    updatePeriod = server.card.syncMode.period;
                }
            }
        }
        // A result of 0 means no server is in sync mode 0, so the periodic work is stopped.
        // Repeated calls that give the same nonzero period leave the running work alone.
        if (updatePeriod == 0)
        {
            WorkManagerHelper.stopWork(this, "com.elrotec.plesk.mobile.EVENTS_UPDATING_WORK_ID");
        }
        else if (updatePeriod != oldUpdatePeriod)
        {
            WorkManagerHelper.startWork(this, WorkManagerHelper.createRequest(EventsUpdatingWork.class, null, 0L), "com.elrotec.plesk.mobile.EVENTS_UPDATING_WORK_ID", "com.elrotec.plesk.mobile.EVENTS_UPDATING_WORK_NAME");
        }
    }

    public List<Account> getAccountList()
    {
        return accounts;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created first because getPushToken and other code read the FCM token through it.
        preferences = new Preferences(this);
        FirebaseApp.initializeApp(this);
        FirebaseEvents.init(this);

        // The chosen locale is applied before the later setup steps load any resources.
        setLocalization();

        // Context and UID are set before the statistics controller is built, because its
        // constructor reads UID.getUID().
        com.elrotec.plesk.mobile.logic.server.Utils.setContext(getApplicationContext());
        UID.setUID(getApplicationContext());

        clearCacheDirectory();
        NetworkConnection.Init();
        notificationController = new NotificationController(this);

        //init feed spec of product
        feedController = new XmlFeedController();
        // Observers are attached before getFeedOnlyOnce sends requests, so each response is stored
        // when it arrives.
        feedController.setDataObserver(feedXMLObserver);
        feedControllerJSON = new JSONFeedController();
        feedControllerJSON.setDataObserver(feedJSONObserver);

        // Requests only the feeds whose received-flag is still false in the "feed" preferences.
        getFeedOnlyOnce();

        statisticController = new StatisticsPostStatsController(UID.getUID());

        Database database = Database.getInstance(getApplicationContext());
        accounts = database.getAccountList();

        // Starts a non-forced update for each account where isVPSOwner is true. getServer() is
        // used without a null check, so such accounts must carry a server.
        for (Account account : accounts)
        {
            if (account.isVPSOwner())
            {
                account.getServer().update(false);
            }
        }

        // Expects a "serverTag" extra holding a server ID as a decimal long. A missing tag is
        // ignored, and a tag that fails to parse is logged and dropped. Example: "42" looks up
        // server 42 and, if found, starts its smart-event request.
        BroadcastReceiver pushReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String serverTag = intent.getStringExtra("serverTag");
                if (serverTag == null)
                {
                    return;
                }
                long tag;
                try
                {
                    tag = Long.parseLong(serverTag);
                }
                catch (NumberFormatException e)
                {
                    DLog.e(this, e);
                    return;
                }
                Server server = getServerById(tag);
                if (server != null)
                {
                    server.smartEventGetController.request();
                }
            }
        };
        IntentFilter pushFilter = new IntentFilter("com.elrotec.plesk.PUSH_MESSAGE");
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(pushReceiver, pushFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(pushReceiver, pushFilter);
        }

        // Runs after accounts are loaded, because it reads the server list built from them.
        calcUpdatePeriod();
        initWidgets();
    }

    /**
     * A system configuration change would replace the chosen language. When the incoming locale
     * differs from customLocale, a copy of the configuration carrying customLocale is applied and
     * passed to the superclass instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i(getClass().getName(), "App.onConfigurationChanged");

        if ((customLocale != null) && (!customLocale.equals(newConfig.locale)))
        {
            Log.i(getClass().getName(), "Change locale: from " + newConfig.locale + " to " + customLocale);

            LanguageDialogFragment.setSystemDefault(getResources());

            Locale.setDefault(customLocale);
            Configuration config = new Configuration(newConfig);
            config.locale = customLocale;

            getResources().updateConfiguration(config, null);
            super.onConfigurationChanged(config);
        }
        else
            super.onConfigurationChanged(newConfig);
    }

    /**
     * Refreshes each home-screen widget type once at startup. The domain widget is handed to its
     * work class, which decides whether to start.
     */
    private void initWidgets()
    {
        StatWidget.updateWidgetsForStart(this);
        StatWidgetChart.updateWidgetsForStart(this);
        DiskUsageWidget.updateWidgetsForStart(this);
        DiskUsageWidgetChart.updateWidgetsForStart(this);
        TrafficWidget.updateWidgetsForStart(this);
        DomainWidgetUpdatingWork.startIfHasWidgets(this);
    }

    /**
     * Deletes the entries of the external cache directory, which is null when external storage is
     * unavailable. File.delete removes only files and empty directories, so non-empty
     * subdirectories stay.
     */
    private void clearCacheDirectory()
    {
        File cacheDir = getApplicationContext().getExternalCacheDir();

        if (cacheDir != null)
        {
            File[] files = cacheDir.listFiles();

            for (File file : files)
            {
                file.delete();
            }
        }
    }

    /**
     * Last feed seen. The getters overwrite it from preferences on every call, so it does not act
     * as the source of truth.
     */
    private FeedXML feedXML = null;

    private FeedJSON feedJSON = null;

    /**
     * On success it stores the feed in memory and in preferences, setting the XML received-flag.
     * It then moves the weekly clock forward, asks every server-owning account to check mcinfo,
     * and updates the current account's server.
     */
    private RequestController.DataObserver<FeedXML> feedXMLObserver = new RequestController.DataObserver<FeedXML>()
    {
        @Override
        public boolean onChange(RequestController<FeedXML> requestController)
        {
            FeedXML feed = requestController.getData();
            feedXML = feed;
            saveFeedFromAutoInstall(feed.versionWin, feed.releaseWin, feed.fileNameWin);
            incrementTimeStart();

            for (Account account : accounts)
            {
                if (account.isVPSOwner())
                {
                    account.getServer().mcinfoController.check();
                }
            }

            // A stored id of -1 means no current selection, so only the server of a current admin
            // or root account is refreshed.
            Account currentAccount = App.this.getCurrentAccount();
            if (currentAccount != null && currentAccount.id != -1 && currentAccount.isVPSOwner())
            {
                currentAccount.getServer().update(false);
            }

            return true;
        }

        // Nothing is stored on failure, so the received-flag stays false and the next
        // getFeedOnlyOnce asks again.
        @Override
        public boolean onFail(RequestController<FeedXML> requestController)
        {
            return true;
        }
    };

    /**
     * Same flow as the XML observer, but it writes the "_ext" keys and the JSON received-flag.
     */
    private RequestController.DataObserver<FeedJSON> feedJSONObserver = new RequestController.DataObserver<FeedJSON>()
    {
        @Override
        public boolean onChange(RequestController<FeedJSON> requestController)
        {
            FeedJSON feed = requestController.getData();

            feedJSON = feed;
            saveFeedFromExt(feed.version, feed.release, feed.fileName);
            incrementTimeStart();

            for (Account account : accounts)
            {
                if (account.isVPSOwner())
                {
                    account.getServer().mcinfoController.check();
                }
            }

            // Uses the same -1 "no selection" rule as the XML observer above.
            Account currentAccount = App.this.getCurrentAccount();
            if (currentAccount != null && currentAccount.id != -1 && currentAccount.isVPSOwner())
            {
                currentAccount.getServer().update(false);
            }

            return true;
        }

        @Override
        public boolean onFail(RequestController<FeedJSON> requestController)
        {
            return true;
        }
    };

    /**
     * Reads from preferences, not from the field. If no file name is stored, it returns null this
     * time and triggers a fetch. If the flag is already true while the stored file name is empty,
     * no fetch is made until updateFeed clears the flag.
     */
    public FeedXML getFeedXML()
    {
        feedXML = getFeedFromAutoInstall();
        if (feedXML == null)
        {
            getFeedOnlyOnce();
        }
        return feedXML;
    }

    /**
     * Same behaviour as getFeedXML, reading the "_ext" keys and using the JSON flag.
     */
    public FeedJSON getFeedJSON()
    {
        feedJSON = getFeedFromExt();
        if (feedJSON == null)
        {
            getFeedOnlyOnce();
        }
        return feedJSON;
    }

    /**
     * Index 0 in "langInd" means the system language is kept. Any other index picks entries at the
     * same position in the lang_codes and country_codes arrays. An empty region gives a
     * language-only locale. The configuration is rewritten only when that locale differs from the
     * current one.
     */
    private void setLocalization()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int index = settings.getInt("langInd", 0);
        if (index != 0)
        {

            Resources res = getResources();
            String lang = res.getStringArray(R.array.lang_codes)[index];
            String region = res.getStringArray(R.array.country_codes)[index];
            if (!"".equals(region))
            {
                customLocale = new Locale(lang, region);
            }
            else
            {
                customLocale = new Locale(lang);
            }
            Configuration currentConfig = getResources().getConfiguration();
            if (!customLocale.equals(currentConfig.locale))
            {
                Log.i(getClass().getName(), "Change locale: from " + currentConfig.locale + " to " + customLocale);
                LanguageDialogFragment.setSystemDefault(getResources());
                Locale.setDefault(customLocale);
                Configuration config = new Configuration(currentConfig);
                config.locale = customLocale;

                getResources().updateConfiguration(config, null);
            }
        }
    }

    public void addAccountListObserver(AccountsListObserver observer)
    {
        accountsObservers.add(observer);
    }

    public void removeAccountListObserver(AccountsListObserver observer)
    {
        accountsObservers.remove(observer);
    }

    /**
     * For admin or root logins, a server card is built from the hostname and its processed
     * address. The server row is saved before the account row, and the onAdd request is sent. Push
     * is enabled only when the initial request succeeds. Other logins store just the account row.
     * Either way the account is appended to the list and observers are told afterwards.
     */
    public void addAccount(String hostname, String login, String passw)
    {
        Account account = new Account(hostname, login, passw);
        if (account.isAdmin() || account.isRoot())
        {
            ServerCard card = new ServerCard(hostname, ServerCard.processAddr(hostname), login, passw);
            Server server = new Server(card);
            account.setServer(server);

            Database.getInstance().addOrModifyServerInTable(server.card);
            Database.getInstance().addOrModifyAccountInTable(account);

            RequestController.DataObserver<Void> initialObserver = new RequestController.DataObserver<Void>()
            {
                @Override
                public boolean onChange(RequestController<Void> requestController)
                {
                    server.setPushEnabled(true);
                    return false;
                }

                @Override
                public boolean onFail(RequestController<Void> requestController)
                {
                    return false;
                }
            };

            server.initialRequestController.setDataObserver(initialObserver);
            server.onAddController.request();
            FirebaseEvents.logEvent("add_account", "Android: UI_MainScreen", "Add account", "admin");
        }
        else
        {
            Database.getInstance().addOrModifyAccountInTable(account);
            FirebaseEvents.logEvent("add_account", "Android: UI_MainScreen", "Add account", "client");
        }
        accounts.add(account);
        for (AccountsListObserver listObserver : accountsObservers)
        {
            listObserver.onAddItem(account);
        }
    }

    /**
     * Linear search over the list. The -1 default from getCurrentAccount gives null unless some
     * account really has id -1.
     */
    public Account getAccountById(long id)
    {
        for (Account account : accounts)
        {
            if (account.id == id)
            {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns the first account, in list order, that holds a web space with this id.
     */
    public Account getAccountContainsDomainId(long id)
    {
        for (Account account : accounts)
        {
            for (WebSpace webSpace : account.webSpaces)
            {
                if (webSpace.id == id)
                {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match in account order, so a duplicated id across accounts resolves to the
     * earlier account.
     */
    public WebSpace getWebSpaceById(long id)
    {
        for (Account account : accounts)
        {
            for (WebSpace webSpace : account.webSpaces)
            {
                if (webSpace.id == id)
                {
                    return webSpace;
                }
            }
        }
        return null;
    }

    //Domains from different subscriptions/customers can have the same name
    public Map<String, WebSpace> getMapWebSpaceUniName()
    {
        List<WebSpace> allWebSpaces = new ArrayList<>();
        for (Account account : accounts)
        {
            allWebSpaces.addAll(account.getWebSpaces());
        }
        Map<String, WebSpace> result = new LinkedHashMap<>();
        for (Account account : accounts)
        {
            for (WebSpace webSpace : account.getWebSpaces())
            {
                if (countOfEqualsDomains(webSpace, allWebSpaces) == 1)
                {
                    result.put(webSpace.getName(), webSpace);
                }
                else
                {
                    result.put(account.getLogin() + "@" + webSpace.getName(), webSpace);
                }
            }
        }
        return result;
    }

    /**
     * The web space itself is in the collection, so a count of 1 means no other equal web space
     * exists.
     */
    private int countOfEqualsDomains(WebSpace webSpace, Collection<WebSpace> webspaces)
    {
        int count = 0;
        for (WebSpace otherWebSpace : webspaces)
        {
            if (webSpace.equals(otherWebSpace))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Position in the accounts list, or -1 when no account has the id.
     */
    public int getAccountIndexById(long id)
    {
        int count = 0;
        for (Account account : accounts)
        {
            if (account.id == id)
            {
                return count;
            }
            count++;
        }
        return -1;
    }

    /**
     * Only server-owning accounts are checked, and the server card ID is compared, not the account
     * id.
     */
    public Server getServerById(long id)
    {
        for (Account account : accounts)
        {
            if (account.isVPSOwner() && account.getServer().card.getID() == id)
            {
                return account.getServer();
            }
        }
        return null;
    }

    /**
     * The edit counts as changed only when host or login differ; a new password alone keeps the
     * existing server. Example: the same host and login with a new password updates the card's
     * basic auth, saves the credentials and refreshes the server.
     */
    public void editAccount(Account account, String host, String login, String passw)
    {
        boolean wasAdmin = account.isVPSOwner();

        boolean changed = !account.getHostname().equals(host) || !account.getLogin().equals(login);
        if (account.isVPSOwner())
        {
            Server server = account.getServer();
            // Pending requests are cancelled first, so no reply built from the old credentials is
            // handled after the fields change.
            server.cancelRequests();
            if (changed)
            {
                //cancel push
                server.setPush(null);

                account.setServer(null);
                //remove server from db
                Database.getInstance().deleteServerFromTable(server.card.getID());
                //remove notification
                notificationController.clearNotification(server);
            }
            // Secret-key servers get the delete request whether or not host or login changed.
            if (server.card.getAuthType() == NetworkConnection.AuthType.X_SECRET_KEY)
            {
                server.secretKeyDeleteController.request();
            }
        }
        // The new values are assigned before the admin or root check below, so that check runs
        // against the edited fields.
        account.hostname = host;
        account.login = login;
        account.password = passw;

        if (changed)
        {
            // When host or login changed, a new server card, server row and onAdd request are made
            // only for admin or root logins. Otherwise the account stays without a server.
            if (account.isAdmin() || account.isRoot())
            {
                ServerCard card = new ServerCard(host, ServerCard.processAddr(host), login, passw);
                Server server = new Server(card);
                account.setServer(server);

                Database.getInstance().addOrModifyServerInTable(server.card);
                server.onAddController.request();
            }
        }
        else
        {
            if (account.isVPSOwner())
            {
                Server server = account.getServer();
                server.card.setBasicAuth(login, passw);
                Database.getInstance().setCredentials(server.card);
                server.update(false);
            }
        }

        //save changes in db
        Database.getInstance().addOrModifyAccountInTable(account);
        if (changed)
        {
            // The old status belonged to the previous host or login, so it is reset to UNKNOWN.
            account.setStatus(HasStatus.Status.UNKNOWN);
        }

        for (AccountsListObserver listObserver : accountsObservers)
        {
            listObserver.onEditItem(account);
        }
        // wasAdmin was captured before the edit, so the event records the role both before and
        // after.
        FirebaseEvents.logEvent("edit_account", "Android: UI_MainScreen", "Edit account", "from " + (wasAdmin ? "admin" : "client") + " to " + (account.isVPSOwner() ? "admin" : "client"));
    }

    /**
     * For server-owning accounts, requests and push are stopped, the secret key is deleted if
     * used, and the server row and its notification are removed. Then the account leaves the list
     * and the database.
     */
    public void deleteAccount(Account account)
    {
        if (account.isVPSOwner())
        {
            Server server = account.getServer();

            //cancel all request for this server
            server.cancelRequests();

            server.setPush(null);

            if (server.card.getAuthType() == NetworkConnection.AuthType.X_SECRET_KEY)
            {
                server.secretKeyDeleteController.request();
            }

            //remove server from db
            Database.getInstance().deleteServerFromTable(server.card.getID());
            //remove notification
            notificationController.clearNotification(server);
        }

        //remove from list
        accounts.remove(account);
        //remove account from db
        Database.getInstance().deleteAccountFromTable(account.id);

        // The "currentAccount" file and its key are the same ones getCurrentAccount reads. A
        // deleted current account is reset to -1, so no stale id stays selected.
        SharedPreferences settings = getSharedPreferences("currentAccount", MODE_PRIVATE);
        if (settings.getLong("accountId", -1) == account.id)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("accountId", -1);
            editor.apply();
        }
        for (AccountsListObserver listObserver : accountsObservers)
        {
            listObserver.onDeleteItem(account);
        }
        FirebaseEvents.logEvent("edit_account", "Android: UI_MainScreen", "Edit account", account.isVPSOwner() ? "admin" : "client");
        // Recomputed last, so the deleted server's sync period no longer sets the polling
        // interval.
        calcUpdatePeriod();
    }

    public NotificationController getNotificationController()
    {
        return notificationController;
    }

    public String getPushToken()
    {
        return preferences.getFcmToken();
    }

    /**
     * Only the most recent install dialog is kept. Showing another one replaces this reference.
     */
    private AlertDialog installAlert = null;

    public boolean isApplicationBlockedForInstalling()
    {
        return installAlert != null && installAlert.isShowing();
    }

    /**
     * true shows a non-cancelable dialog titled with the server card's name, built from the given
     * context. false dismisses the dialog if it is showing, logging any exception from dismiss
     * instead of throwing it.
     */
    public void showIntallModuleIndication(boolean fIntall, ServerCard card, Context context)
    {
        if (fIntall)
        {

            LayoutInflater mInflater = LayoutInflater.from(context);

            View text =
                    mInflater.inflate(R.layout.frame_install_indication, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(card.getName())
                    .setCancelable(false)
                    .setView(text);
            installAlert = builder.create();
            installAlert.show();
        }
        else
        {
            if (installAlert != null && installAlert.isShowing())
            {
                try
                {
                    installAlert.dismiss();
                }
                catch (Exception e)
                {
                    DLog.e(this, e);
                }
            }
        }
    }

    /**
     * The server list is set on the shared controller right before the request, so each call sends
     * statistics for the servers given.
     */
    public void sendStatisticRequest(List<Server> servers)
    {
        statisticController.setServers(servers);
        statisticController.request();
    }

    /**
     * The two feeds are checked and requested independently, each against its own flag set by the
     * save methods.
     */
    public void getFeedOnlyOnce()
    {
        SharedPreferences feedPreference = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        boolean isFeedXMLReceiveLoaded = feedPreference.getBoolean("FeedXMLWasReceived", false);

        if (!isFeedXMLReceiveLoaded)
        {
            this.feedController.request();
        }

        boolean isFeedJSONReceiveLoaded = feedPreference.getBoolean("FeedJSONWasReceived", false);
        if (!isFeedJSONReceiveLoaded)
        {
            this.feedControllerJSON.request();
        }
    }

    /**
     * A week is 7*24*3600*1000 = 604,800,000 ms, which still fits in an int before being added to
     * the long. A timeStart of 0 always passes the check. Example: with timeStart 1,000,000, the
     * flags are cleared and both feeds refetched once the current time reaches 605,800,000.
     */
    public void updateFeed()
    {
        SharedPreferences feedPreferenceUpdate = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        long saveTimeStart = feedPreferenceUpdate.getLong("timeStart", 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime >= saveTimeStart + 7 * 24 * 3600 * 1000)
        {
            SharedPreferences.Editor editor = feedPreferenceUpdate.edit();
            editor.putBoolean("FeedXMLWasReceived", false);
            editor.putBoolean("FeedJSONWasReceived", false);
            editor.apply();
            getFeedOnlyOnce();
        }
    }

    /**
     * Writes only when no start time is stored, so the first recorded start is never overwritten
     * here.
     */
    public void saveTimeStart()
    {
        SharedPreferences feedPreferenceSaveTimeStart = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        long currentTime = feedPreferenceSaveTimeStart.getLong("timeStart", 0);

        if (currentTime == 0)
        {
            SharedPreferences.Editor editor = feedPreferenceSaveTimeStart.edit();
            editor.putLong("timeStart", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Moves the clock to now only if saveTimeStart has already stored a time. A feed that arrives
     * earlier does not start the weekly cycle.
     */
    private void incrementTimeStart()
    {
        SharedPreferences feedPreferenceSaveTimeStart = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        long currentTime = feedPreferenceSaveTimeStart.getLong("timeStart", 0);

        if (currentTime != 0)
        {
            SharedPreferences.Editor editor = feedPreferenceSaveTimeStart.edit();
            editor.putLong("timeStart", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * apply writes in the background. The received-flag is set in the same edit, so it is stored
     * together with the feed fields.
     */
    private void saveFeedFromAutoInstall(String version, String release, String fileName)
    {
        SharedPreferences feedPreferenceSaveFromAutoInstall = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = feedPreferenceSaveFromAutoInstall.edit();
        editor.putString("version_autoInstall", version);
        editor.putString("release_autoInstall", release);
        editor.putString("fileName_autoInstall", fileName);
        editor.putBoolean("FeedXMLWasReceived", true);
        editor.apply();
    }

    private void saveFeedFromExt(String version, String release, String fileName)
    {
        SharedPreferences feedPreferenceSaveFromExt = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = feedPreferenceSaveFromExt.edit();
        editor.putString("version_ext", version);
        editor.putString("release_ext", release);
        editor.putString("fileName_ext", fileName);
        editor.putBoolean("FeedJSONWasReceived", true);
        editor.apply();
    }

    /**
     * An empty stored file name is treated as no feed, and null is returned.
     */
    private FeedXML getFeedFromAutoInstall()
    {
        SharedPreferences feedPreferenceGetFromAutoInstall = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        FeedXML result = null;

        String fileName = feedPreferenceGetFromAutoInstall.getString("fileName_autoInstall", "");
        if (!fileName.equalsIgnoreCase(""))
        {
            result = new FeedXML();
            result.versionWin = feedPreferenceGetFromAutoInstall.getString("version_autoInstall", "");
            result.releaseWin = feedPreferenceGetFromAutoInstall.getString("release_autoInstall", "");
            result.fileNameWin = feedPreferenceGetFromAutoInstall.getString("fileName_autoInstall", "");
        }

        return result;
    }

    private FeedJSON getFeedFromExt()
    {
        SharedPreferences feedPreferenceGetFromExt = this.getSharedPreferences("feed", Context.MODE_PRIVATE);
        FeedJSON result = null;

        String fileName = feedPreferenceGetFromExt.getString("fileName_ext", "");
        if (!fileName.equalsIgnoreCase(""))
        {
            result = new FeedJSON();
            result.version = feedPreferenceGetFromExt.getString("version_ext", "");
            result.release = feedPreferenceGetFromExt.getString("release_ext", "");
            result.fileName = feedPreferenceGetFromExt.getString("fileName_ext", "");
        }

        return result;
    }

    /**
     * A missing preference falls back to -1, which normally gives null.
     */
    public Account getCurrentAccount()
    {
        SharedPreferences currentAccountPreference = this.getSharedPreferences("currentAccount", Context.MODE_PRIVATE);

        return getAccountById(currentAccountPreference.getLong("accountId", -1));
    }

    /**
     * add/edit/delete call these synchronously on the calling thread, after the accounts list has
     * already been changed.
     */
    public interface AccountsListObserver
    {
        void onAddItem(Account account);

        void onEditItem(Account account);

        void onDeleteItem(Account account);
    }

    public void setSiteExpanded(WebSite site, boolean expanded)
    {
        this.sitesExpandStates.put(site.getGUID(), expanded);
    }

    /**
     * Returns defaultVal for sites never set in this process.
     */
    public boolean siteIsExpanded(WebSite site, boolean defaultVal)
    {
        Boolean expanded = sitesExpandStates.get(site.getGUID());
        return expanded != null ? expanded : defaultVal;
    }

    /**
     * Enqueues one forced domain-widget update through WorkManagerHelper under a fixed work ID and
     * name.
     */
    private void forceUpdateDomainWidgets()
    {
        WorkManagerHelper.startWork(this,
                WorkManagerHelper.createRequest(ForceDomainWidgetUpdatingWork.class, null, 0L),
                "com.elrotec.plesk.mobile.FORCE_DOMAIN_WIDGET_UPDATING_WORK_ID",
                "com.elrotec.plesk.mobile.FORCE_DOMAIN_WIDGET_UPDATING_WORK_NAME");
    }
}
