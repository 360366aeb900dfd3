/*
 * Represents one login on one server host and ties its credentials, its webspaces and quick links,
 * and its network requests together. The constructor builds three request controllers around this
 * account, and the account later drives them to refresh its data or change its password. When a
 * `Server` is attached, the account counts as a VPS owner, and server data then takes priority
 * over what the account fetched. Quick-link edits update the in-memory list, write to the
 * database, and then notify registered `AccountObserver`s in that order. Status and error tracking
 * come from `HasStatus`.
 */
package com.elrotec.plesk.mobile.logic;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.network.ChangeAccountPasswordController;
import com.elrotec.plesk.mobile.network.CreateSessionController;
import com.elrotec.plesk.mobile.network.GetAccountInfoController;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.DLog;
import com.elrotec.plesk.mobile.utils.PleskUrlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Account extends HasStatus {
    /**
     * Stays -1 unless the id-taking constructor supplies one.
     */
    public long id = -1;
    public int customer_id;
    public String name;
    public List<WebSpace> webSpaces = new ArrayList<>();
    public List<QuickLink> quickLinks = new ArrayList<>();
    public boolean pmscWasSend = false;
    /**
     * A non-null server is what makes `isVPSOwner()` true, so it decides which branch
     * `changePassword`, `getPleskVersion` and `getPleskOS` take.
     */
    private Server server = null;

    public String hostname;
    public String login;
    public String password;
    public CreateSessionController sessionController;
    public GetAccountInfoController getAccountInfoController;
    private ChangeAccountPasswordController changePasswdController;

    /**
     * Nothing prevents duplicates, so an observer added twice is called twice per
     * `accountInfoChanged()`.
     */
    private List<AccountObserver> accountDataObservers = new LinkedList<>();

    /**
     * The credentials are assigned before the controllers are built, so any controller constructor
     * that reads them through this account sees the real values.
     */
    public Account(String hostname, String login, String password) {
        this.hostname = hostname;
        this.login = login;
        this.password = password;

        sessionController = new CreateSessionController(this);
        getAccountInfoController = new GetAccountInfoController(this);
        changePasswdController = new ChangeAccountPasswordController(this);
    }

    /**
     * Chains to the three-argument constructor so that the controllers exist, then overrides the
     * default id of -1.
     */
    public Account(long id, String hostname, String login, String password) {
        this(hostname, login, password);
        this.id = id;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public boolean isVPSOwner() {
        return server != null;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Built from `login` and `hostname`, not from the `name` field: login "admin" with hostname
     * "host" gives "admin@host".
     */
    public String getName() {
        return login + "@" + hostname;
    }

    public boolean isAdmin() {
        // Case-sensitive, so a login of "Admin" is not treated as admin.
        return login.equals("admin");
    }

    public boolean isRoot() {
        // "root" must match exactly, while "Administrator" matches in any case.
        return login.equals("root")  || login.equalsIgnoreCase("Administrator");
    }

    /**
     * Whatever status is current once `request()` returns, anything other than NORMAL is collapsed
     * to UNKNOWN. That also resets the stored error to the no-error value.
     */
    public void updateAccount() {
        getAccountInfoController.request();
        if (getStatus() != HasStatus.Status.NORMAL) {
            setStatus(Status.UNKNOWN);
        }
    }

    /**
     * Chooses one of three paths. Root accounts only log and return, so the observer is never
     * called. VPS owners go through the server's password controller and return early. All other
     * accounts fall through to the account's own controller, which is the only path that reaches
     * the final `request()`.
     */
    public void changePassword(RequestController.DataObserver<String> dataObserver, String currentPasswd, String newPasswd) {
        if (isRoot()) {
            DLog.wtf(this, "changePassword is called for root account");
            return;
        } else if (isVPSOwner()) {
            getServer().serverPasswdController.setArgs(currentPasswd, newPasswd);
            getServer().serverPasswdController.setDataObserver(dataObserver);
            getServer().serverPasswdController.request();
            return;
        } else {
            changePasswdController.setPasswords(currentPasswd, newPasswd);
            changePasswdController.setDataObserver(dataObserver);
        }
        changePasswdController.request();
    }

    //region AccountDataObserver
    public interface AccountObserver {
        void onChange(Account account);
    }

    public void addAccountDataObserver(AccountObserver accountDataObserver) {
        accountDataObservers.add(accountDataObserver);
    }

    public void removeAccountDataObserver(AccountObserver accountDataObserver) {
        accountDataObservers.remove(accountDataObserver);
    }

    /**
     * Observers are called one after another, in the order they were registered.
     */
    public void accountInfoChanged() {
        for (AccountObserver accountDataObserver : accountDataObservers) {
            accountDataObserver.onChange(this);
        }
    }
    //endregion


    public List<WebSpace> getWebSpaces() {
        // Returns the live list, so a caller's changes alter this account's data.
        return webSpaces;
    }

    /**
     * Returns the first webspace whose id matches, or null if none does.
     */
    public WebSpace getWebSpaceByID(int id) {
        for (WebSpace webSpace : getWebSpaces()) {
            if (webSpace.id == id) {
                return webSpace;
            }
        }
        return null;
    }

    public WebSite getWebSiteByID(int id) {
        for (WebSpace webSpace : getWebSpaces()) {
            for (WebSite webSite : webSpace.sites) {
                if (webSite.id == id) {
                    return webSite;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the names of the sites inside each webspace, ignoring case, and returns the
     * webspace that holds the first matching site. A null name matches nothing.
     */
    public WebSpace getWebSpaceByName(String name) {
        for (WebSpace webSpace : getWebSpaces()) {
            for (WebSite webSite : webSpace.sites) {
                if (webSite.getName().equalsIgnoreCase(name)) {
                    return webSpace;
                }
            }
        }
        return null;
    }

    public WebSite getWebSiteByName(String name) {
        for (WebSpace webSpace : getWebSpaces()) {
            for (WebSite webSite : webSpace.sites) {
                if (webSite.getName().equalsIgnoreCase(name)) {
                    return webSite;
                }
            }
        }
        return null;
    }

    /**
     * Returns the webspace that contains the site with this id, or null.
     */
    public WebSpace getWebSpaceBySiteId(int siteId) {
        for (WebSpace webSpace : getWebSpaces()) {
            for (WebSite webSite : webSpace.sites) {
                if (webSite.id == siteId) {
                    return webSpace;
                }
            }
        }
        return null;
    }

    /**
     * Skips webspaces that have no sites and returns the first site of the first webspace that has
     * one. Returns null when every webspace is empty.
     */
    public WebSite getSingleWebSite() {
        for (WebSpace webSpace : webSpaces) {
            if (!webSpace.sites.isEmpty()) {
                return webSpace.sites.get(0);
            }
        }
        return null;
    }

    public Version getXmlProtocolVersion() {
        // A null result here is treated as "unknown" by `getPleskVersion`.
        return getAccountInfoController.protocolController.getData();
    }

    /**
     * For VPS owners with server info available, the server's version is used. Otherwise the
     * version is inferred from the XML protocol version by descending thresholds. For example, a
     * protocol version at least `v1_6_6_0` but below `v1_6_7_0` maps to `v12_0`, and anything
     * below `v1_6_5_0` maps to `v11_0`. Returns null only when neither source is available.
     */
    public Version getPleskVersion() {
        if (isVPSOwner()) {
            ServerInfo serverInfo = getServer().getInfo();
            if (serverInfo != null) {
                return serverInfo.getPleskVersion();
            }
        }

        Version protocolVersion = getXmlProtocolVersion();
        if (protocolVersion != null) {
            if (protocolVersion.greaterOrEqual(Version.v1_6_8_0)) {
                return Version.v13_0;
            } else if (protocolVersion.greaterOrEqual(Version.v1_6_7_0)) {
                return Version.v12_5;
            } else if (protocolVersion.greaterOrEqual(Version.v1_6_6_0)) {
                return Version.v12_0;
            } else if (protocolVersion.greaterOrEqual(Version.v1_6_5_0)) {
                return Version.v11_5;
            } else {
                return Version.v11_0;
            }
        }
        return null;
    }

    /**
     * Only server info supplies the OS, so accounts that are not VPS owners always get null.
     */
    public ServerInfo.OSType getPleskOS() {
        if (isVPSOwner()) {
            ServerInfo serverInfo = getServer().getInfo();
            if (serverInfo != null) {
                return serverInfo.getOS();
            }
        }
        return null;
    }

    public String getHostname() {
        return hostname;
    }

    public URL getXmlApiURL() {
        try {
            return new URL(PleskUrlHelper.getApiUrl(hostname));
        } catch (MalformedURLException e) {
            // Turns the checked exception into an unchecked one so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * When the version is unknown or at least `v11_5`, the id is appended directly to the site-id
     * URL. On older versions the argument is used as a site id to find its webspace, and the URL
     * switches to that webspace's id, so the id must belong to a site of this account.
     */
    public String getSiteURL(int siteIdOrWebSpaceId) {
        Version pleskVersion = getPleskVersion();
        if ((pleskVersion == null || pleskVersion.greaterOrEqual(Version.v11_5))) {
            return PleskUrlHelper.getSiteIdUrl(hostname) + siteIdOrWebSpaceId;
        } else {
            WebSpace webSpace = getWebSpaceBySiteId(siteIdOrWebSpaceId);
            return String.format("%s/smb/account/switch/id/%s?returnUrl=/web/view", getBaseURL(), webSpace.id);
        }
    }

    public String getBaseURL() {
        return PleskUrlHelper.getBaseUrl(hostname);
    }

    @Override
    public void setError(MyError error) {
        quickLinks.clear();
        super.setError(error);
    }

    /**
     * Duplicates are not checked. The link is stored in memory, persisted, and then observers are
     * notified.
     */
    public void addQuickLink(QuickLink quickLink) {
        quickLinks.add(quickLink);
        Database.getInstance().addOrModifyQuickLink(this, quickLink);
        accountInfoChanged();
    }

    /**
     * Matches the hostname case-insensitively and does nothing when no link matches.
     */
    public void removeQuickLink(String hostname) {
        QuickLink quickLink = getLinkByHostname(hostname);
        if (quickLink != null) {
            quickLinks.remove(quickLink);
            Database.getInstance().deleteQuickLinkFromTable(this, quickLink);
            accountInfoChanged();
        }
    }

    /**
     * Only the name and icon change; the hostname and `useCookie` stay as they were.
     */
    public void updateQuickLink(String hostname, String name, int icon) {
        QuickLink quickLink = getLinkByHostname(hostname);
        if (quickLink != null) {
            quickLink.name = name;
            quickLink.icon = icon;
            Database.getInstance().addOrModifyQuickLink(this, quickLink);
            accountInfoChanged();
        }
    }

    /**
     * Returns the first link whose hostname equals the argument ignoring case, or null.
     */
    public QuickLink getLinkByHostname(String hostname) {
        for (QuickLink quickLink : quickLinks) {
            if (quickLink.hostname.equalsIgnoreCase(hostname)) {
                return quickLink;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the `name` field together with the id and webspaces, leaving out the hostname and
        // credentials.
        return "Account{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", webSpaces=" + webSpaces +
                '}';
    }

}
