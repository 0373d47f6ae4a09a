/*
 * Stand-in for the phone maker's game-centre SDK (sign-in, exit dialog, billing).
 * Sign-in answers 0 with an account made for the app; exit answers 10001;
 * billing answers unpaid (-18003) unless a test in this package sets the code.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static MiCommplatform s_instance;
    private static int s_payResult = -18003;

    private final String appId;
    private final String appKey;
    private Activity mainActivity;

    private MiCommplatform(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public static void Init(Context context, String appId, String appKey) {
        Log.d(TAG, "Init " + context.getPackageName() + " appId=" + appId + " appKey=" + appKey);
        s_instance = new MiCommplatform(appId, appKey);
    }

    public static MiCommplatform getInstance() {
        return s_instance;
    }

    /** Only a test's own call sets what billing answers. */
    static void setPayResult(int code) {
        s_payResult = code;
    }

    public void onMainActivityCreate(Activity activity) {
        Log.d(TAG, "onMainActivityCreate " + activity);
        mainActivity = activity;
    }

    public void onMainActivityDestory(Activity activity) {
        Log.d(TAG, "onMainActivityDestory " + activity);
        if (mainActivity == activity)
            mainActivity = null;
    }

    /**
     * Calls the listener at once with 0 and shows no sign-in screen, unlike the real SDK, which
     * runs its own sign-in first; the uid comes from appId and appKey, not from a player account.
     */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        MiAccountInfo account = new MiAccountInfo(Math.abs((long) (appId + appKey).hashCode()), UUID.randomUUID().toString());
        Log.d(TAG, "miLogin answers 0, uid=" + account.getUid() + " session=" + account.getSessionId());
        listener.finishLoginProcess(0, account);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        Log.d(TAG, "miAppExit answers 10001");
        listener.onExit(10001);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.d(TAG, "miUniPay " + buyInfo + " answers " + s_payResult);
        listener.finishPayProcess(s_payResult);
    }
}
