// Stand-in for the portal's HTTPS API: answers the four GETs the app's background check makes,
// computed per request from stubs/portal.json.
package in.evvivia.nuvioive.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystem;

public final class PortalServer {
    private static final long MINUTE = 60_000L;
    private static final Pattern CHILD_LESSONS =
            Pattern.compile("/api/v1/children/([0-9a-f-]{36})/lessons");

    private final HttpsServer server;
    private final JSONArray accounts;
    // Every "at" in the file counts in minutes from this instant.
    private final long startMs;

    private PortalServer(HttpsServer server, JSONArray accounts, long startMs) {
        this.server = server;
        this.accounts = accounts;
        this.startMs = startMs;
    }

    /** Serves data on https://127.0.0.1:port with the key in keyStore (PKCS12, alias any). */
    public static PortalServer start(int port, File data, File keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        JSONArray accounts;
        try {
            accounts = new JSONObject(Files.readString(data.toPath())).getJSONArray("accounts");
        } catch (JSONException e) {
            throw new IOException("bad portal data " + data, e);
        }
        // SunJSSE by name: under Robolectric, Conscrypt may sit first in the provider list.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(load(keyStore, password), password);
        SSLContext tls = jdkTls(kmf.getKeyManagers(), null);

        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        PortalServer portal = new PortalServer(https, accounts, ShadowSystem.currentTimeMillis());
        https.createContext("/", portal::handle);
        https.start();
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes this JVM's HttpsURLConnection (and default SSLContext) trust the key store's cert. */
    public static void trust(File keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(load(keyStore, password));
        SSLContext tls = jdkTls(null, tmf.getTrustManagers());
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        SSLContext.setDefault(tls);
    }

    /**
     * SunJSSE's TLS, named so Conscrypt (which Robolectric puts first) is not picked. SunJSSE's
     * one-time static setup asks for EC parameters from the first provider, and Conscrypt's reject
     * some curves; that failure would break TLS for the whole JVM. So that setup runs once here
     * with the providers ahead of the JDK's own taken out, then they are put back.
     */
    private static synchronized SSLContext jdkTls(KeyManager[] km, TrustManager[] tm)
            throws GeneralSecurityException {
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(km, tm, null);
        List<Provider> ahead = new ArrayList<>();
        for (Provider p : Security.getProviders()) {
            if (p.getName().equals("SUN")) break;
            ahead.add(p);
        }
        for (Provider p : ahead) Security.removeProvider(p.getName());
        try {
            tls.createSSLEngine(); // runs the static setup
        } finally {
            for (int i = 0; i < ahead.size(); i++) Security.insertProviderAt(ahead.get(i), i + 1);
        }
        return tls;
    }

    private static KeyStore load(File file, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        return ks;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String body;
        try {
            Object reply = answer(ex);
            status = reply instanceof Integer ? (Integer) reply : 200;
            body = reply instanceof Integer ? new JSONObject().put("status", status).toString()
                    : reply.toString();
        } catch (RuntimeException | JSONException e) {
            status = 500;
            body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 405) ex.getResponseHeaders().set("Allow", "GET");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON reply, or an Integer status for an error. Order: method, token, path. */
    private Object answer(HttpExchange ex) throws JSONException {
        if (!"GET".equals(ex.getRequestMethod())) return 405;
        JSONObject account = accountFor(ex.getRequestHeaders().getFirst("Authorization"));
        if (account == null) return 401;
        long now = ShadowSystem.currentTimeMillis();
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/api/v1/notifications":
                return notifications(account, now);
            case "/api/v1/lessons":
                return lessons(account.optJSONArray("lessons"));
            case "/api/v1/account/quiet-hours":
                return account.getJSONObject("quietHours");
            default:
                break;
        }
        Matcher m = CHILD_LESSONS.matcher(path);
        if (!m.matches()) return 404;
        String child = m.group(1);
        JSONObject own = account.optJSONObject("children");
        if (own != null && own.has(child)) return lessons(own.getJSONArray(child));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject other = accounts.getJSONObject(i).optJSONObject("children");
            if (other != null && other.has(child)) return 403;
        }
        return 404;
    }

    private JSONObject accountFor(String authorization) throws JSONException {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = authorization.substring(7).trim();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (!token.isEmpty() && token.equals(a.getString("token"))) return a;
        }
        return null;
    }

    /** Only notifications whose time has come; "read" becomes read_at = created_at. */
    private JSONArray notifications(JSONObject account, long now) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = account.optJSONArray("notifications");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            long created = startMs + n.getLong("at") * MINUTE;
            if (created > now) continue;
            out.put(new JSONObject()
                    .put("id", n.getString("id"))
                    .put("kind", n.getString("kind"))
                    .put("title", n.getString("title"))
                    .put("body", n.getString("body"))
                    .put("target", n.opt("target") == null ? JSONObject.NULL : n.get("target"))
                    .put("created_at", created)
                    .put("read_at", n.optBoolean("read") ? (Object) created : JSONObject.NULL));
        }
        return out;
    }

    /** Lessons with "at" turned into slot_start; every other field is copied as written. */
    private JSONArray lessons(JSONArray slots) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = slot.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("at")) copy.put(key, slot.get(key));
            }
            out.put(copy.put("slot_start", startMs + slot.getLong("at") * MINUTE));
        }
        return out;
    }
}
