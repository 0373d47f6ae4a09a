/*
 * Each test drives Xiaomi's static entry points as the host would and checks the outcome in three
 * places: the Robolectric log, OpenSDK's host callback list, and the views on the display or in
 * the activity's decor. settle is the common wait: it drains the main looper with short sleeps
 * until an expected log line appears. Agent requests go through the JVM's HTTPS proxy, which
 * startHost points at the shared AgentServer. Tests that need refusals point it at refusingAgent
 * and restore it in a finally block. The helpers are static so PayTest reuses them.
 */
package com.pelsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import agent.example.AgentServer;

import com.sun.net.httpserver.HttpsServer;

import java.util.List;

import org.cocos2dx.lib.OpenSDK;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The jobs as the host runs them. Xiaomi's state lives from one test to the next, so each test
 * starts the plug-in with an appKey of its own: its own game-centre account and token file.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiTest {
    /**
     * Started on the first startHost and then reused, so every test talks to one agent and one
     * tunnel port.
     */
    private static AgentServer agent;

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    public static void startHost() throws Exception {
        OpenSDK.s_activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (agent == null)
            agent = AgentServer.start();
        proxyTo(agent.getPort());
    }

    /** Starts the plug-in as the game does and waits for the splash sign-in to be verified. */
    public static void startPlugin(String appKey) {
        Xiaomi.initPlugin(config(appKey, "2882303761517000001", "splash-1", "banner-1", "full-1"));
        settle("VerifySession OK");
    }

    /**
     * Ids are pasted in without escaping, so they must hold no quotes or backslashes: config("x",
     * "1", "", "", "") gives
     * {"Xiaomi":{"appId":"1","appKey":"x","bannerPos":4,"bannerId":"","fullscreenId":"","splashId":""}}.
     * The banner test expects bannerPos 4 to come out as Gravity.BOTTOM.
     */
    static String config(String appKey, String appId, String splashId, String bannerId, String fullId) {
        return "{\"Xiaomi\":{\"appId\":\"" + appId + "\",\"appKey\":\"" + appKey + "\",\"bannerPos\":4,\"bannerId\":\""
                + bannerId + "\",\"fullscreenId\":\"" + fullId + "\",\"splashId\":\"" + splashId + "\"}}";
    }

    static void proxyTo(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /**
     * Counts log entries of any tag whose message holds part; the log accumulates until
     * ShadowLog.clear, so tests that need counts for one step clear it first.
     */
    static long count(String part) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(part)).count();
    }

    /** Runs the main looper, and lets background work run, until the log holds part (or ~0.4 s with null). */
    public static void settle(String part) {
        // With a part, the loop runs until that part is logged or 300 rounds of 20 ms (about six
        // seconds) pass; with null it always runs 20 rounds, and the assertion below cannot fail.
        for (int i = 0; i < (part == null ? 20 : 300) && (part == null || count(part) == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("logged: " + part, part == null || count(part) > 0);
    }

    /** The windows on the display, whichever activity's window manager added them. */
    static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(OpenSDK.s_activity.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Built by httpsServer, so it has the certificate the JVM already trusts; every path gets HTTP
     * 200 with errcode 1515 and no access_token. The caller tunnels to it and must stop it.
     */
    static HttpsServer refusingAgent() throws Exception {
        HttpsServer server = AgentServer.httpsServer();
        server.createContext("/", exchange -> {
            byte[] body = "{\"errcode\":1515}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void initPluginStartsTheSdksAndRegistersTheHostCallbacks() {
        // OpenSDK.s_activityCallbacks outlives each test, so the check is one more than before
        // rather than an absolute size.
        int callbacks = OpenSDK.s_activityCallbacks.size();
        startPlugin("start");
        assertEquals(1, count("Init org.robolectric.default appId=2882303761517000001 appKey=start"));
        assertEquals(1, count("init appId=2882303761517000001 answers success"));
        assertEquals(1, count("checkPermission android.permission.READ_PHONE_STATE"));
        assertEquals(callbacks + 1, OpenSDK.s_activityCallbacks.size());
    }

    @Test
    public void splashIsShownInItsOwnWindowThenGameCentreSignsIn() {
        int before = windows().size();
        Xiaomi.initPlugin(config("splash", "2882303761517000001", "splash-1", "banner-1", "full-1"));
        // Runs main-looper tasks one at a time, at most 100, stopping once the splash has loaded,
        // so its window is counted before settle lets the stub present and dismiss it.
        for (int i = 0; i < 100 && count("AD_SPLASH load") == 0; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(before + 1, windows().size());
        settle("VerifySession OK");
        assertEquals(1, count("AD_SPLASH shown"));
        assertEquals(1, count("miLogin answers 0"));
        assertEquals(before, windows().size());
    }

    @Test
    public void loginSignsInThroughOAuthAndTheAgent() throws Exception {
        startPlugin("login");
        Xiaomi.login();
        settle("message=登录成功");
        assertTrue(Xiaomi.isLogined());
        JSONObject user = new JSONObject(Xiaomi.getUserInfo());
        assertFalse(user.getString("unionid").isEmpty());
        // These follow the agent's getUserInfo answer, which names user N "Player N" with an
        // avatar ending in N.png.
        assertEquals(user.getString("userId"), user.getString("nickName").replace("Player ", ""));
        assertTrue(user.getString("avatarUrl").endsWith(user.getString("userId") + ".png"));
        assertFalse(user.getString("token").isEmpty());
        assertEquals("android", user.getString("osType"));
        assertEquals("xiaomi", user.getString("platform"));
    }

    @Test
    public void loginRulesRefreshTokenAndRetries() throws Exception {
        // a login while the splash sign-in is being verified: each answer is read as what it answers
        Xiaomi.initPlugin(config("rules", "2882303761517000001", "splash-1", "banner-1", "full-1"));
        Xiaomi.login();
        settle("message=登录成功");
        settle("VerifySession OK");
        // a saved refresh token is used instead of OAuth
        ShadowLog.clear();
        Xiaomi.login();
        settle("method=refreshToken");
        // The extra wait gives a wrongly started OAuth round time to log before the two zero
        // counts, which cover only entries since the clear.
        settle(null);
        assertEquals(0, count("startGetOAuthCode"));
        assertEquals(0, count("method=getToken"));

        // an agent answer without access_token asks OAuth again
        HttpsServer refusing = refusingAgent();
        try {
            // tunnel opens a new proxy port in front of the refusing server, so the next login's
            // refreshToken request gets errcode 1515 and no access_token.
            proxyTo(AgentServer.tunnel(refusing));
            ShadowLog.clear();
            Xiaomi.login();
            settle("startGetOAuthCode");
        } finally {
            // The proxy goes back to the shared agent before the refusing server stops, so the
            // OAuth round started above, and later tests, reach the agent.
            proxyTo(agent.getPort());
            refusing.stop(0);
        }
        // Passes once the shared agent has answered a miAuth request with tokens since the last
        // clear.
        settle("/agent/xiaomi/miAuth.php answers {\"access_token\"");
    }

    @Test
    public void failedVerifySessionClearsTheSession() throws Exception {
        HttpsServer refusing = refusingAgent();
        try {
            proxyTo(AgentServer.tunnel(refusing));
            Xiaomi.initPlugin(config("verify-fails", "2882303761517000001", "splash-1", "banner-1", "full-1"));
            settle("VerifySession Fail1515");
        } finally {
            proxyTo(agent.getPort());
            refusing.stop(0);
        }
        Xiaomi.login();
        settle("message=登录成功");
        JSONObject user = new JSONObject(Xiaomi.getUserInfo());
        // After the failed verification, the next login gives a user whose unionid is its userId
        // and whose token is empty.
        assertEquals(user.getString("userId"), user.getString("unionid"));
        assertEquals("", user.getString("token"));
    }

    @Test
    public void badConfigStartsNothing() {
        int callbacks = OpenSDK.s_activityCallbacks.size();
        // One config lacks the Xiaomi key; the other lacks the ad ids and bannerPos. Each must log
        // the error once.
        Xiaomi.initPlugin("{\"Other\":{}}");
        Xiaomi.initPlugin("{\"Xiaomi\":{\"appId\":\"1\",\"appKey\":\"k\"}}");
        settle(null);
        assertEquals(2, count("Xiaomi initPlugin error"));
        // "Init " with its capital and space matches the game-centre start line but not the ad
        // SDK's "init appId=" line.
        assertEquals(0, count("Init "));
        assertEquals(callbacks, OpenSDK.s_activityCallbacks.size());
    }

    @Test
    public void logoutAndTheBackKeyShowTheExitDialogAndKillTheProcess() {
        startPlugin("exit");
        Xiaomi.logout();
        settle("miAppExit answers 10001");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        // The newest callback is the one this test's startPlugin registered, since each start
        // appends one.
        OpenSDK.iActivityCallback host = OpenSDK.s_activityCallbacks.get(OpenSDK.s_activityCallbacks.size() - 1);
        // Only the back key's ACTION_UP is handled: ACTION_DOWN returns false and kills nothing,
        // while ACTION_UP returns true and the kill follows once the looper runs.
        assertFalse(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        settle(null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void bannerIsShownAtItsPositionAndHidden() {
        startPlugin("banner");
        int before = windows().size();
        Xiaomi.showAds(0);
        settle("AD_BANNER shown");
        assertEquals(before + 1, windows().size());
        // The banner sits in its own window, a ViewGroup holding the single ad view, laid out as
        // an application panel at the bottom.
        View banner = windows().get(windows().size() - 1);
        assertEquals(1, ((ViewGroup) banner).getChildCount());
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, layout.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, layout.type);

        Xiaomi.hideAds(0);
        settle("AD_BANNER recycled");
        assertEquals(before, windows().size());

        // the host's onStop hides it too
        Xiaomi.showAds(0);
        settle("AD_BANNER shown");
        OpenSDK.s_activityCallbacks.get(OpenSDK.s_activityCallbacks.size() - 1).onStop();
        assertEquals(before, windows().size());
    }

    @Test
    public void interstitialIsPreloadedShownAndHidden() {
        startPlugin("interstitial");
        ViewGroup decor = (ViewGroup) OpenSDK.s_activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        // Hiding first means the decor child count is taken with no interstitial shown.
        Xiaomi.hideAds(1);
        Xiaomi.preloadAds(1);
        settle("AD_INTERSTITIAL load full-1");
        ShadowLog.clear();
        Xiaomi.showAds(1);
        settle("AD_INTERSTITIAL shown");
        // The preloaded worker is reused: showing creates no new worker.
        assertEquals(0, count("worker created"));
        assertEquals(children + 1, decor.getChildCount());

        Xiaomi.hideAds(1);
        settle("AD_INTERSTITIAL recycled");
        assertEquals(children, decor.getChildCount());

        // none ready: show loads one and shows it once loaded
        ShadowLog.clear();
        Xiaomi.showAds(1);
        settle("AD_INTERSTITIAL shown");
        assertEquals(1, count("AD_INTERSTITIAL load full-1"));
        assertEquals(children + 1, decor.getChildCount());
    }

    @Test
    public void emptyAdIdsShowNothing() {
        Xiaomi.hideAds(0);
        Xiaomi.hideAds(1);
        int windows = windows().size();
        Xiaomi.initPlugin(config("ads", "2882303761517000001", "", "", ""));
        settle("splashId is null.");
        Xiaomi.showAds(0);
        Xiaomi.showAds(1);
        Xiaomi.preloadAds(0);
        settle(null);
        assertEquals(1, count("bannerId is null."));
        assertEquals(1, count("fullId is null."));
        assertEquals(1, count("Unsupported preloadAds Type : 0"));
        assertEquals(windows, windows().size());

        // the ad SDK failing to start clears the ad ids
        Xiaomi.initPlugin(config("ads", "", "splash-1", "banner-1", "full-1"));
        settle("MimoSdk init failed");
        Xiaomi.showAds(0);
        settle("bannerId is null.");
        assertEquals(0, count("worker created"));
    }
}
