/*
 * Stand-in for the game's agent server (agent.example): a small HTTPS server on this machine
 * for /agent/xiaomi/miAuth.php (getToken, refreshToken, getUserInfo) and
 * /agent/xiaomi/verifySession.php. It issues tokens for an authorisation code made for the
 * app id, once per code, and remembers them. Its certificate for agent.example is made here by
 * keytool at start, and this JVM's HTTPS connections trust it. The plug-in's agent.example URLs
 * reach it through the JVM's proxy setting (https.proxyHost=127.0.0.1, https.proxyPort=getPort()),
 * a CONNECT tunnel to the server.
 */
package agent.example;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AgentServer {
    private static final String TAG = "AgentServer";
    private static SSLContext s_sslContext;
    private final HttpsServer server;
    private final int port;
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    private AgentServer() throws Exception {
        server = httpsServer();
        server.createContext("/agent/xiaomi/miAuth.php", exchange -> answer(exchange, this::miAuth));
        server.createContext("/agent/xiaomi/verifySession.php", exchange -> answer(exchange, this::verifySession));
        server.start();
        port = tunnel(server);
    }

    public static AgentServer start() throws Exception {
        return new AgentServer();
    }

    /** The port of the CONNECT tunnel to the server. */
    public int getPort() {
        return port;
    }

    /** An HTTPS server on 127.0.0.1 with agent.example's certificate, not yet started. */
    public static synchronized HttpsServer httpsServer() throws Exception {
        if (s_sslContext == null) {
            Path store = Files.createTempDirectory("agent").resolve("agent.p12");
            String password = UUID.randomUUID().toString();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=agent.example", "-ext", "SAN=dns:agent.example",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password)
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store.toFile())) {
                keyStore.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            s_sslContext = SSLContext.getInstance("TLS");
            s_sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(s_sslContext.getSocketFactory());
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(s_sslContext));
        return server;
    }

    /** Opens a proxy on 127.0.0.1 that tunnels each CONNECT to server; returns its port. */
    public static int tunnel(HttpsServer server) throws IOException {
        final ServerSocket proxy = new ServerSocket(0, 50, server.getAddress().getAddress());
        final int target = server.getAddress().getPort();
        daemon(() -> {
            while (true) {
                final Socket client = proxy.accept();
                daemon(() -> {
                    InputStream in = client.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                        int b = in.read();
                        if (b < 0)
                            throw new IOException("closed before CONNECT");
                        head.write(b);
                    }
                    Log.d(TAG, "proxy " + head.toString("ISO-8859-1").split("\r\n")[0]);
                    Socket upstream = new Socket(server.getAddress().getAddress(), target);
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    daemon(() -> pipe(upstream, client));
                    pipe(client, upstream);
                });
            }
        });
        return proxy.getLocalPort();
    }

    private static void pipe(Socket from, Socket to) throws IOException {
        from.getInputStream().transferTo(to.getOutputStream());
        to.shutdownOutput();
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                Log.d(TAG, "proxy: " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private JSONObject miAuth(Map<String, String> form) throws Exception {
        String method = form.getOrDefault("method", "");
        String appId = form.getOrDefault("appId", "");
        if (method.equals("getToken")) {
            String code = form.getOrDefault("code", "");
            if (code.startsWith("code_" + appId + "_") && usedCodes.add(code))
                return issueTokens(String.valueOf(Math.abs((long) code.hashCode())));
            return new JSONObject().put("error", "invalid code");
        } else if (method.equals("refreshToken")) {
            String userId = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (userId != null)
                return issueTokens(userId);
            return new JSONObject().put("error", "invalid refresh_token");
        } else if (method.equals("getUserInfo")) {
            JSONObject token = accessTokens.get(form.getOrDefault("access_token", ""));
            if (token != null && token.getString("mac_key").equals(form.get("mac_key"))) {
                String userId = token.getString("userId");
                return new JSONObject().put("userId", userId).put("miliaoNick", "Player " + userId)
                        .put("miliaoIcon", "http://agent.example/avatar/" + userId + ".png");
            }
            return new JSONObject().put("error", "invalid access_token");
        }
        return new JSONObject().put("error", "unknown method " + method);
    }

    private JSONObject issueTokens(String userId) throws Exception {
        JSONObject tokens = new JSONObject()
                .put("access_token", UUID.randomUUID().toString())
                .put("mac_key", UUID.randomUUID().toString())
                .put("refresh_token", UUID.randomUUID().toString());
        accessTokens.put(tokens.getString("access_token"), new JSONObject().put("mac_key", tokens.getString("mac_key")).put("userId", userId));
        refreshTokens.put(tokens.getString("refresh_token"), userId);
        return tokens;
    }

    private JSONObject verifySession(Map<String, String> form) throws Exception {
        boolean ok = !form.getOrDefault("userId", "").isEmpty() && !form.getOrDefault("session", "").isEmpty();
        return new JSONObject().put("errcode", ok ? 200 : 1515);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        Log.d(TAG, exchange.getRequestURI().getPath() + " asked " + form);
        return form;
    }

    private interface Endpoint {
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    private static void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
        JSONObject result;
        try {
            result = endpoint.answer(form(exchange));
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
        Log.d(TAG, exchange.getRequestURI().getPath() + " answers " + result);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
