/*
 * Reads a server's info reply (product version, protocol min and max, protocol extensions and a
 * connected flag), caches it in the database per card and applies it to the card. The request body
 * is an empty JSON object sent to the card's own info URL. parseJson delegates to the static
 * parser, so other code can parse the same reply shape. After each reply, process stores the
 * result and runs check, which copies versions and extensions onto the card and compares the
 * server's version with the update feed, marking the card as needing an update when the feed is
 * newer.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.FeedJSON;
import com.elrotec.plesk.mobile.logic.server.FeedXML;
import com.elrotec.plesk.mobile.logic.server.InfoAPI;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.Utils;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.network.MyError;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCInfoController extends JsonRequestController<InfoAPI>
{

    private static final String INFO = "info";

    private static final String PROTOCOL = "protocol";

    private static final String VERSION = "version";

    private static final String MIN = "min";

    private static final String MAX = "max";

    private static final String EXTENSIONS = "extensions";

    private static final String CONNECTED = "connected";

    /**
     * Every field is read with a get* call, so a reply lacking info, protocol, version, min, max,
     * extensions or connected throws JSONException instead of returning partial data.
     */
    public static InfoAPI parseJson_static(JSONObject response) throws JSONException, MyError
    {
        JSONObject infoObj = response.getJSONObject(INFO);
        JSONObject protocolObj = infoObj.getJSONObject(PROTOCOL);
        String plesk = infoObj.getString(VERSION);
        String protocolMin = protocolObj.getString(MIN);
        String protocolMax = protocolObj.getString(MAX);
        boolean connected = infoObj.getBoolean(CONNECTED);

        JSONArray extensionsArr = protocolObj.getJSONArray(EXTENSIONS);
        List<String> extensions = new ArrayList<String>(extensionsArr.length());
        for(int i = 0; i < extensionsArr.length(); i++)
        {
            extensions.add(extensionsArr.getString(i));
        }

        return new InfoAPI(plesk, protocolMin, protocolMax, extensions, connected);
    }

    public MCInfoController(ServerCard card)
    {
        super(card);
    }

    @Override
    protected InfoAPI getDataFromDB()
    {
        // Lets cached info, keyed by the card's ID, serve as data before any network reply.
        return Database.getInstance().getServerInfoAPI(card.getID());
    }

    @Override
    protected boolean process(InfoAPI info)
    {
        boolean result = super.process(info);
        // Info is saved to the database even when the base handling returns false, and check then
        // runs on whatever getData returns.
        Database.getInstance().setServerInfoAPI(card.getID(), info);

        // check's own result is not returned here; its effect is the card status it may set.
        check();

        return result;
    }

    public JSONObject getJsonRequest()
    {
        return getJsonRequest_static();
    }

    @Override
    protected InfoAPI parseJson(JSONObject response) throws JSONException, MyError
    {
        return parseJson_static(response);
    }

    @Override
    protected URL getURL()
    {
        return card.getInfoControllerURL();
    }

    public JSONObject getJsonRequest_static()
    {
        return new JSONObject();
    }

    /**
     * Copies the protocol max version, extensions and version onto the card. Returns false when
     * there is no data, or when the feed offers a newer build; the card is then set to ERROR with
     * UPDATE_MC.
     */
    public boolean check()
    {
        InfoAPI info = getData();
        if(info == null)
        {
            return false;
        }

        card.setProtocolVersion(new Version(info.getProtocolMax()));
        card.setExtensions(info.getProtocolExtensions());
        card.setMCVersion(new Version(info.getVersion()));

        // The feed comparison happens only when the Server already has info and reports an
        // existing extension. Otherwise check returns true once the card fields are set.
        Server server = App.getInstance().getServerById(card.getID());
        if(server.getInfo() != null)
        {
            if(server.hasExtensionExist())
            {
                String winMajor;
                String winMinor;
                String winRelease;
                // The feed version is split at dots for major and minor, while the release comes
                // from a separate field. isUseExtore chooses between the JSON feed and the XML
                // feed's Windows fields.
                if(server.isUseExtore())
                {
                    FeedJSON feed = App.getInstance().getFeedJSON();

                    StringTokenizer tk = new StringTokenizer(feed.version, ".");
                    winMajor = tk.nextToken();
                    winMinor = tk.nextToken();
                    winRelease = feed.release;
                }
                else
                {
                    FeedXML feed = App.getInstance().getFeedXML();

                    StringTokenizer tk = new StringTokenizer(feed.versionWin, ".");
                    winMajor = tk.nextToken();
                    winMinor = tk.nextToken();
                    winRelease = feed.releaseWin;
                }

                // The server version needs at least three dot-separated parts, and every compared
                // part must parse as an integer, or nextToken or parseInt throws.
                StringTokenizer server_tk = new StringTokenizer(info.getVersion(), ".");

                String serverMajor = server_tk.nextToken();
                String serverMinor = server_tk.nextToken();
                String serverRelease = server_tk.nextToken();

                // Compares numerically by major, then minor, then release. Feed 1.5 release 3
                // against server 1.4.9 gives true at the minor step. Feed 1.4 release 9 against
                // 1.4.9 gives false, since no part is greater.
                boolean isUpdaterExist =
                        (Integer.parseInt(winMajor) > Integer.parseInt(serverMajor))
                                || ((Integer.parseInt(winMajor) == Integer.parseInt(serverMajor))
                                        && ((Integer.parseInt(winMinor) > Integer.parseInt(serverMinor))
                                        || ((Integer.parseInt(winMinor) == Integer.parseInt(serverMinor)) && (Integer
                                                .parseInt(winRelease) > Integer.parseInt(serverRelease)))));
                if(isUpdaterExist)
                {
                    String str = Utils.getRString(R.string.DESCRIPTION_NOT_INSTALLED);
                    // The card goes to ERROR with UPDATE_MC and the not-installed text. Returning
                    // false keeps OnAddController from continuing its chain.
                    card.setStatus(HasStatus.Status.ERROR, new MyError(MyError.UPDATE_MC, str));
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean isSupported()
    {
        // Always supported, so MultiRequestController never skips it for being unsupported.
        return true;
    }
}
