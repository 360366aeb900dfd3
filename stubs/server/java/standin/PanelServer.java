// Stand-in for the hosting panel, used for running and testing the app here (not part of the app).
// Serves, from an in-memory model loaded from a data file:
//   HTTPS 8443: the XML API, the app's server-module JSON API, minimal web panel pages, and the
//               test control endpoints POST /standin/reset and GET /standin/state;
//   HTTP 80:    the vendor's extension feeds (XML and JSON);
//   HTTPS 443:  the vendor's usage-statistics POST (recorded in the model);
//   FTP 21:     one directory per site, users = the webspaces' FTP logins (passive ports 2121-2130).
// Usage: java -cp <test classpath> standin.PanelServer <data file> <ftp root dir>
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.RMD;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PanelServer {
    static final String HOST = "127.0.0.1";
    static final int PANEL_PORT = 8443, FEED_PORT = 80, STATS_PORT = 443, FTP_PORT = 21;
    static final String MODULE_PATH = "/modules/plesk-mobile/public/index.php";
    static final String MARKER = ".standin-ftp";

    private final File dataFile;
    private final File ftpRoot;
    private Model model;
    private UserManager ftpUsers;

    PanelServer(File dataFile, File ftpRoot) throws IOException {
        this.dataFile = dataFile;
        this.ftpRoot = ftpRoot;
        model = new Model(dataFile, ftpRoot);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: standin.PanelServer <data file> <ftp root dir>");
            System.exit(2);
        }
        PanelServer s = new PanelServer(new File(args[0]), new File(args[1]));
        s.prepareFtpRoot(false);
        s.start();
        System.out.println("STANDIN READY");
        System.out.flush();
    }

    void start() throws Exception {
        SSLContext ssl = selfSignedContext();
        HttpsServer panel = HttpsServer.create(new InetSocketAddress(HOST, PANEL_PORT), 50);
        panel.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpsServer stats = HttpsServer.create(new InetSocketAddress(HOST, STATS_PORT), 50);
        stats.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer feed = HttpServer.create(new InetSocketAddress(HOST, FEED_PORT), 50);
        for (HttpServer h : new HttpServer[]{panel, stats, feed}) {
            h.createContext("/", this::handle);
            h.setExecutor(Executors.newCachedThreadPool());
            h.start();
        }
        startFtp();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            boolean post = ex.getRequestMethod().equals("POST");
            ex.getResponseHeaders().set("Server", model.isWindows() ? "Microsoft-IIS/10.0" : "Apache");
            synchronized (this) {
                if (post && path.equals("/enterprise/control/agent.php"))
                    send(ex, 200, "text/xml", new XmlApi(model).handle(body, ex.getRequestHeaders().getFirst("HTTP_AUTH_LOGIN"),
                            ex.getRequestHeaders().getFirst("HTTP_AUTH_PASSWD"), ip));
                else if (post && path.equals(MODULE_PATH)) {
                    String reply = new ModuleApi(model).handle(query.get("id"), body, ex.getRequestHeaders().getFirst("Authorization"),
                            ex.getRequestHeaders().getFirst("X-Secret-Key"), ip);
                    if (reply == null) send(ex, 404, "text/html", "<html><body>Not Found</body></html>");
                    else send(ex, 200, "text/json", reply);
                } else if (path.equals("/extensions/feed.xml"))
                    send(ex, 200, "text/xml", feedXml());
                else if (path.equals("/extensions/feed.json"))
                    send(ex, 200, "application/json", feedJson());
                else if (post && path.equals("/api/postUsage"))
                    send(ex, 200, "text/json", usagePost(body, ip));
                else if (post && path.equals("/standin/reset")) {
                    model = new Model(dataFile, ftpRoot);
                    prepareFtpRoot(true);
                    registerFtpUsers();
                    send(ex, 200, "text/plain", "reset\n");
                } else if (post && path.equals("/standin/set")) {
                    // test control: sets one value of the model, named by a dotted path (module.installed, users.0.password)
                    String[] keys = query.get("path").split("\\.");
                    JsonElement o = model.root;
                    for (int i = 0; i < keys.length - 1; i++)
                        o = o.isJsonArray() ? o.getAsJsonArray().get(Integer.parseInt(keys[i])) : o.getAsJsonObject().get(keys[i]);
                    o.getAsJsonObject().add(keys[keys.length - 1], JsonParser.parseString(body));
                    send(ex, 200, "text/plain", "set\n");
                } else if (path.equals("/standin/state"))
                    send(ex, 200, "application/json", new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(model.root));
                else if (path.equals("/login_up.php3"))
                    loginPage(ex, post ? query(body) : query);
                else if (ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD"))
                    panelPage(ex, path);
                else
                    send(ex, 405, "text/plain", "method not allowed\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stand-in error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = ascii(body).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Bodies are sent as ASCII: other characters become JSON escapes (they only occur in strings here). */
    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
            if (c > 126) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0)
                    q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    // ---- vendor feeds and usage statistics

    private String feedXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed>");
        for (JsonObject f : Model.objects(model.arr("feed")))
            sb.append(XmlApi.tag("extension", XmlApi.fields(f, "file_name", "version", "release")));
        return sb.append("</feed>").toString();
    }

    /** The extension catalogue: the Windows autoinstaller packages are only in the XML feed. */
    private String feedJson() {
        JsonArray a = new JsonArray();
        for (JsonObject f : Model.objects(model.arr("feed"))) if (!Model.str(f, "file_name", "").contains("-win-")) a.add(f);
        return a.toString();
    }

    /** Records a usage post; the reply lists each posted server with no trial days granted. */
    private String usagePost(String body, String ip) {
        JsonArray servers = new JsonArray();
        try {
            JsonObject post = JsonParser.parseString(body).getAsJsonObject();
            for (JsonObject s : Model.objects(post.getAsJsonArray("servers")))
                servers.add(Model.obj("days_remained", 0, "ip", s.has("ip") ? s.get("ip") : new JsonArray()));
            model.arr("usage_posts").add(Model.obj("time", Model.now(), "from", ip, "body", post));
        } catch (RuntimeException e) {
            return "{\"status\":\"error\",\"errcode\":\"400\",\"errtext\":\"malformed usage report\"}";
        }
        return Model.obj("status", "ok", "servers", servers).toString();
    }

    // ---- web panel pages

    private void loginPage(HttpExchange ex, Map<String, String> q) throws IOException {
        String login = q.getOrDefault("login_name", "");
        String target = q.getOrDefault("requested_url", "/");
        JsonObject user = model.authenticate(login, q.getOrDefault("passwd", ""));
        if (user == null) {
            send(ex, 200, "text/html", loginForm("Wrong login or password.", target));
            return;
        }
        String id = model.createSession(login);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/; secure; httponly");
        String t = XmlApi.esc(target);
        send(ex, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + t + "\"></head><body>Logged in as "
                + XmlApi.esc(login) + ". <a href=\"" + t + "\">Continue</a></body></html>");
    }

    /** Any page: shown to a valid session (any cookie carrying a known session id), else the login form. */
    private void panelPage(HttpExchange ex, String path) throws IOException {
        JsonObject session = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";"))
                if (session == null && c.indexOf('=') > 0) session = model.session(c.substring(c.indexOf('=') + 1).trim());
        if (session == null) send(ex, 200, "text/html", loginForm("Please log in.", path));
        else send(ex, 200, "text/html", "<html><body><h1>Hosting panel</h1><p>Logged in as "
                + XmlApi.esc(session.get("login").getAsString()) + "</p><p>Page: " + XmlApi.esc(path) + "</p></body></html>");
    }

    private static String loginForm(String message, String target) {
        return "<html><body><p>" + XmlApi.esc(message) + "</p><form method=\"get\" action=\"/login_up.php3\">"
                + "<input name=\"login_name\"><input type=\"password\" name=\"passwd\">"
                + "<input type=\"hidden\" name=\"requested_url\" value=\"" + XmlApi.esc(target) + "\">"
                + "<input type=\"submit\" value=\"Log in\"></form></body></html>";
    }

    // ---- TLS: a self-signed certificate made at start with the JDK's keytool

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File ks = new File(dir, "standin.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
        ks.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- FTP

    /**
     * Creates one directory per site with a couple of sample text files, where absent. With wipe,
     * first empties the root, which it only does for a root that carries this stand-in's marker file.
     */
    void prepareFtpRoot(boolean wipe) throws IOException {
        File marker = new File(ftpRoot, MARKER);
        if (wipe && marker.isFile()) {
            File[] children = ftpRoot.listFiles();
            if (children != null) for (File c : children) if (!c.getName().equals(MARKER)) delete(c);
        }
        ftpRoot.mkdirs();
        String[] existing = ftpRoot.list();
        if (!marker.exists() && (existing == null || existing.length == 0)) Files.write(marker.toPath(), new byte[0]);
        for (JsonObject s : model.allSites()) {
            String name = s.get("name").getAsString();
            File dir = new File(ftpRoot, name);
            if (dir.isDirectory()) continue;
            new File(dir, "images").mkdirs();
            Files.writeString(new File(dir, "index.html").toPath(),
                    "<html><head><title>" + name + "</title></head><body><h1>Welcome to " + name + "</h1></body></html>\n");
            Files.writeString(new File(dir, "readme.txt").toPath(),
                    "Site " + name + "\nFiles uploaded here are served at http://" + name + "/\n");
        }
    }

    private static void delete(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private void startFtp() throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(HOST);
        lf.setPort(FTP_PORT);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassivePorts("2121-2130");
        dc.setPassiveAddress(HOST);
        dc.setPassiveExternalAddress(HOST);
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        sf.addListener("default", lf.createListener());
        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        ftpUsers = umf.createUserManager();
        sf.setUserManager(ftpUsers);
        registerFtpUsers();
        NativeFileSystemFactory fs = new NativeFileSystemFactory();
        // Listings name the logged-in user as each file's owner: the app reads the owner's
        // permission bits only when the owner is its FTP login.
        sf.setFileSystem(user -> ownedBy(fs.createFileSystemView(user), user.getName()));
        // A hosting server's FTP (ProFTPD) removes the session's current directory like any other empty one,
        // where Apache FtpServer answers 450 "busy": the session steps up to the parent first.
        CommandFactoryFactory cf = new CommandFactoryFactory();
        Command rmd = new RMD();
        cf.addCommand("RMD", (session, context, request) -> {
            FileSystemView view = session.getFileSystemView();
            if (request.hasArgument() && view.getWorkingDirectory().equals(view.getFile(request.getArgument())))
                view.changeWorkingDirectory("..");
            rmd.execute(session, context, request);
        });
        sf.setCommandFactory(cf.createCommandFactory());
        FtpServer ftp = sf.createServer();
        ftp.start();
    }

    private void registerFtpUsers() throws Exception {
        for (String name : ftpUsers.getAllUserNames()) ftpUsers.delete(name);
        for (JsonObject w : Model.objects(model.arr("webspaces"))) {
            BaseUser u = new BaseUser();
            u.setName(w.get("ftp_login").getAsString());
            u.setPassword(w.get("ftp_password").getAsString());
            // Every FTP login gets the whole FTP root as its home, so it can reach every site's
            // directory. A hosting server confines each FTP login to its own webspace.
            u.setHomeDirectory(ftpRoot.getAbsolutePath());
            u.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
            ftpUsers.save(u);
        }
    }

    /** Wraps a file system view (and every file it hands out) so that files report the given owner. */
    @SuppressWarnings("unchecked")
    private static <T> T ownedBy(T target, String owner) {
        Class<?> type = target instanceof FtpFile ? FtpFile.class : FileSystemView.class;
        return (T) Proxy.newProxyInstance(PanelServer.class.getClassLoader(), new Class<?>[]{type}, new Owned(target, owner));
    }

    private static final class Owned implements InvocationHandler {
        final Object target;
        final String owner;

        Owned(Object target, String owner) {
            this.target = target;
            this.owner = owner;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("getOwnerName")) return owner;
            // the native file system expects its own files as arguments (e.g. move)
            if (args != null)
                for (int i = 0; i < args.length; i++)
                    if (args[i] != null && Proxy.isProxyClass(args[i].getClass()) && Proxy.getInvocationHandler(args[i]) instanceof Owned)
                        args[i] = ((Owned) Proxy.getInvocationHandler(args[i])).target;
            Object r;
            try {
                r = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (r instanceof FtpFile) return ownedBy(r, owner);
            if (r instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object o : (List<?>) r) l.add(o instanceof FtpFile ? ownedBy(o, owner) : o);
                return l;
            }
            return r;
        }
    }
}
