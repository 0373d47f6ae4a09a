/*
 * Stand-in for the game's agent server (agent.example): a small HTTP server on this machine
 * for /agent/xiaomi/miAuth.php (getToken, refreshToken, getUserInfo) and
 * /agent/xiaomi/verifySession.php. It issues tokens for an authorisation code made for the
 * app id, once per code, and remembers them. The plug-in's agent.example URLs reach it
 * through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=getPort()).
 */
package agent.example;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AgentServer {
    private static final String TAG = "AgentServer";
    private final HttpServer server;
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    private AgentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agent/xiaomi/miAuth.php", exchange -> answer(exchange, this::miAuth));
        server.createContext("/agent/xiaomi/verifySession.php", exchange -> answer(exchange, this::verifySession));
        server.start();
    }

    public static AgentServer start() throws IOException {
        return new AgentServer();
    }

    public int getPort() {
        return server.getAddress().getPort();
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
