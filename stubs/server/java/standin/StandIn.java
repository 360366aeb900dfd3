// Stand-in for the hosting panel, used for running and testing the app here (not part of the app).
// Test helper: starts PanelServer once per JVM as a child JVM (or reuses one already listening on
// 127.0.0.1:8443), and calls its control endpoints.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class StandIn {
    public static final String DATA_FILE = "stubs/server/panel-data.json";
    public static final String FTP_ROOT = "target/standin-ftp";
    public static final String LOG_FILE = "target/standin.log";
    private static final String BASE = "https://127.0.0.1:" + PanelServer.PANEL_PORT;

    private static boolean started;

    private StandIn() {
    }

    /** Starts the stand-in (once per JVM) and returns when all its listeners are up. */
    public static synchronized void start() {
        if (started) return;
        if (listening()) {
            started = true;
            return;
        }
        try {
            String java = new File(System.getProperty("java.home"), "bin/java").getPath();
            Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), PanelServer.class.getName(),
                    DATA_FILE, FTP_ROOT).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            new File(LOG_FILE).getParentFile().mkdirs();
            BlockingQueue<Boolean> ready = new ArrayBlockingQueue<>(1);
            Thread pump = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                     PrintStream log = new PrintStream(LOG_FILE, "UTF-8")) {
                    for (String line; (line = in.readLine()) != null; ) {
                        log.println(line);
                        log.flush();
                        if (line.equals("STANDIN READY")) ready.offer(true);
                    }
                } catch (IOException ignored) {
                }
                ready.offer(false);
            }, "standin-output");
            pump.setDaemon(true);
            pump.start();
            Boolean ok = ready.poll(60, TimeUnit.SECONDS);
            if (ok == null || !ok) {
                p.destroy();
                throw new IllegalStateException("the stand-in did not start (see " + LOG_FILE + ")");
            }
            started = true;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the stand-in", e);
        }
    }

    /** Reloads the model from the data file and restores the FTP root to its sample state. */
    public static void reset() {
        call("POST", "/standin/reset", "");
    }

    /** Sets one value of the model, named by a dotted path (e.g. module.installed), to a JSON value. */
    public static void set(String path, String json) {
        call("POST", "/standin/set?path=" + path, json);
    }

    /** The current model as JSON. */
    public static String state() {
        return call("GET", "/standin/state", null);
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PanelServer.PANEL_PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String call(String method, String path, String body) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + path).openConnection();
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            c.setSSLSocketFactory(ctx.getSocketFactory());
            c.setHostnameVerifier((host, session) -> true);
            c.setRequestMethod(method);
            if (method.equals("POST")) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            if (c.getResponseCode() != 200) throw new IOException(method + " " + path + ": HTTP " + c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in control call failed: " + method + " " + path, e);
        }
    }
}
