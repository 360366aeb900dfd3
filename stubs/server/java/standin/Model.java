// Stand-in for the hosting panel, used for running and testing the app here (not part of the app).
// The in-memory model: the data file's JSON tree plus the helpers the XML and JSON APIs share.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

final class Model {
    final JsonObject root;
    final File ftpRoot;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The data file is only read here: no method writes the tree back, so every change lasts only
     * until the model is built again (PanelServer does so on POST /standin/reset) or the process
     * ends, whereas the panel it imitates keeps its changes.
     */
    Model(File dataFile, File ftpRoot) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        root = JsonParser.parseString(text).getAsJsonObject();
        this.ftpRoot = ftpRoot;
        for (String key : new String[]{"secret_keys", "sessions", "usage_posts", "events"})
            if (!root.has(key)) root.add(key, new JsonArray());
        if (!root.has("devices")) root.add("devices", new JsonObject());
        server().addProperty("boot_time", now() - num(server(), "uptime"));
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    JsonObject server() { return root.getAsJsonObject("server"); }
    JsonObject module() { return root.getAsJsonObject("module"); }
    JsonObject license() { return root.getAsJsonObject("license"); }
    JsonObject access() { return root.getAsJsonObject("access"); }
    JsonArray arr(String key) { return root.getAsJsonArray(key); }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    /** A JSON object from key/value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    long uptime() { return now() - server().get("boot_time").getAsLong(); }

    boolean isWindows() { return str(server(), "plesk_os", "").contains("Windows"); }

    // ---- users, webspaces, sites

    JsonObject user(String login) {
        for (JsonObject u : objects(arr("users")))
            if (u.get("login").getAsString().equals(login)) return u;
        return null;
    }

    /** The user whose login and password match, or null. */
    JsonObject authenticate(String login, String password) {
        JsonObject u = login == null ? null : user(login);
        return u != null && u.get("password").getAsString().equals(password) ? u : null;
    }

    static boolean isAdmin(JsonObject user) { return "admin".equals(str(user, "type", "")); }

    List<JsonObject> allSites() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject w : objects(arr("webspaces"))) l.addAll(objects(w.getAsJsonArray("sites")));
        return l;
    }

    List<JsonObject> webspaces(JsonObject user) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject w : objects(arr("webspaces")))
            if (isAdmin(user) || user.get("login").getAsString().equals(str(w, "owner", "")))
                l.add(w);
        return l;
    }

    /** Every site the user may see; a webspace's main site has the webspace's id. */
    List<JsonObject> sites(JsonObject user) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject w : webspaces(user)) l.addAll(objects(w.getAsJsonArray("sites")));
        return l;
    }

    JsonObject webspaceOfSite(JsonObject site) {
        for (JsonObject w : objects(arr("webspaces")))
            if (objects(w.getAsJsonArray("sites")).contains(site)) return w;
        return null;
    }

    static JsonObject byId(List<JsonObject> list, long id) {
        for (JsonObject o : list) if (o.get("id").getAsLong() == id) return o;
        return null;
    }

    static final String[] PROTOCOLS = {"http", "ftp", "smtp", "pop3_imap"};

    long siteTraffic(JsonObject site, String dir) {
        long sum = 0;
        for (String p : PROTOCOLS) sum += num(site.getAsJsonObject("traffic"), p + "_" + dir);
        return sum;
    }

    /** Disk usage of a site: the data file's figures, with httpdocs measured on the FTP tree. */
    JsonObject diskUsage(JsonObject site) {
        JsonObject du = site.getAsJsonObject("disk_usage").deepCopy();
        du.addProperty("httpdocs", dirSize(new File(ftpRoot, site.get("name").getAsString())));
        return du;
    }

    long diskTotal(JsonObject site) {
        long sum = 0;
        for (var e : diskUsage(site).entrySet()) sum += e.getValue().getAsLong();
        return sum;
    }

    static long dirSize(File f) {
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) sum += dirSize(c);
        return sum;
    }

    // ---- events and logs

    void addEvent(String cls, String type, String objId, String user, String host) {
        long id = 0;
        for (JsonObject e : objects(arr("events"))) id = Math.max(id, num(e, "id"));
        arr("events").add(obj("id", id + 1, "class", cls, "type", type, "obj_id", objId, "user", user, "host", host, "time", now()));
    }

    JsonObject log(String name) {
        for (JsonObject l : objects(arr("logs"))) if (l.get("name").getAsString().equals(name)) return l;
        return null;
    }

    /** Appends a line to the panel log, as the panel records what it was asked to do. */
    void appendLog(String login, String ip, String what) {
        JsonObject l = log("panel");
        if (l == null) return;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        l.getAsJsonArray("lines").add("[" + stamp + "] " + login + "@" + ip + ": " + what);
        l.addProperty("date", now());
    }

    static String logText(JsonObject log) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : log.getAsJsonArray("lines")) sb.append(e.getAsString()).append('\n');
        return sb.toString();
    }

    /** Identifies one log file: the CRC of its name and first line, stable while lines are appended. */
    static String checksum(JsonObject log) {
        CRC32 crc = new CRC32();
        String text = logText(log);
        int nl = text.indexOf('\n');
        crc.update((log.get("name").getAsString() + ":" + (nl < 0 ? text : text.substring(0, nl))).getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    // ---- panel access restriction

    boolean allowed(String ip) {
        return allowed(ip, str(access(), "mode", "blacklist"), objects(access().getAsJsonArray("rules")));
    }

    /** Blacklist mode lets in all but blacklisted addresses; whitelist mode only whitelisted ones. */
    static boolean allowed(String ip, String mode, List<JsonObject> rules) {
        boolean deny = "blacklist".equals(mode);
        for (JsonObject r : rules)
            if (str(r, "type", "").equals(deny ? "blacklist" : "whitelist") && matches(ip, r))
                return !deny;
        return deny;
    }

    static boolean matches(String ip, JsonObject rule) {
        String net = str(rule, "netaddr", "");
        long[] a = ipv4(ip), n = ipv4(net), m = ipv4(str(rule, "netmask", "255.255.255.255"));
        if (a == null || n == null || m == null) return ip.equalsIgnoreCase(net);
        return (a[0] & m[0]) == (n[0] & m[0]);
    }

    private static long[] ipv4(String s) {
        String[] p = s.split("\\.");
        if (p.length != 4) return null;
        long v = 0;
        try {
            for (String x : p) v = (v << 8) | (Integer.parseInt(x) & 0xff);
        } catch (NumberFormatException e) {
            return null;
        }
        return new long[]{v};
    }

    // ---- sessions (web panel login)

    String createSession(String login) {
        JsonObject s = new JsonObject();
        String id = randomHex(16);
        s.addProperty("id", id);
        s.addProperty("login", login);
        s.addProperty("created", now());
        arr("sessions").add(s);
        return id;
    }

    JsonObject session(String id) {
        for (JsonObject s : objects(arr("sessions"))) if (s.get("id").getAsString().equals(id)) return s;
        return null;
    }
}
