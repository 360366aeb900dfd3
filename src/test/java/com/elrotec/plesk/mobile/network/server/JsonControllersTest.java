/*
 * Robolectric tests of the module-API request controllers against hand-built JSON replies. Each
 * controller is bound to the ServerCard made in card(), with basic auth and protocol 1.2.1. Its
 * request is read back with getRequestForTest, and replies are fed through parseForTest or onRecv.
 * parseForTest returns the parsed data or throws MyError; onRecv also stores the data or error,
 * updates the card's status and calls the DataObserver. One test runs a real HttpServer to check
 * decoding of a multi-byte reply, and the last covers the feed controller and the XML
 * install-module controller.
 */
package com.elrotec.plesk.mobile.network.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.FeedJSON;
import com.elrotec.plesk.mobile.logic.server.LogFile;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Vector;

/** The module API controllers: the request each builds, the reply each parses, and the error handling of their base. */
@RunWith(RobolectricTestRunner.class)
public class JsonControllersTest
{
    /**
     * Rebuilt before each test, so status changes one test makes on the card do not carry into the
     * next.
     */
    private ServerCard card;

    @Before
    public void card()
    {
        // Tag 7 is what event.set_push later sends as server_tag. The card is unblocked with
        // protocol 1.2.1, which gives the mob_1.2.1 id in the module URL.
        card = new ServerCard(7, TestSupport.HOST, ServerCard.processAddr(TestSupport.HOST), TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD,
                NetworkConnection.AuthType.BASIC, ServerCard.PrefsStatus.SET);
        card.setProtocolVersion(Version.v_1_2_1);
        card.unblock();
    }

    private static String reply(String sub, String op, String fields)
    {
        // Builds a success reply nested as sub, then op, then the status object. fields must start
        // with a comma: reply("license", "rollback", ",\"id\":\"KEY.1\"") gives
        // {"license":{"rollback":{"status":"success","id":"KEY.1"}}}.
        return "{\"" + sub + "\":{\"" + op + "\":{\"status\":\"success\"" + fields + "}}}";
    }

    private static String opError(String sub, String op, int code)
    {
        // Same nesting as reply(), but an operation-level error with the given errcode and a fixed
        // errtext.
        return "{\"" + sub + "\":{\"" + op + "\":{\"status\":\"error\",\"errcode\":" + code + ",\"errtext\":\"refused\"}}}";
    }

    private static String systemError(int code)
    {
        // An error under the top-level system key rather than under a subsystem and operation. The
        // base turns its code into a card-wide error.
        return "{\"system\":{\"status\":\"error\",\"errcode\":" + code + ",\"errtext\":\"failed\"}}";
    }

    private static JSONObject args(RequestController<?> c, String sub, String op) throws Exception
    {
        // A request must hold exactly one subsystem key. The operation's value is an array whose
        // first element is the argument object the tests inspect.
        JSONObject request = new JSONObject(c.getRequestForTest());
        assertEquals(1, request.length());
        return request.getJSONObject(sub).getJSONArray(op).getJSONObject(0);
    }

    private static int errorType(RequestController<?> c, String reply)
    {
        try
        {
            // errorType() parses the reply only to see it fail, and returns the error's type. A
            // reply that parses without MyError fails the test; the return after fail() is never
            // reached but lets the method compile.
            c.parseForTest(reply);
        }
        catch (MyError e)
        {
            return e.getType();
        }
        fail("no error for " + reply);
        return -1;
    }

    @Test
    public void baseTakesUrlAuthAndSupportFromTheCardAndMapsErrors() throws Exception
    {
        LicenseRollbackController c = new LicenseRollbackController(card);
        // The URL joins the card's HTTPS address, port 8443, the module path and the protocol id.
        // The credentials decode from Base64 to login:password for basic auth.
        assertEquals("https://127.0.0.1:8443/modules/plesk-mobile/public/index.php?id=mob_1.2.1", c.getURL().toString());
        assertEquals(NetworkConnection.Protocol.JSON_MC, c.getProtocol());
        assertEquals(NetworkConnection.AuthType.BASIC, c.getAuthType());
        assertEquals(TestSupport.ADMIN + ":" + TestSupport.ADMIN_PASSWORD, new String(Base64.decode(c.getCredentials())));

        // calls[0] counts onChange and calls[1] counts onFail. They are held in an array so the
        // anonymous observer can update them.
        final int[] calls = new int[2];
        c.setDataObserver(new RequestController.DataObserver<String>()
        {
            public boolean onChange(RequestController<String> r)
            {
                calls[0]++;
                return true;
            }

            public boolean onFail(RequestController<String> r)
            {
                calls[1]++;
                return true;
            }
        });
        // success, also with the operation given as a one-element array
        c.onRecv(reply("license", "rollback", ",\"id\":\"KEY.1\""));
        // onRecv stores the parsed id as the data and sets the card NORMAL.
        assertEquals("KEY.1", c.getData());
        assertEquals(HasStatus.Status.NORMAL, card.getStatus());
        assertEquals("KEY.2", c.parseForTest("{\"license\":{\"rollback\":[{\"status\":\"success\",\"id\":\"KEY.2\"}]}}"));
        // an operation error fails the request but leaves the card as it was
        c.onRecv(opError("license", "rollback", 1013));
        // Error code 1013 under the operation becomes REQUEST_ERROR, and the code stays in the
        // error's code field.
        assertEquals(MyError.REQUEST_ERROR, c.getError().getType());
        assertEquals(1013, c.getError().code);
        assertEquals(HasStatus.Status.NORMAL, card.getStatus());
        // a system error puts the card in ERROR
        c.onRecv(systemError(1030));
        // System code 1030 maps to LICENSE_EXPIRED_ERROR and becomes the card's status error.
        assertEquals(MyError.LICENSE_EXPIRED_ERROR, card.getStatusError().getType());
        assertEquals(HasStatus.Status.ERROR, card.getStatus());
        // Tally of the three onRecv calls: the success reached onChange once, and the operation
        // error and the system error each reached onFail.
        assertEquals(2, calls[1]);
        assertEquals(1, calls[0]);
        // auth errors, missing module, a reply without the operation
        assertEquals(MyError.AUTH_ERROR, errorType(c, systemError(1001)));
        // A reply whose subsystem lacks the operation key is INTERNAL_SERVER_ERROR, not empty
        // data.
        assertEquals(MyError.INTERNAL_SERVER_ERROR, errorType(c, "{\"license\":{}}"));
        // onReceiveHeaders checks the HTTP status before any body is read. 401 and 403 throw
        // AUTH_ERROR, 404 throws NO_MC_ERROR, and 200 passes without throwing.
        for (int[] status : new int[][]{{401, MyError.AUTH_ERROR}, {403, MyError.AUTH_ERROR}, {404, MyError.NO_MC_ERROR}})
        {
            try
            {
                c.onReceiveHeaders(status[0], "refused", Collections.emptyMap());
                fail("no error for HTTP " + status[0]);
            }
            catch (MyError e)
            {
                assertEquals(status[1], e.getType());
            }
        }
        c.onReceiveHeaders(200, "OK", Collections.emptyMap());

        // a blocked card or one with an unsupported protocol sends nothing
        card.block();
        // While the card is blocked, isSupported is false and request() returns false without
        // sending.
        assertFalse(c.isSupported());
        assertFalse(c.request());
        card.unblock();
        // With the card at protocol 1.3.0 this controller reports itself unsupported; at 1.0.0 it
        // is supported.
        card.setProtocolVersion(new Version(1, 3, 0));
        assertFalse(c.isSupported());
        card.setProtocolVersion(Version.v_1_0_0);
        assertTrue(c.isSupported());
    }

    @Test
    public void infoAndLicenceControllers() throws Exception
    {
        InfoController info = new InfoController(card);
        // get_info is sent with an empty argument object.
        assertEquals(0, args(info, "server", "get_info").length());
        ServerInfo si = info.parseForTest(reply("server", "get_info", ",\"plesk_name\":\"Panel\",\"plesk_version\":\"18.0.50\","
                + "\"plesk_build\":\"1800\",\"plesk_os\":\"Ubuntu\",\"plesk_os_version\":\"22.04\",\"os_release\":\"x86_64\","
                + "\"cpu\":\"Xeon\",\"inside_vz\":true,\"veid\":\"101\",\"mode\":\"standard\""));
        assertEquals("18.0.50", si.getPleskVersionString());
        assertTrue(si.getInVZ());
        // A get_info reply that carries only plesk_name is refused with INTERNAL_SERVER_ERROR.
        assertEquals(MyError.INTERNAL_SERVER_ERROR, errorType(info, reply("server", "get_info", ",\"plesk_name\":\"Panel\"")));

        // the id request is batched with server.list_ip, so it must not use the server key, and never changes the card
        LicenseGetIDController getId = new LicenseGetIDController(card);
        assertEquals(0, args(getId, "license", "get_id").length());
        assertEquals("KEY.01234567.0002", getId.parseForTest(reply("license", "get_id", ",\"id\":\"KEY.01234567.0002\"")));
        // A system auth error sets the controller's error, but the card stays UNKNOWN, as card()
        // left it.
        getId.onRecv(systemError(1001));
        assertEquals(MyError.AUTH_ERROR, getId.getError().getType());
        assertEquals(HasStatus.Status.UNKNOWN, card.getStatus());

        LicenseRetreiveController retrieve = new LicenseRetreiveController(card);
        assertEquals(0, args(retrieve, "license", "retrieve").length());
        // Even code 1 under the operation maps to REQUEST_ERROR, as 1013 did.
        assertEquals(MyError.REQUEST_ERROR, errorType(retrieve, opError("license", "retrieve", 1)));

        LicenseRollbackController rollback = new LicenseRollbackController(card);
        assertEquals(0, args(rollback, "license", "rollback").length());
    }

    @Test
    public void aBatchJoinsRepeatedOperationsAndFreesThemWhenCancelled() throws Exception
    {
        // Two StatControllers join the batch. Their identical server.get_stat operations merge
        // into one array with one empty argument object per request, in the order they were added.
        DynamicMultiRequestController batch = new DynamicMultiRequestController(card, 2);
        StatController first = new StatController(card);
        StatController second = new StatController(card);
        assertTrue(batch.addRequest(first));
        assertTrue(batch.addRequest(second));
        JSONArray calls = new JSONObject(batch.getRequestForTest()).getJSONObject("server").getJSONArray("get_stat");
        assertEquals(2, calls.length());
        assertEquals(0, calls.getJSONObject(1).length());

        // cancelled before the reply: both go into the next batch
        batch.cancelRequest();
        // After cancelRequest, a member is no longer in progress, and addRequest accepts both
        // again.
        assertFalse(first.isInProgress());
        assertTrue(batch.addRequest(first));
        assertTrue(batch.addRequest(second));

        // the same for the fixed batch a server starts with, cancelled while it is sent
        StatController third = new StatController(card);
        // MultiRequestController takes its member when it is built. request() starts the send, and
        // cancelling during it leaves third out of progress as well.
        MultiRequestController initial = new MultiRequestController(card, third);
        assertTrue(initial.request());
        initial.cancelRequest();
        assertFalse(third.isInProgress());
    }

    @Test
    public void aReplyIsDecodedWholeAcrossTheReadsOfItsBody() throws Exception
    {
        // the body is read 1024 bytes at a time, and some reads end inside a three-byte character
        String title = String.join("", Collections.nCopies(200, "東京オフィス"));
        byte[] body = (reply("service", "list", ",\"services\":[{\"id\":\"web\",\"state\":\"running\",\"title\":\"" + title + "\"}]"))
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which getAddress reads back for the URL.
        HttpServer panel = HttpServer.create(new InetSocketAddress(TestSupport.HOST, 0), 0);
        panel.createContext("/", exchange -> {
            // The handler drains the request body, then sends a 200 with the body's exact length.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        panel.start();
        final URL url = new URL("http://" + TestSupport.HOST + ":" + panel.getAddress().getPort() + "/");
        // Overriding getURL sends this controller to the local plain-HTTP server instead of the
        // card's HTTPS module URL.
        ServiceListController services = new ServiceListController(card)
        {
            @Override
            protected URL getURL()
            {
                return url;
            }
        };
        try
        {
            assertTrue(services.request());
            // The reply arrives asynchronously, so the test polls until the controller is no
            // longer in progress. Stopping the server in finally frees its port even when an
            // assertion fails.
            TestSupport.waitFor("the reply", () -> !services.isInProgress());
        }
        finally
        {
            panel.stop(0);
        }
        assertNull(services.getError());
        assertEquals(title, services.getData().get(0).getTitle());
    }

    @Test
    public void eventsPushRegistersAndUnregistersTheToken() throws Exception
    {
        EventsPushController push = new EventsPushController(card);
        // Push counts as supported only after the card lists the push extension.
        assertFalse(push.isSupported());
        card.setExtensions(new Vector<>(Collections.singletonList("push")));
        assertTrue(push.isSupported());

        push.setToken("token-1");
        JSONObject a = args(push, "event", "set_push");
        assertEquals("token-1", a.getString("token"));
        assertEquals("android_manager:android_id:0123456789abcdef", a.getString("uid"));
        // server_tag carries the 7 the card was built with.
        assertEquals(7, a.getLong("server_tag"));
        push.onRecv(reply("event", "set_push", ""));
        // A successful set_push sent with a token marks the card's push status SET.
        assertEquals(ServerCard.PrefsStatus.SET, card.syncMode.pushStatus);

        push.setToken(null);
        // With a null token the request leaves out the token field. An operation error then keeps
        // push at SET, and only a success reply moves it to NOTSET.
        assertFalse(args(push, "event", "set_push").has("token"));
        push.onRecv(opError("event", "set_push", 1019));
        assertEquals(ServerCard.PrefsStatus.SET, card.syncMode.pushStatus);
        push.onRecv(reply("event", "set_push", ""));
        assertEquals(ServerCard.PrefsStatus.NOTSET, card.syncMode.pushStatus);
    }

    @Test
    public void logListAndForwardReading() throws Exception
    {
        LogsListController list = new LogsListController(card);
        // log.list takes no arguments. Each entry of logs becomes a LogFile with its name,
        // rotation flag, date and parts, in reply order.
        assertEquals(0, args(list, "log", "list").length());
        Vector<LogFile> logs = list.parseForTest(reply("log", "list", ",\"logs\":["
                + "{\"name\":\"panel_access\",\"rotation\":false,\"date\":1700000000,\"parts\":1},"
                + "{\"name\":\"panel\",\"rotation\":true,\"date\":1700000100,\"parts\":3}]"));
        assertEquals(2, logs.size());
        assertEquals("panel_access", logs.get(0).getName());
        assertEquals("panel", logs.get(1).getName());
        assertTrue(logs.get(1).rotation);
        assertEquals(1700000100, logs.get(1).date);
        assertEquals(3, logs.get(1).parts);

        LogFile log = logs.get(1);
        LogsDirectController direct = new LogsDirectController(card);
        direct.setArgs(log);
        // A first forward read on a fresh LogFile sends its name and a max_size of 3000, with no
        // position yet.
        JSONObject a = args(direct, "log", "get_direct");
        assertEquals("panel", a.getString("name"));
        assertEquals(3000, a.getInt("max_size"));
        assertFalse(a.has("position"));

        // after a reverse read of bytes 100..160 the forward read goes on from 160 and appends
        LogsReverseController reverse = new LogsReverseController(card);
        reverse.setArgs(log);
        reverse.onRecv(reply("log", "get_reverse", ",\"checksum\":\"c1\",\"date\":1,\"position\":100,\"size\":60,\"records\":[\"b\",\"c\"]"));
        // The forward position is the reverse read's position plus its size, 100 + 60 = 160, and
        // the reverse reply's checksum c1 goes with it.
        a = args(direct, "log", "get_direct");
        assertEquals(160, a.getLong("position"));
        assertEquals("c1", a.getString("checksum"));
        // The forward reply adds 40 bytes at 160, so end becomes 200 while position stays 100. Its
        // empty record is dropped, leaving 2 new records. All four records join the HTML, each
        // followed by two breaks.
        direct.onRecv(reply("log", "get_direct", ",\"checksum\":\"c2\",\"date\":2,\"position\":160,\"size\":40,\"records\":[\"d\",\"\",\"e\"]"));
        assertEquals(2, direct.getData().records.size());
        assertEquals("<log>b<br/><br/>c<br/><br/>d<br/><br/>e<br/><br/></log>", log.getHtmlRepresenation());
        assertEquals(200, log.end);
        assertEquals(100, log.position);
        assertEquals("c2", log.checksum);
        // The next forward read starts from the new end, 200.
        assertEquals(200, args(direct, "log", "get_direct").getLong("position"));
        // An operation error on a forward read keeps code 1013 in the controller's error and
        // leaves end at 200.
        direct.onRecv(opError("log", "get_direct", 1013));
        assertEquals(1013, direct.getError().code);
        assertEquals(200, log.end);
    }

    @Test
    public void feedsAndModuleInstall() throws Exception
    {
        JSONFeedController feedController = new JSONFeedController();
        // The feed URL ends in a timestamp query.
        assertTrue(feedController.getURL().toString().startsWith("http://feed.vendor.example/extensions/feed.json?timestamp="));
        // Of the two entries, parsing keeps the plesk-mobile-1.2-30 one with its version and
        // release. An empty system array gives a null fileName, and a system object in place of
        // the array is INTERNAL_SERVER_ERROR.
        FeedJSON feed = feedController.parseForTest("{\"system\":[{\"file_name\":\"other-1.0.zip\",\"version\":\"1.0\",\"release\":\"1\"},"
                + "{\"file_name\":\"plesk-mobile-1.2-30.zip\",\"version\":\"1.2\",\"release\":\"30\"}]}");
        assertEquals("plesk-mobile-1.2-30.zip", feed.fileName);
        assertEquals("1.2", feed.version);
        assertEquals("30", feed.release);
        assertNull(feedController.parseForTest("{\"system\":[]}").fileName);
        assertEquals(MyError.INTERNAL_SERVER_ERROR, errorType(feedController, "{\"system\":{}}"));
        // with no address there is nothing to send
        assertFalse(new JSONFeedController()
        {
            @Override
            protected URL getURL()
            {
                return null;
            }
        }.request());

        // the app fetches both feeds from the stand-in at start; the install URL comes from them
        TestSupport.standIn();
        App app = App.getInstance();
        // The app fetches both feeds asynchronously, so the test waits until getFeedJSON and
        // getFeedXML are both set.
        TestSupport.waitFor("the feeds", () -> app.getFeedJSON() != null && app.getFeedXML() != null);
        InstallModuleController install = new InstallModuleController(card);
        install.setArgs(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        // The install request is XML: its module URL is the extensions folder plus the JSON feed's
        // fileName. With setUseExtore(false), it names plesk-mobile-win-1.2-30.zip instead.
        assertTrue(install.getRequestForTest().contains("<server><install-module><url>http://feed.vendor.example/extensions/"
                + app.getFeedJSON().fileName + "</url></install-module></server>"));
        install.setUseExtore(false);
        assertTrue(install.getRequestForTest().contains("<url>http://feed.vendor.example/extensions/plesk-mobile-win-1.2-30.zip</url>"));
        assertEquals(TestSupport.ADMIN, install.getLogin());

        // An ok result parses to null. A system errcode 1001 maps to AUTH_ERROR, and an error
        // inside install-module's result maps to REQUEST_ERROR, as in the JSON controllers.
        assertNull(install.parseForTest("<packet><server><install-module><result><status>ok</status></result></install-module></server></packet>"));
        assertEquals(MyError.AUTH_ERROR, errorType(install,
                "<packet><system><status>error</status><errcode>1001</errcode><errtext>denied</errtext></system></packet>"));
        assertEquals(MyError.REQUEST_ERROR, errorType(install, "<packet><server><install-module><result><status>error</status>"
                + "<errcode>1023</errcode><errtext>failed</errtext></result></install-module></server></packet>"));
    }
}
