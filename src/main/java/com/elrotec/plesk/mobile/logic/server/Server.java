/*
 * Builds one request controller per kind of server data for a single ServerCard and exposes their
 * latest results through getters, so callers read stored data here and start fetches through
 * update, updateEvents, setPush and installModule. The constructor builds composite controllers
 * out of the single ones, so every request path shares the same controller instances and their
 * stored results. update chooses between the update path and the add path depending on
 * mcinfoController.check(). Three observers react to results: a successful stat response starts
 * follow-up requests, a card status error with code 1014 re-requests MC info, and the
 * install-module observer resets isInstallingModule and re-runs the add path on success.
 */
package com.elrotec.plesk.mobile.logic.server;

import android.util.Log;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.network.server.AccessRestriction;
import com.elrotec.plesk.mobile.network.server.CreateSessionController;
import com.elrotec.plesk.mobile.network.server.EventListController;
import com.elrotec.plesk.mobile.network.server.EventsPrefsController;
import com.elrotec.plesk.mobile.network.server.EventsPushController;
import com.elrotec.plesk.mobile.network.server.InfoController;
import com.elrotec.plesk.mobile.network.server.InstallModuleController;
import com.elrotec.plesk.mobile.network.server.LicenseGetIDController;
import com.elrotec.plesk.mobile.network.server.LicenseRetreiveController;
import com.elrotec.plesk.mobile.network.server.LicenseRollbackController;
import com.elrotec.plesk.mobile.network.server.LogsDirectController;
import com.elrotec.plesk.mobile.network.server.LogsListController;
import com.elrotec.plesk.mobile.network.server.LogsReverseController;
import com.elrotec.plesk.mobile.network.server.MCInfoController;
import com.elrotec.plesk.mobile.network.server.MultiRequestController;
import com.elrotec.plesk.mobile.network.server.OnAddController;
import com.elrotec.plesk.mobile.network.server.OnUpdateController;
import com.elrotec.plesk.mobile.network.server.PMSCInfoController;
import com.elrotec.plesk.mobile.network.server.SecretKeyCreateController;
import com.elrotec.plesk.mobile.network.server.SecretKeyDeleteController;
import com.elrotec.plesk.mobile.network.server.ServerListIPController;
import com.elrotec.plesk.mobile.network.server.ServerPasswdController;
import com.elrotec.plesk.mobile.network.server.ServerRebootController;
import com.elrotec.plesk.mobile.network.server.ServiceControlController;
import com.elrotec.plesk.mobile.network.server.ServiceListController;
import com.elrotec.plesk.mobile.network.server.SmartEventGetController;
import com.elrotec.plesk.mobile.network.server.StatController;
import com.elrotec.plesk.mobile.network.server.TrafficController;
import com.elrotec.plesk.mobile.network.server.XmlInfoController;

import java.util.LinkedList;
import java.util.List;

/**
 * Server is the class that handles all information about server and
 * provides an interface to manage the server.
 */
public class Server
{
    /**
     * Card shared by every controller created in the constructor; its auth data, URLs, sync
     * settings and status drive the requests and the follow-up decisions in the observers.
     */
    public ServerCard                        card;
    public MCInfoController                  mcinfoController;
    public InfoController                    infoController;
    public StatController                    statController;
    public TrafficController                 trafficController;
    public EventsPrefsController             eventsPrefsController;
    public EventListController               eventListController;
    public ServiceListController             serviceListController;
    public EventsPushController              eventPushController;
    public SecretKeyCreateController         secretKeyCreateController;
    public SecretKeyDeleteController         secretKeyDeleteController;
    public LicenseRetreiveController         licenseRetreiveController;
    public LicenseRollbackController         licenseRollbackController;
    public ServerRebootController            serverRebootController;
    public ServerPasswdController            serverPasswdController;
    public ServerListIPController            listIPController;
    public LicenseGetIDController            licenseGetIdController;
    public PMSCInfoController                pmscInfoController;
    public CreateSessionController           createSessionController;
    public XmlInfoController                 xmlInfoController;
    public InstallModuleController           installModuleController;
    public AccessRestriction                 accessRestriction;

    public LogsListController                logsListController;
    public LogsReverseController             logsReverseController;
    public LogsDirectController              logsDirectController;

    // Request controller
    public MultiRequestController            initialRequestController;
    public OnUpdateController               onUpdateController;
    public MultiRequestController            setRequestController;
    public OnAddController                  onAddController;
    public SmartEventGetController           smartEventGetController;

    // Service control
    public List<ServiceControlController>    serviceControlControllers = new LinkedList<ServiceControlController>();

    /**
     * Raised just before the install request starts and lowered only in the two callbacks of
     * installModuleObserver.
     */
    private boolean                          isInstallingModule;

    /**
     * Create Server object from given ServerCard card.
     *
     * @param card ServerCard associated with server.
     */
    public Server(ServerCard card)
    {
        this.card = card;

        mcinfoController = new MCInfoController(card);
        infoController = new InfoController(card);
        statController = new StatController(card);
        // Only the stat controller gets operationCompletionObserver, so each successful stat
        // response is what schedules the follow-up requests.
        statController.setDataObserver(operationCompletionObserver);

        trafficController = new TrafficController(card);
        eventsPrefsController = new EventsPrefsController(card);
        eventListController   = new EventListController(card);
        serviceListController = new ServiceListController(card);
        eventPushController   = new EventsPushController(card);
        secretKeyCreateController = new SecretKeyCreateController(card);
        secretKeyDeleteController = new SecretKeyDeleteController(card);

        licenseRetreiveController = new LicenseRetreiveController(card);
        licenseRollbackController = new LicenseRollbackController(card);
        serverRebootController    = new ServerRebootController(card);
        serverPasswdController    = new ServerPasswdController(card);
        listIPController          = new ServerListIPController(card);
        licenseGetIdController    = new LicenseGetIDController(card);
        // Unlike the others, this controller is built from this Server and the IP-list and
        // license-ID controllers instead of the card alone, so those two must exist before this
        // line.
        pmscInfoController        = new PMSCInfoController(this, listIPController, licenseGetIdController);
        createSessionController   = new CreateSessionController(card);
        xmlInfoController         = new XmlInfoController(card);

        installModuleController   = new InstallModuleController(card);

        accessRestriction         = new AccessRestriction(card);

        logsListController        = new LogsListController(card);
        logsReverseController     = new LogsReverseController(card);
        logsDirectController      = new LogsDirectController(card);

        // The composites are created after the single controllers because they receive those
        // already built instances; the initial set takes stat, services, events and traffic.
        initialRequestController = new MultiRequestController(card, statController, serviceListController, eventListController, trafficController);
        onUpdateController = new OnUpdateController(card, infoController, statController, eventListController, eventsPrefsController, serviceListController, secretKeyCreateController, trafficController, eventPushController);
        // setRequestController takes event preferences, secret key creation and info, and is
        // handed to onAddController together with initialRequestController on the next line.
        setRequestController = new MultiRequestController(card, eventsPrefsController, secretKeyCreateController, infoController);
        onAddController = new OnAddController(card, xmlInfoController, mcinfoController, setRequestController, initialRequestController, pmscInfoController);

        smartEventGetController   = new SmartEventGetController(card, eventListController, eventsPrefsController);

        // Observers are registered after all controllers exist, since both of them call
        // controllers stored in fields.
        card.addStatusObserver(statusObserver);
        installModuleController.setDataObserver(installModuleObserver);
    }

    /**
     * Request events from Server.
     */
    public boolean updateEvents()
    {
        // Returns what smartEventGetController.request() reports; that composite was built from
        // the event list and event preference controllers.
        return smartEventGetController.request();
    }

    public List<EventPreference> getEventsPreference()
    {
        return eventsPrefsController.getData();
    }

    /**
     * Matches by equals against a fresh EventPreference built from class and type, then returns
     * the stored eventState; with no match, or an empty list, the result is false.
     */
    public boolean getEventPreferenceState(PleskEvent.EventClass eventClass, PleskEvent.EventType type)
    {
        EventPreference requiredEventPref = new EventPreference(eventClass, type);
        List<EventPreference> list = eventsPrefsController.getData();
        for (EventPreference eventPreference : list)
        {
            if (eventPreference.equals(requiredEventPref))
                return eventPreference.eventState;
        }
        return false;
    }

    /**
     * Works on the list obtained from eventsPrefsController.getData(): a matching entry has its
     * eventState overwritten and the method returns, otherwise the new preference is appended. No
     * request is sent here.
     */
    public void setEventPreferenceState(PleskEvent.EventClass eventClass, PleskEvent.EventType type, boolean eventState)
    {
        List<EventPreference> list = eventsPrefsController.getData();

        EventPreference eventPreference = new EventPreference(eventClass, type);
        eventPreference.eventState = eventState;

        for (EventPreference oldEventPreference : list)
        {
            if (oldEventPreference.equals(eventPreference))
            {
                oldEventPreference.eventState = eventPreference.eventState;
                return;
            }
        }
        list.add(eventPreference);
    }

    /**
     * Get MC information.
     */
    public InfoAPI getMCInfo()
    {
        return mcinfoController.getData();
    }

    /**
     * Get information about Server.
     *
     * @return Latest information about Server.
     */
    public ServerInfo getInfo()
    {
        // Falls back to the XML info result when the info controller holds no data; the result is
        // still null when neither has data, which hasExtensionExist and updateFeedNeeded check
        // before using it.
        ServerInfo serverInfo = infoController.getData();

        if (serverInfo == null)
            serverInfo = xmlInfoController.getData();
        return serverInfo;
    }

    /**
     * Get information about Server statistics as resource usage,
     * hardware info, etc. in short.
     *
     * @return Latest information about status of Server.
     */
    public ServerStat getStat()
    {
        return statController.getData();
    }

    /**
     * List of last collected traffic data related to Server.
     *
     * @return List of last collected traffic data related to Server.
     */
    public List<TrafficData> getTraffic()
    {
        return trafficController.getData();
    }

    /**
     * Last received events from Server.
     *
     * @return Events received from Server.
     */
    public List<PleskEvent> getEvents()
    {
        return eventListController.getData();
    }

    /**
     * Get last received event from Server.
     *
     * @return Last received event or null if it's not exists.
     */
    public PleskEvent getLastEvent()
    {
        List<PleskEvent> events = getEvents();

        // For a list of three events this returns index 2; an empty list gives null instead of
        // throwing.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * List of services with status from Server.
     *
     * @return List of services with status from Server.
     */
    public List<PleskService> getServices()
    {
        return serviceListController.getData();
    }

    /**
     * List of ips from Server.
     *
     * @return List of ips from Server.
     */
    public List<String> getIps()
    {
        return listIPController.getData();
    }

    /**
     * Get license from Server.
     *
     * @return License from Server.
     */
    public String getLicense()
    {
        return licenseGetIdController.getData();
    }

    /**
     * Set push on server
     */
    public void setPush(String regID)
    {
       // A null token means unregister. It is skipped while pushStatus is NOTSET because nothing
       // is registered. A non-null token is always sent when push is supported.
       if (regID == null && card.syncMode.pushStatus == ServerCard.PrefsStatus.NOTSET)
             return;

       if (eventPushController.isSupported())
       {
          eventPushController.setToken(regID);
          eventPushController.request();
       }
    }

    public boolean isInstallingModule()
    {
        return isInstallingModule;
    }

    /**
     * Install module.
     * @param name module name.
     */
    public boolean installModule(String name, String data)
    {
        // Installs only when server info and the matching feed are available. The extore flag and
        // the arguments are set on the controller before request(). The flag is raised before the
        // request starts, so it is already true when the observer lowers it. Otherwise, returns
        // false without any request.
        if (hasExtensionExist())
        {
            installModuleController.setUseExtore(isUseExtore());
            installModuleController.setArgs(name, data);
            isInstallingModule = true;
            installModuleController.request();
            return true;
        }
        return false;
    }

    /**
     * Cancel all started requests.
     */
    public void cancelRequests()
    {
        // Only the controllers listed below are cancelled; onAddController,
        // smartEventGetController, xmlInfoController, the IP, license-ID, PMSC, session, log and
        // service-control controllers are not cancelled here.
        mcinfoController.cancelRequest();
        infoController.cancelRequest();
        statController.cancelRequest();
        trafficController.cancelRequest();
        eventsPrefsController.cancelRequest();
        eventListController.cancelRequest();
        serviceListController.cancelRequest();
        secretKeyCreateController.cancelRequest();
        secretKeyDeleteController.cancelRequest();
        licenseRetreiveController.cancelRequest();
        licenseRollbackController.cancelRequest();
        serverRebootController.cancelRequest();
        serverPasswdController.cancelRequest();
        installModuleController.cancelRequest();
        initialRequestController.cancelRequest();
        setRequestController.cancelRequest();
        onUpdateController.cancelRequest();
        eventPushController.cancelRequest();
    }

    /**
     * Drops the stored results so the getters start empty. Events are reset through resetEvents
     * rather than clear, and eventsPrefsController is not cleared by this method.
     */
    public void clear()
    {
        mcinfoController.clear();
        infoController.clear();
        statController.clear();
        trafficController.clear();
        serviceListController.clear();
        secretKeyCreateController.clear();
        secretKeyDeleteController.clear();
        licenseRetreiveController.clear();
        licenseRollbackController.clear();
        serverRebootController.clear();
        serverPasswdController.clear();
        installModuleController.clear();
        initialRequestController.clear();
        setRequestController.clear();
        onUpdateController.clear();
        eventPushController.clear();
        eventListController.resetEvents();
        xmlInfoController.clear();
    }

    /**
     * Same as update(true), which also resets the card status to UNKNOWN.
     */
    public void update()
    {
        update(true);
    }

    /**
     * Refreshes the feed first for servers older than 12.5. If mcinfoController.check() passes, MC
     * info and the combined update request are sent after the card is unblocked; otherwise the add
     * path runs and this method does not unblock the card. With status true the card status
     * becomes UNKNOWN after the requests are started.
     */
    public void update(boolean status)
    {
        if (updateFeedNeeded())
        {
            App.getInstance().saveTimeStart();
            App.getInstance().updateFeed();
        }
        if (mcinfoController.check())
        {
            mcinfoController.request();

            // unblock runs before onUpdateController.request(), so the card is no longer blocked
            // when that request is issued.
            card.unblock();
            onUpdateController.request();
        }
        else
        {
            onAddController.request();
        }

        if (status)
            card.setStatus(HasStatus.Status.UNKNOWN);
    }

    /**
     * Enabling sends the app's push token if there is one; without a token only the flag is
     * stored, and operationCompletionObserver can send the token later while push is enabled and
     * pushStatus is NOTSET. Either way the preference is saved to the database and the update
     * period is recalculated.
     */
    public void setPushEnabled(boolean enabled)
    {
        if (enabled)
        {
            String regID = App.getInstance().getPushToken();
            if (regID != null)
                setPush(regID);
        }
        else
        {
            // setPush(null) must run before pushStatus is reset, because setPush ignores a null
            // token once the status is NOTSET.
            setPush(null);
            card.syncMode.pushStatus = ServerCard.PrefsStatus.NOTSET;
        }
        card.syncMode.pushEnabled = enabled;
        Database.getInstance().updateSyncModePrefs(card);
        App.getInstance().calcUpdatePeriod();
    }

    /**
     * True only when server info exists and the app holds the feed in the format isUseExtore
     * picks: JSON for extore, XML otherwise. The getInfo null check must stay first, since
     * isUseExtore dereferences the info.
     */
    public boolean hasExtensionExist()
    {
        if (getInfo() == null)
            return false;

        if (isUseExtore())
        {
            if (App.getInstance().getFeedJSON() != null)
                return true;
        }
        else
        {
            if (App.getInstance().getFeedXML() != null)
                return true;
        }
        return false;
    }

    /**
     * False only for Windows servers older than 11.5; for example Windows 11.0 uses the XML feed,
     * while Linux 11.0 or Windows 12.0 use the JSON feed. With no server info, serverInfo is null
     * and this throws NullPointerException, so callers check getInfo first.
     */
    public boolean isUseExtore()
    {
        ServerInfo serverInfo = getInfo();
        return !(serverInfo.getOS() == ServerInfo.OSType.WINDOWS && serverInfo.getPleskVersion().less(Version.v11_5));
    }

    /**
     * Called on status changes of the card; only error code 1014 starts a new MC info request, and
     * any other code is ignored here.
     */
    private HasStatus.StatusObserver statusObserver = new HasStatus.StatusObserver()
    {
        @Override
        public void onChange(HasStatus hasStatus)
        {
            // Re-request MC info on status error 1014
            if (hasStatus.getStatusError().code == 1014)
            {
                mcinfoController.request();
            }
        }
    };

    /**
     * After each successful stat response, requests event preferences unless the card reports them
     * SET. It also fixes push registration and creates a secret key unless the card already uses
     * one. It refreshes MC info when the card marks it outdated. onFail does nothing and returns
     * true.
     */
    private RequestController.DataObserver<ServerStat> operationCompletionObserver = new RequestController.DataObserver<ServerStat>()
    {
        @Override
        public boolean onChange(RequestController<ServerStat> caller)
        {
            if (card.getPrefsStatus() != ServerCard.PrefsStatus.SET)
                eventsPrefsController.request();

            if (eventPushController.isSupported())
            {
                // Enabled with NOTSET sends the token, but only if the app has one. Disabled with
                // SET sends a null token to unregister. Matching states and UNKNOWN send nothing.
                if (card.syncMode.pushEnabled && card.syncMode.pushStatus == ServerCard.PrefsStatus.NOTSET)
                {
                    String regID = App.getInstance().getPushToken();
                    if (regID != null)
                    {
                        eventPushController.setToken(regID);
                        eventPushController.request();
                    }
                }
                else if (!card.syncMode.pushEnabled && card.syncMode.pushStatus == ServerCard.PrefsStatus.SET)
                {
                    eventPushController.setToken(null);
                    eventPushController.request();
                }
            }
            // Any auth type other than X_SECRET_KEY triggers a secret key request on every
            // successful stat response.
            if (card.getAuthType() != NetworkConnection.AuthType.X_SECRET_KEY)
            {
                secretKeyCreateController.request();
            }

            if (card.isMCOutdated())
                mcinfoController.request();

            return true;
        }

        @Override
        public boolean onFail(RequestController<ServerStat> caller)
        {
            return true;
        }

    };

    /**
     * True only when server info is known and its version is below 12.5: 12.0 gives true, while
     * 12.5 or missing info gives false.
     */
    public boolean updateFeedNeeded()
    {
        ServerInfo serverInfo = getInfo();
        if (serverInfo != null)
        {
            if (serverInfo.getPleskVersion().less(Version.v12_5))
                return true;
        }
        return false;
    }

    /**
     * Both callbacks lower isInstallingModule and show a toast. On success the add path is run
     * again through onAddController.
     */
    private RequestController.DataObserver<Void> installModuleObserver = new RequestController.DataObserver<Void>()
    {
        @Override
        public boolean onChange(RequestController<Void> caller)
        {
            isInstallingModule = false;

            Log.i(Server.class.getName(), "Module has been installed.");
            onAddController.request();
            Utils.showToast(Utils
                    .getRString(R.string.MSG_SUCCESS_INSTALL_MODULE));
            return true;

        }

        @Override
        public boolean onFail(RequestController<Void> caller)
        {
            isInstallingModule = false;
            Log.i(Server.class.getName(), "Module has NOT been installed.");
            Utils.showToast(Utils.getRString(R.string.MSG_ERROR_INSTALL_MODULE, caller.getErrorString()));
            // For an auth error, unless a secret key is in use, the card switches to basic auth
            // with the login kept and the password set to null. The stored password is then no
            // longer used.
            if (caller.getError().type == MyError.AUTH_ERROR && card.getAuthType() != NetworkConnection.AuthType.X_SECRET_KEY)
            {
                card.setBasicAuth(card.getLogin(), null);
            }
            return true;
        }
    };

}
