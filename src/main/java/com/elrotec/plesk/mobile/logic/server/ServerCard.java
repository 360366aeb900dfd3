/*
 * Holds the connection data of one server: id, display name, hostname, login with password or
 * secret key, and the auth type that decides how getCredentials and the password getters read the
 * stored secret. Setting the hostname derives the panel, RPC API and info-module URLs. The mobile
 * controller URL is built only by setProtocolVersion, so getMobControllerURL returns null until
 * then. The card also carries sync and push settings, preference status, MC version and outdated
 * flag, an extension list and a blocked flag, and inherits status tracking from HasStatus.
 * processAddr normalizes a typed address using https and port 8443 as defaults.
 */
package com.elrotec.plesk.mobile.logic.server;

import android.util.Log;

import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.utils.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Server-related class, that is used for managing data required to access
 * server API. Also can store information, that is not related to server
 * communication such as user-defined server name, etc.
 */
public class ServerCard extends HasStatus
{
    /**
     * Defaults used by processAddr for missing parts; the default port includes its colon so it
     * can be concatenated directly.
     */
    private static final String ADDR_DEFAULT_PROTOCOL = "https://";
    private static final String ADDR_DEFAULT_FILE     = "";
    private static final String ADDR_DEFAULT_PORT     = ":8443";

    /**
     * Paths joined with the hostname's protocol, host and port in initURLs and setProtocolVersion;
     * any path inside the hostname itself is dropped.
     */
    private static final String PANEL_FILE            = "/";
    private static final String MODULE_FILE           = "/modules/plesk-mobile/public/index.php";
    private static final String API_RPC_FILE          = "/enterprise/control/agent.php";

    /**
     * Query key and values for the module URL; the mob value gets the protocol version's string
     * form appended, giving id=mob_ followed by that text.
     */
    private static final String CONTROLLER_PARAM      = "id";

    private static final String INFO_CONTROLLER       = "info";
    private static final String MOB_CONTROLLER        = "mob_";

    public static final Version SUPPORTED_PROTOCOL_VERSION_MIN = Version.v_1_0_0;
    public static final Version SUPPORTED_PROTOCOL_VERSION_MAX = Version.v_1_2_1;

    public PrefsStatus     prefsStatus = PrefsStatus.UNKNOWN;
    public SyncMode        syncMode    = new SyncMode();
    public BillingInformation billingInfo;

    /**
     * -1 means no id yet; constructors and setID ignore negative ids, so the value stays -1 until
     * a non-negative one is given.
     */
    private long             id            = -1;
    private String           hostname      = null;
    private String           name          = null;
    private String           login         = null;
    private String           password      = null;
    private NetworkConnection.AuthType authType = NetworkConnection.AuthType.LOGIN_PASSWORD;

    /**
     * Starts true; only unblock clears it, which Server.update calls on its update path.
     */
    private boolean          blocked       = true;

    private URL              hostnameURL;
    private URL              apiRpcUrl;
    private URL              panelURL;

    private URL              infoControllerURL;
    private URL              mobControllerURL;

    private Version          protocolVersion   = Version.v_0_0_0;
    private Version          mcVersion         = Version.v_0_0_0;
    private boolean          outdated          = false;

    /**
     * Starts empty so containsExtension works before setExtensions; setExtensions stores the given
     * reference, so passing null would make containsExtension throw.
     */
    private List<String>     extensions        = new ArrayList<String>();

    /**
     * ServerCard constructor.
     */
    public ServerCard()
    {
    }

    /**
     * ServerCard constructor with preloaded values.
     *
     * @param id Server ID.
     * @param name Server name.
     * @param hostname Server hostname.
     * @param login Server login.
     * @param password Server password.
     * @param prefsStatus User preferences status.
     */
    public ServerCard(long id, String name, String hostname,
                      String login, String password, NetworkConnection.AuthType authType, PrefsStatus prefsStatus)
    {
        // A negative id returns before createServerCard, so the card keeps id -1 and leaves name,
        // hostname, credentials, URLs and billingInfo null.
        if (id < 0)
            return;

        this.id = id;
        createServerCard(name, hostname, login, password, authType, prefsStatus);
    }

    /**
     * ServerCard constructor with preloaded values.
     *
     * @param name Server name.
     * @param hostname Server hostname.
     * @param login Server login.
     * @param password Server password.
     */
    public ServerCard(String name, String hostname, String login, String password)
    {
        // Cards made this way use BASIC auth and NOTSET preferences, and their id stays -1 until
        // setID is called.
        createServerCard(name, hostname, login, password, NetworkConnection.AuthType.BASIC, PrefsStatus.NOTSET);
    }

    public static String processAddr(String addr)
    {
        String protocol = ADDR_DEFAULT_PROTOCOL;
        String file = ADDR_DEFAULT_FILE;
        String host = "";
        String port = ADDR_DEFAULT_PORT;

        int protEndPos = addr.indexOf("://", 0);
        int hostStartPos = protEndPos != -1 ? protEndPos + "://".length() : 0;
        int hostEndPos = addr.indexOf(':', hostStartPos);
        // When a port exists, the path search starts after the colon, so the port digits end at
        // the first '/' after them and never reach the host.
        int filePos = addr.indexOf('/', hostEndPos != -1 ? hostEndPos + 1 : hostStartPos);
        int currHostEndPos = filePos != -1 ? filePos : addr.length();
        host = addr.substring(hostStartPos, hostEndPos == -1 ? currHostEndPos : hostEndPos);

        /* File */
        file = filePos != -1 ? addr.substring(filePos, addr.length()) : file;

        /* Port */
        port = hostEndPos != -1 ? addr.substring(hostEndPos, currHostEndPos) : port;

        /* Protocol */
        if (protEndPos != -1)
        {
            protocol = addr.substring(0, protEndPos + "://".length());
        }

        return protocol + host + port + file;
    }

    /**
     * ServerCard initialization function.
     *
     * @param name Server name.
     * @param hostname Server hostname.
     * @param login Server login.
     * @param password Server password.
     * @param prefsStatus Server user-set preferences.
     */
    private void createServerCard(String name, String hostname,
                                  String login, String password, NetworkConnection.AuthType authType, PrefsStatus prefsStatus)
    {
        // setHostname runs here, so a malformed hostname makes the constructor throw
        // IllegalArgumentException. Credentials are assigned directly instead of through the auth
        // setters.
        setName(name);
        setHostname(hostname);
        setPrefsStatus(prefsStatus);
        this.login = login;
        this.password = password;
        this.authType = authType;
        billingInfo = new BillingInformation();
    }

    /**
     * Get server id.
     *
     * @return Server id.
     */
    public long getID()
    {
        return id;
    }

    /**
     * Set server id.
     *
     * @param id Server id.
     */
    public void setID(long id)
    {
        if (id < 0)
            return;

        this.id = id;
    }

    /**
     * Get server name.
     *
     * @return Server name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set server name.
     *
     * @param name Server name.
     */
    public final void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get server hostname.
     *
     * @return Server hostname.
     */
    public String getHostname()
    {
        return hostname;
    }

    /**
     * Set server hostname
     *
     * @param hostname Server hostname.
     */
    public final void setHostname(String hostname)
    {
        // The hostname must be a full URL with protocol because initURLs parses it with new URL,
        // which processAddr output satisfies. The field is stored before parsing, and a
        // MalformedURLException is rethrown as IllegalArgumentException.
        this.hostname = hostname;

        try
        {
            initURLs();
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("hostname is malformed url", e);
        }
    }

    public void setLoginPasswordAuth(String login, String password)
    {
        authType = NetworkConnection.AuthType.LOGIN_PASSWORD;
        this.login = login;
        this.password = password;
    }

    /**
     * The key is kept in the password field and login is left unchanged; afterwards getPassword
     * returns null and getSecretKey returns the key.
     */
    public void setSecretKeyAuth(String secretKey)
    {
        authType = NetworkConnection.AuthType.X_SECRET_KEY;
        password = secretKey;
    }

    public final void setBasicAuth(String login, String password)
    {
        authType = NetworkConnection.AuthType.BASIC;
        this.login = login;
        this.password = password;
    }

    /**
     * Get server authorization type.
     *
     * @return Server authorization type.
     */
    public NetworkConnection.AuthType getAuthType()
    {
        return authType;
    }

    /**
     * LOGIN_PASSWORD gives plain "login:password", and BASIC gives the same string Base64-encoded
     * from the platform's default charset bytes. X_SECRET_KEY gives the key alone. A null login or
     * password appears as the text null.
     */
    public String getCredentials()
    {
        switch (authType)
        {
            case LOGIN_PASSWORD:
                return login + ":" + password;
            case BASIC:
                return Base64.encodeBytes((login + ":" + password).getBytes());
            case X_SECRET_KEY:
                return password;
        }
        Log.wtf(this.getClass().getName(), "unknown AuthType");
        return "anonymous";
    }

    /**
     * Get server login.
     *
     * @return Server login.
     */
    public String getLogin()
    {
        return login;
    }

    /**
     * Get server password in accessible form.
     *
     * @return Server password.
     */
    public String getPassword()
    {
        // Returns the stored secret only for LOGIN_PASSWORD and BASIC, so a secret key is never
        // returned by this getter.
        if (authType == NetworkConnection.AuthType.LOGIN_PASSWORD)
            return password;

        if (authType == NetworkConnection.AuthType.BASIC)
            return password;

        return null;
    }

    /**
     * Get server secret key.
     *
     * @return Server secret key.
     */
    public String getSecretKey()
    {
        if (authType == NetworkConnection.AuthType.X_SECRET_KEY)
            return password;

        return null;
    }

    public PrefsStatus getPrefsStatus()
    {
        return prefsStatus;
    }

    public void setPrefsStatus(PrefsStatus prefsStatus)
    {
        this.prefsStatus = prefsStatus;
    }

    public void block()
    {
        blocked = true;
    }

    public void unblock()
    {
        blocked = false;
    }

    public boolean isBlocked()
    {
        return blocked;
    }

    /**
     * Each derived URL reuses the hostname's protocol, host and port; getPort() is -1 when no port
     * was given, which keeps the protocol's default port. mobControllerURL is reset to null, so
     * setProtocolVersion must run again after a hostname change.
     */
    private void initURLs() throws MalformedURLException
    {
        hostnameURL = new URL(getHostname());
        panelURL = new URL(hostnameURL.getProtocol(), hostnameURL.getHost(), hostnameURL.getPort(), PANEL_FILE);
        apiRpcUrl = new URL(hostnameURL.getProtocol(), hostnameURL.getHost(), hostnameURL.getPort(), API_RPC_FILE);
        infoControllerURL = new URL(hostnameURL.getProtocol(), hostnameURL.getHost(), hostnameURL.getPort(), MODULE_FILE + "?" + CONTROLLER_PARAM + "=" + INFO_CONTROLLER);
        mobControllerURL = null;
    }

    public URL getHostnameURL()
    {
        return hostnameURL;
    }

    public URL getPanelURL()
    {
        return panelURL;
    }

    public URL getApiRpcURL()
    {
        return apiRpcUrl;
    }

    public URL getMobControllerURL()
    {
        return mobControllerURL;
    }

    public URL getInfoControllerURL()
    {
        return infoControllerURL;
    }

    public Version getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * Needs hostnameURL from an earlier setHostname; on a card without it, hostnameURL is null and
     * this throws NullPointerException.
     */
    public void setProtocolVersion(Version protocolVersion)
    {
        this.protocolVersion = protocolVersion;
        try
        {
            mobControllerURL = new URL(hostnameURL.getProtocol(), hostnameURL.getHost(), hostnameURL.getPort(), MODULE_FILE
                    + "?" + CONTROLLER_PARAM + "=" + MOB_CONTROLLER + protocolVersion);
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setExtensions(List<String> extensions)
    {
        this.extensions = extensions;
    }

    public Version getMCVersion()
    {
        return mcVersion;
    }

    public void setMCVersion(Version version)
    {
        mcVersion = version;
    }

    public boolean isMCOutdated()
    {
        return outdated;
    }

    public void setMCOutdated(boolean outdated)
    {
        this.outdated = outdated;
    }

    public boolean containsExtension(String extension)
    {
        return extensions.contains(extension);
    }

    /**
     * Per-server sync settings read and written directly by Server, which compares pushEnabled
     * with pushStatus to decide whether to register or unregister push. Defaults are a period of
     * 60 and PERIOD_MODE.
     */
    public static class SyncMode
    {
        public final static int NONE        = 2;
        public final static int PUSH_MODE   = 1;
        public final static int PERIOD_MODE = 0;

        public PrefsStatus pushStatus = PrefsStatus.UNKNOWN;
        public int period             = 60;
        public int mode               = PERIOD_MODE;
        public long lastUpdate        = 0;
        public boolean pushEnabled    = false;
    }

    /**
     * ServerPrefsStatus - set \ notset.
     */
    public static enum PrefsStatus
    {
        NOTSET (0),
        SET (1),
        UNKNOWN (2);

        private int intValue;

        private PrefsStatus(int value)
        {
            intValue = value;
        }

        public int getIntValue()
        {
            return intValue;
        }

        /**
         * Reverses getIntValue for 0 and 1; any other number, including 2 or a negative value,
         * maps to UNKNOWN.
         */
        public static PrefsStatus mapIntToPrefsStatus(int prefsStatus)
        {
            switch (prefsStatus)
            {
                case 0:
                    return NOTSET;
                case 1:
                    return SET;
                default:
                    return UNKNOWN;
            }
        }
    }
}
