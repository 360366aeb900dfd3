// Stand-in for the hosting panel, used for running and testing the app here (not part of the app).
// The JSON API of the app's server module (POST <module path>?id=info | id=mob_<version>):
// request {"sub":{"op":[{args}]}, ...}, reply {"sub":{"op":{"status":"success", ...}}, ...},
// every reply computed from the in-memory model. Auth: Basic login:password or X-Secret-Key.
package standin;

import static standin.Model.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class ModuleApi {
    /** An operation error: the op object gets status error, errcode, errtext and maybe ip. */
    static final class OpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String ip;

        OpError(int code, String text, String ip) {
            super(text);
            this.code = code;
            this.ip = ip;
        }
    }

    private final Model m;
    private String login, ip;

    ModuleApi(Model model) {
        m = model;
    }

    /** Returns the JSON reply, or null when the module is not installed (the caller sends 404). */
    String handle(String id, String body, String authorization, String secretKey, String clientIp) {
        JsonObject mod = m.module();
        if (!mod.get("installed").getAsBoolean()) return null;
        ip = clientIp;
        if ("info".equals(id))
            return obj("info", obj("version", str(mod, "version", "") + "." + str(mod, "release", ""), "connected", true,
                    "protocol", obj("min", mod.get("protocol_min"), "max", mod.get("protocol_max"),
                            "extensions", mod.get("extensions")))).toString();
        if (id == null || !id.matches("mob_\\d+(\\.\\d+)*")) return systemError(1014, "Unknown controller " + id);
        String version = id.substring(4);
        if (compare(version, str(mod, "protocol_min", "")) < 0 || compare(version, str(mod, "protocol_max", "")) > 0)
            return systemError(1014, "Protocol version " + version + " is not supported");
        login = authenticate(authorization, secretKey);
        if (login == null) return systemError(1001, "Authentication failed");
        if (!m.allowed(clientIp)) return systemError(1010, "Access to the panel is restricted for " + clientIp);
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return systemError(1014, "Request is not a JSON object");
        }
        if (m.license().get("expired").getAsBoolean() && !(request.size() == 1 && request.has("license")))
            return systemError(1030, "The license key has expired");
        JsonObject reply = new JsonObject();
        for (Map.Entry<String, JsonElement> sub : request.entrySet()) {
            JsonObject subReply = new JsonObject();
            for (Map.Entry<String, JsonElement> op : sub.getValue().getAsJsonObject().entrySet()) {
                JsonElement a = op.getValue();
                while (a.isJsonArray()) a = a.getAsJsonArray().size() > 0 ? a.getAsJsonArray().get(0) : new JsonObject();
                JsonObject result;
                try {
                    result = operation(sub.getKey() + "." + op.getKey(), a.getAsJsonObject());
                    result.addProperty("status", "success");
                } catch (OpError e) {
                    result = obj("status", "error", "errcode", e.code, "errtext", e.getMessage(), "ip", e.ip);
                } catch (RuntimeException e) { // missing or mistyped arguments
                    result = obj("status", "error", "errcode", 1019, "errtext", "Invalid arguments: " + e);
                }
                subReply.add(op.getKey(), result);
            }
            reply.add(sub.getKey(), subReply);
        }
        return reply.toString();
    }

    private String authenticate(String authorization, String secretKey) {
        if (secretKey != null) {
            for (JsonObject k : objects(m.arr("secret_keys")))
                if (str(k, "key", "").equals(secretKey)) return str(k, "login", null);
            return null;
        }
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        JsonObject u = colon < 0 ? null : m.authenticate(pair.substring(0, colon), pair.substring(colon + 1));
        return u != null && isAdmin(u) ? str(u, "login", null) : null;
    }

    private static String systemError(int code, String text) {
        return obj("system", obj("status", "error", "errcode", code, "errtext", text)).toString();
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private JsonObject operation(String name, JsonObject args) throws OpError {
        JsonObject s = m.server(), lic = m.license();
        switch (name) {
            case "server.get_info":
                JsonObject r = obj("inside_vz", s.get("inside_vz"));
                for (String k : new String[]{"plesk_name", "plesk_version", "plesk_build", "plesk_os", "plesk_os_version", "os_release", "cpu", "veid", "mode"})
                    r.addProperty(k, str(s, k, ""));
                return r;
            case "server.get_stat":
                return stat();
            case "server.list_ip":
                return obj("ip", s.get("ips").deepCopy());
            case "server.reboot":
                // Nothing is restarted. Only boot_time and the reboot count change, so the
                // reported uptime starts again from zero, where the panel it imitates reboots the
                // host.
                s.addProperty("boot_time", now());
                s.addProperty("reboots", num(s, "reboots") + 1);
                m.appendLog(login, ip, "server reboot requested");
                return obj();
            case "server.passwd":
                String password = args.get("password").getAsString();
                if (password.isEmpty()) throw new OpError(1019, "Password is empty", null);
                m.user(login).addProperty("password", password);
                m.appendLog(login, ip, "password of " + login + " changed");
                return obj();
            case "server.create_session":
                String who = str(args, "login", login), old = str(args, "id", null);
                if (m.user(who) == null) throw new OpError(1013, "User " + who + " is not found", null);
                JsonObject sess = old == null ? null : m.session(old);
                return obj("id", sess != null && who.equals(str(sess, "login", "")) ? old : m.createSession(who));
            case "stats.traffic":
                r = obj();
                for (String p : PROTOCOLS) {
                    long in = 0, out = 0;
                    for (JsonObject site : m.allSites()) {
                        in += num(site.getAsJsonObject("traffic"), p + "_in");
                        out += num(site.getAsJsonObject("traffic"), p + "_out");
                    }
                    r.add(p, obj("in", in, "out", out));
                }
                return r;
            case "service.list":
                return obj("services", m.arr("services").deepCopy());
            case "service.control":
                return serviceControl(args.get("id").getAsString(), args.get("operation").getAsString());
            case "event.get":
                return events(args);
            case "event.set_prefs":
            case "event.set_push":
                JsonObject devices = m.root.getAsJsonObject("devices"), dev = devices.getAsJsonObject(str(args, "uid", ""));
                if (dev == null) devices.add(args.get("uid").getAsString(), dev = obj());
                if (name.endsWith("prefs")) {
                    dev.add("prefs", args.getAsJsonArray("events").deepCopy());
                    dev.addProperty("history_size", args.has("history_size") ? args.get("history_size").getAsInt() : 20);
                } else if (str(args, "token", "").isEmpty()) {
                    dev.remove("push_token");
                } else {
                    dev.add("push_token", args.get("token"));
                }
                if (args.has("server_tag")) dev.add("server_tag", args.get("server_tag"));
                return obj();
            case "secret_key.create":
                String key = randomHex(16);
                m.arr("secret_keys").add(obj("key", key, "description", str(args, "description", ""), "login", login, "created", now()));
                return obj("key", key);
            case "secret_key.delete":
                for (JsonObject o : objects(m.arr("secret_keys")))
                    if (str(o, "key", "").equals(args.get("key").getAsString())) {
                        m.arr("secret_keys").remove(o);
                        return obj("key", o.get("key"));
                    }
                throw new OpError(1013, "Secret key is not found", null);
            case "license.get_id":
                return obj("id", lic.get("id"));
            case "license.retrieve":
                // Retrieving asks the licensing server for a key; that server's stand-in always refuses.
                lic.addProperty("retrieve_requests", num(lic, "retrieve_requests") + 1);
                m.appendLog(login, ip, "license key retrieval refused by the licensing server");
                throw new OpError(1, "The licensing server refused the request", null);
            case "license.rollback":
                // Puts back the previous key; the licence's state (expired or not) stays as it is.
                String prev = str(lic, "previous_id", "");
                if (prev.isEmpty()) throw new OpError(1013, "There is no previous license key", null);
                lic.add("previous_id", lic.get("id"));
                lic.addProperty("id", prev);
                m.appendLog(login, ip, "license key rolled back to " + prev);
                return obj("id", prev);
            case "log.list":
                JsonArray logs = new JsonArray();
                for (JsonObject l : objects(m.arr("logs")))
                    logs.add(obj("name", l.get("name"), "rotation", l.get("rotation"), "date", l.get("date"), "parts", l.get("parts")));
                return obj("logs", logs);
            case "log.get_reverse":
            case "log.get_direct":
                return logChunk(args, name.endsWith("reverse"));
            case "cp_access.list":
                JsonObject rules = obj("blacklist", new JsonArray(), "whitelist", new JsonArray());
                for (JsonObject rule : objects(m.access().getAsJsonArray("rules")))
                    rules.getAsJsonArray(str(rule, "type", "blacklist")).add(obj("id", rule.get("id"), "netaddr", str(rule, "netaddr", ""),
                            "netmask", str(rule, "netmask", "255.255.255.255"), "description", str(rule, "description", "")));
                return obj("mode", str(m.access(), "mode", "blacklist"), "rules", rules);
            case "cp_access.create":
            case "cp_access.update":
            case "cp_access.delete":
            case "cp_access.set_mode":
                return accessChange(name.substring(10), args);
            default:
                throw new OpError(1017, "Unknown operation " + name, null);
        }
    }

    private JsonObject stat() {
        JsonObject st = m.root.getAsJsonObject("stat"), mem = st.getAsJsonObject("mem").deepCopy(), swap = st.getAsJsonObject("swap").deepCopy();
        JsonArray disks = st.getAsJsonArray("diskspace").deepCopy();
        for (JsonObject o : objects(disks)) o.addProperty("free", num(o, "total") - num(o, "used"));
        for (JsonObject o : List.of(mem, swap)) o.addProperty("free", num(o, "total") - num(o, "used"));
        int clients = 0;
        for (JsonObject u : objects(m.arr("users"))) if (!isAdmin(u)) clients++;
        return obj("mem", mem, "swap", swap, "diskspace", disks, "load_avg", st.get("load_avg").deepCopy(),
                "uptime", m.uptime(), "clients", clients, "domains", m.allSites().size());
    }

    private JsonObject serviceControl(String id, String operation) throws OpError {
        for (JsonObject svc : objects(m.arr("services"))) {
            if (!str(svc, "id", "").equals(id)) continue;
            if (str(svc, "state", "").equals("none")) throw new OpError(1023, "Service " + id + " is not installed", null);
            if (!operation.matches("start|stop|restart")) throw new OpError(1019, "Unknown service operation " + operation, null);
            boolean stop = operation.equals("stop");
            // Only the recorded state changes and no service process is started or stopped, unlike
            // the panel it imitates. Restart records running, the same as start does.
            svc.addProperty("state", stop ? "stopped" : "running");
            svc.remove("error");
            m.addEvent("service", stop ? "stopped" : "started", str(svc, "title", id), login, ip);
            m.appendLog(login, ip, "service " + id + " " + operation);
            return obj();
        }
        throw new OpError(1013, "Service " + id + " is not found", null);
    }

    /** Events newer than last_id whose class and type the device's preferences enable, oldest first. */
    private JsonObject events(JsonObject args) throws OpError {
        JsonObject dev = m.root.getAsJsonObject("devices").getAsJsonObject(args.get("uid").getAsString());
        if (dev == null || !dev.has("prefs")) throw new OpError(103, "Event preferences are not set", null);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : objects(m.arr("events")))
            for (JsonObject p : objects(dev.getAsJsonArray("prefs")))
                if (num(e, "id") > num(args, "last_id") && str(p, "class", "").equals(str(e, "class", ""))
                        && str(p, "type", "").equals(str(e, "type", ""))) {
                    list.add(e);
                    break;
                }
        long max = dev.has("history_size") ? num(dev, "history_size") : 20;
        JsonArray out = new JsonArray();
        for (JsonObject e : list.subList((int) Math.max(0, list.size() - max), list.size())) out.add(e.deepCopy());
        return obj("events", out);
    }

    /**
     * One chunk of a log, whole lines only, at most max_size bytes (at least one line). Reverse: the
     * chunk ending at position (the end of the log when absent). Direct: the chunk starting at position.
     */
    private JsonObject logChunk(JsonObject args, boolean reverse) throws OpError {
        JsonObject log = m.log(args.get("name").getAsString());
        if (log == null) throw new OpError(1013, "Log " + args.get("name").getAsString() + " is not found", null);
        List<String> lines = new ArrayList<>();
        for (JsonElement e : log.getAsJsonArray("lines")) lines.add(e.getAsString());
        long[] start = new long[lines.size() + 1];
        for (int i = 0; i < lines.size(); i++) start[i + 1] = start[i] + lines.get(i).getBytes(StandardCharsets.UTF_8).length + 1;
        long max = args.has("max_size") ? num(args, "max_size") : 3000, total = start[lines.size()];
        long pos = args.has("position") ? Math.min(Math.max(0, num(args, "position")), total) : (reverse ? total : 0);
        int from = 0, to = 0;
        if (reverse) {
            while (to < lines.size() && start[to + 1] <= pos) to++;
            from = to;
            while (from > 0 && (from == to || start[to] - start[from - 1] <= max)) from--;
        } else {
            while (from < lines.size() && start[from] < pos) from++;
            to = from;
            while (to < lines.size() && (to == from || start[to + 1] - start[from] <= max)) to++;
        }
        JsonArray records = new JsonArray();
        for (String l : lines.subList(from, to)) records.add(l);
        return obj("checksum", checksum(log), "date", num(log, "date"), "position", start[from],
                "size", start[to] - start[from], "records", records);
    }

    /** Applies a rule or mode change, unless it would lock out the client asking (errcode 101). */
    private JsonObject accessChange(String op, JsonObject args) throws OpError {
        JsonObject acc = m.access(), rule = null;
        String mode = str(acc, "mode", "blacklist");
        JsonArray rules = acc.getAsJsonArray("rules").deepCopy();
        if (op.equals("create")) {
            long id = Math.max(1, num(acc, "next_id"));
            for (JsonObject o : objects(rules)) id = Math.max(id, num(o, "id") + 1);
            rules.add(rule = obj("id", id));
        } else if (!op.equals("set_mode")) {
            for (JsonObject o : objects(rules)) if (num(o, "id") == num(args, "id")) rule = o;
            if (rule == null) throw new OpError(1013, "Rule " + args.get("id") + " is not found", null);
        }
        if (op.equals("create") || op.equals("update")) {
            String type = str(args, "type", "blacklist");
            if (!type.matches("blacklist|whitelist")) throw new OpError(1019, "Unknown rule type " + type, null);
            String netaddr = args.get("netaddr").getAsString();
            if (!netaddr.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)|[0-9a-fA-F:]*:[0-9a-fA-F:]*"))
                throw new OpError(1019, "Invalid IP address '" + netaddr + "'", null);
            rule.addProperty("type", type);
            rule.addProperty("netaddr", netaddr);
            rule.addProperty("netmask", str(args, "netmask", "255.255.255.255"));
            rule.addProperty("description", str(args, "description", ""));
        } else if (op.equals("delete")) {
            rules.remove(rule);
        } else {
            mode = args.get("mode").getAsString();
            if (!mode.matches("blacklist|whitelist")) throw new OpError(1019, "Unknown mode " + mode, null);
        }
        if (!allowed(ip, mode, objects(rules))) throw new OpError(101, "The change would block access from " + ip, ip);
        acc.addProperty("mode", mode);
        acc.add("rules", rules);
        if (op.equals("create")) acc.addProperty("next_id", num(rule, "id") + 1);
        m.appendLog(login, ip, "panel access " + op + " " + args);
        return rule == null ? obj() : obj("id", rule.get("id"));
    }
}
