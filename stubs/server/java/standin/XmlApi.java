// Stand-in for the hosting panel, used for running and testing the app here (not part of the app).
// The XML API (POST /enterprise/control/agent.php): the packets the app's XML controllers send,
// answered from the in-memory model. Auth: HTTP_AUTH_LOGIN / HTTP_AUTH_PASSWD headers.
package standin;

import static standin.Model.*;

import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class XmlApi {
    /** A packet-level error: the whole reply becomes one system block. */
    static final class SystemError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        SystemError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static final String[] COUNTS = {"subdom", "wu", "box", "redir", "mg", "maillists", "resp", "db", "webapps"};
    private final Model m;
    private JsonObject user;
    private String ip;

    XmlApi(Model model) {
        m = model;
    }

    String handle(String body, String login, String password, String clientIp) {
        String version = "1.6.3.5";
        StringBuilder out = new StringBuilder();
        ip = clientIp;
        try {
            Element packet;
            try {
                DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                b.setErrorHandler(new DefaultHandler()); // errors are reported by exception only, not printed
                packet = b.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            } catch (Exception e) {
                throw new SystemError(1014, "Parser error: request is invalid");
            }
            if (!packet.getAttribute("version").isEmpty()) version = packet.getAttribute("version");
            user = m.authenticate(login, password);
            if (user == null) throw new SystemError(1001, "Authentication failed - wrong password.");
            if (!m.allowed(clientIp)) throw new SystemError(1010, "Access to the panel is restricted for " + clientIp);
            for (Element operator : children(packet)) {
                StringBuilder ops = new StringBuilder();
                for (Element op : children(operator))
                    ops.append(tag(op.getTagName(), operation(operator.getTagName() + "/" + op.getTagName(), op)));
                out.append(tag(operator.getTagName(), ops.toString()));
            }
        } catch (SystemError e) {
            out = new StringBuilder(tag("system", errorFields(e.code, e.getMessage())));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet version=\"" + esc(version) + "\">" + out + "</packet>";
    }

    private String operation(String name, Element op) throws SystemError {
        Element dataset = child(op, "dataset");
        switch (name) {
            case "server/get_protos":
                StringBuilder protos = new StringBuilder();
                for (var p : m.server().getAsJsonArray("protos")) protos.append(el("proto", p.getAsString()));
                return ok(tag("protos", protos.toString()));
            case "server/get":
                return serverGet(dataset != null ? dataset : op);
            case "server/create_session":
                String login = text(child(op, "login"));
                if (!login.equals(str(user, "login", "")) && !(isAdmin(user) && m.user(login) != null))
                    return error(1013, "User " + login + " is not found", "");
                return ok(el("id", m.createSession(login)));
            case "server/install-module":
            case "extension/install":
                return install(text(child(op, "url")));
            case "webspace/get":
                return webspaceGet(ids(child(op, "filter")), dataset);
            case "site/get":
                return siteGet(ids(child(op, "filter")), dataset);
            case "site/get_traffic":
                return siteTraffic(ids(child(op, "filter")), text(child(op, "since_date")));
            case "customer/set":
                return customerSet(text(child(child(op, "filter"), "login")), text(child(child(child(op, "values"), "gen_info"), "passwd")));
            default:
                // Operations outside the few handled above end the whole packet in this stub with
                // one system error 1014, whereas the real panel's XML API implements many more
                // operators and operations.
                throw new SystemError(1014, "Parser error: unknown operation " + name);
        }
    }

    private String serverGet(Element dataset) {
        if (!isAdmin(user)) return error(1006, "Permission denied", "");
        JsonObject s = m.server();
        String r = "";
        if (child(dataset, "gen_info") != null)
            r += tag("gen_info", el("server_name", str(s, "hostname", "")) + fields(s, "mode"));
        if (child(dataset, "stat") != null)
            r += tag("stat", tag("version", fields(s, "plesk_name", "plesk_version", "plesk_os", "plesk_os_version", "plesk_build", "os_release"))
                    + tag("other", fields(s, "cpu", "inside_vz", "veid") + el("uptime", "" + m.uptime())));
        return ok(r);
    }

    /** Installs the app's server module from a feed package: the module then answers at its URL. */
    private String install(String url) {
        if (!isAdmin(user)) return error(1006, "Permission denied", "");
        // No package is fetched here: the URL only picks a feed entry whose file name it equals or
        // ends with, and the module is marked installed in the model, whereas the real panel
        // downloads and installs the package found at the URL.
        for (JsonObject f : objects(m.arr("feed"))) {
            String file = str(f, "file_name", "");
            if (url.equals(file) || url.endsWith("/" + file)) {
                JsonObject mod = m.module();
                mod.addProperty("installed", true);
                mod.add("version", f.get("version"));
                mod.add("release", f.get("release"));
                m.appendLog(str(user, "login", ""), ip, "extension installed from " + file);
                return ok("");
            }
        }
        return error(1013, "Package " + url + " is not found", "");
    }

    private String webspaceGet(List<Long> ids, Element dataset) {
        StringBuilder out = new StringBuilder();
        List<JsonObject> visible = m.webspaces(user);
        for (Object o : ids == null ? visible : ids) {
            JsonObject w = o instanceof Long ? byId(visible, (Long) o) : (JsonObject) o;
            if (w == null) {
                out.append(error(1013, "Webspace does not exist", el("filter-id", "" + o)));
                continue;
            }
            List<JsonObject> sites = objects(w.getAsJsonArray("sites"));
            long size = 0, mainSize = 0, traffic = 0;
            for (JsonObject s : sites) {
                long siteSize = m.diskTotal(s);
                size += siteSize;
                if (str(s, "name", "").equals(str(w, "name", ""))) mainSize = siteSize;
                traffic += m.siteTraffic(s, "in") + m.siteTraffic(s, "out");
            }
            String d = "";
            if (child(dataset, "gen_info") != null) {
                JsonObject owner = m.user(str(w, "owner", ""));
                d += tag("gen_info", fields(w, "cr_date", "name") + el("ascii-name", str(w, "name", "")) + fields(w, "status")
                        + el("real_size", "" + mainSize) + el("owner-id", "" + num(owner, "id")) + fields(w, "dns_ip_address", "htype", "guid")
                        + el("vendor-guid", str(owner, "guid", "")) + el("external-id", ""));
            }
            if (child(dataset, "hosting") != null)
                d += tag("hosting", tag("vrt_hst", property("ftp_login", str(w, "ftp_login", ""))
                        + property("ftp_password", str(w, "ftp_password", "")) + property("ip_address", str(w, "dns_ip_address", ""))));
            if (child(dataset, "limits") != null) {
                long disk = num(w.getAsJsonObject("limits"), "disk_space");
                String l = el("overuse", disk >= 0 && size > disk ? "overused" : "normal");
                for (var e : w.getAsJsonObject("limits").entrySet())
                    l += tag("limit", el("name", e.getKey()) + el("value", e.getValue().getAsString()));
                d += tag("limits", l);
            }
            if (child(dataset, "stat") != null) {
                String st = el("traffic", "" + traffic);
                for (String k : (String.join(",", COUNTS) + ",mssql_db").split(",")) {
                    long sum = 0;
                    for (JsonObject s : sites) sum += num(s.getAsJsonObject("stat"), k);
                    st += el(k, "" + sum);
                }
                d += tag("stat", st + fields(w, "traffic_prevday") + el("domains", "" + sites.size()) + el("sites", "" + sites.size()));
            }
            out.append(ok(el("filter-id", str(w, "id", "")) + el("id", str(w, "id", "")) + tag("data", d)));
        }
        return out.toString();
    }

    /** Without a filter: the additional sites only (a webspace's main site has the webspace's id). */
    private String siteGet(List<Long> ids, Element dataset) {
        StringBuilder out = new StringBuilder();
        List<JsonObject> visible = m.sites(user), wanted = new ArrayList<>();
        if (ids == null)
            for (JsonObject s : visible) if (num(s, "id") != num(m.webspaceOfSite(s), "id")) wanted.add(s);
        for (Object o : ids == null ? wanted : ids) {
            JsonObject s = o instanceof Long ? byId(visible, (Long) o) : (JsonObject) o;
            if (s == null) {
                out.append(error(1013, "Site does not exist", el("filter-id", "" + o)));
                continue;
            }
            JsonObject w = m.webspaceOfSite(s);
            String d = "";
            if (child(dataset, "gen_info") != null)
                d += tag("gen_info", fields(s, "cr_date", "name") + el("ascii-name", str(s, "name", "")) + fields(s, "status")
                        + el("real_size", "" + m.diskTotal(s)) + fields(w, "dns_ip_address") + fields(s, "htype", "guid")
                        + el("webspace-id", str(w, "id", "")));
            if (child(dataset, "stat") != null)
                d += tag("stat", el("traffic", "" + (m.siteTraffic(s, "in") + m.siteTraffic(s, "out")))
                        + fields(s.getAsJsonObject("stat"), COUNTS) + fields(s, "traffic_prevday") + el("sites", "1"));
            if (child(dataset, "disk_usage") != null) {
                JsonObject du = m.diskUsage(s);
                d += tag("disk_usage", fields(du, du.keySet().toArray(new String[0])));
            }
            out.append(ok(el("filter-id", str(s, "id", "")) + el("id", str(s, "id", "")) + tag("data", d)));
        }
        return out.toString();
    }

    private String siteTraffic(List<Long> ids, String since) {
        StringBuilder out = new StringBuilder();
        List<JsonObject> visible = m.sites(user);
        for (Object o : ids == null ? visible : ids) {
            JsonObject s = o instanceof Long ? byId(visible, (Long) o) : (JsonObject) o;
            if (s == null) {
                out.append(error(1013, "Site does not exist", el("filter-id", "" + o)));
                continue;
            }
            String t = el("date", since);
            for (String p : PROTOCOLS) t += fields(s.getAsJsonObject("traffic"), p + "_in", p + "_out");
            out.append(ok(el("filter-id", str(s, "id", "")) + el("id", str(s, "id", "")) + tag("traffic", t)));
        }
        return out.toString();
    }

    private String customerSet(String login, String passwd) {
        JsonObject target = m.user(login);
        if (target == null || isAdmin(target)) return error(1013, "Customer does not exist", el("filter-id", login));
        if (target != user && !isAdmin(user)) return error(1006, "Permission denied", el("filter-id", login));
        if (passwd.isEmpty()) return error(1019, "Password is empty", el("filter-id", login));
        target.addProperty("password", passwd);
        m.appendLog(str(user, "login", ""), ip, "password of customer " + login + " changed");
        return ok(el("filter-id", login) + el("id", "" + num(target, "id")));
    }

    // ---- XML helpers

    private static String ok(String inner) {
        return "<result><status>ok</status>" + inner + "</result>";
    }

    private static String error(int code, String text, String extra) {
        return "<result>" + errorFields(code, text) + extra + "</result>";
    }

    private static String errorFields(int code, String text) {
        return "<status>error</status><errcode>" + code + "</errcode><errtext>" + esc(text) + "</errtext>";
    }

    private static String property(String name, String value) {
        return tag("property", el("name", name) + el("value", value));
    }

    /** One element per key, holding the source object's value (missing values as 0). */
    static String fields(JsonObject src, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append(el(k, str(src, k, "0")));
        return sb.toString();
    }

    private static String el(String name, String text) {
        return tag(name, esc(text));
    }

    static String tag(String name, String markup) {
        return "<" + name + ">" + markup + "</" + name + ">";
    }

    /** Escapes markup and writes every non-ASCII character as a character reference. */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c > 126) sb.append("&#").append((int) c).append(';');
            else sb.append(c);
        }
        return sb.toString();
    }

    private static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        if (e != null)
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) l.add((Element) n);
        return l;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) if (c.getTagName().equalsIgnoreCase(name)) return c;
        return null;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The ids of a filter, or null for an empty filter (meaning all). */
    private static List<Long> ids(Element filter) {
        List<Long> l = new ArrayList<>();
        for (Element c : children(filter)) if (c.getTagName().equals("id")) l.add(Long.parseLong(text(c)));
        return l.isEmpty() ? null : l;
    }
}
