/*
 * Stand-in for the game's plug-in host, org.cocos2dx.lib.OpenSDK: it holds the activity,
 * keeps the activity callbacks that plug-ins register, checks permissions, posts HTTP forms
 * and hands results to the game (here: the log, under the tag OpenSDK).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OpenSDK {
    private static final String TAG = "OpenSDK";

    /** Set by the host before any plug-in call. */
    public static Activity s_activity;

    /** The registered callbacks; the host walks them for each activity event. */
    public static final List<iActivityCallback> s_activityCallbacks = new ArrayList<>();

    public interface iHttpResultCallback {
        void procResult(String result);
    }

    public interface iActivityCallback {
        void onCreate();
        void onStop();
        void onDestroy();
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    public static void addActivityCallback(iActivityCallback callback) {
        s_activityCallbacks.add(callback);
        Log.d(TAG, "addActivityCallback: " + s_activityCallbacks.size() + " registered");
    }

    public static boolean checkPermission(String permission) {
        boolean granted = s_activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "checkPermission " + permission + ": " + granted);
        return granted;
    }

    /** POSTs the form params to url off the main thread; the body goes to callback on the UI thread. */
    public static void httpSend(final String url, final String params, final iHttpResultCallback callback) {
        Log.d(TAG, "httpSend " + url + " " + params);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(params.getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        in.transferTo(body);
                    }
                    final String result = body.toString("UTF-8");
                    Log.d(TAG, "httpSend " + url + " answered " + result);
                    s_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            callback.procResult(result);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "httpSend " + url + " failed: " + e);
                }
            }
        }).start();
    }

    /** Hands a plug-in's result to the game. */
    public static void invokeCallback(int type, int code, String message) {
        Log.d(TAG, "invokeCallback type=" + type + " code=" + code + " message=" + message);
    }
}
