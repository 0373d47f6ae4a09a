/* Stand-in for the phone maker's ad SDK entry: init succeeds for a non-empty app id. */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    private static final String TAG = "MimoSdk";

    public static void init(Context context, final String appId, String appKey, String appToken, final IMimoSdkListener listener) {
        final boolean ok = appId != null && !appId.isEmpty();
        Log.d(TAG, "init appId=" + appId + " answers " + (ok ? "success" : "failed"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (ok)
                    listener.onSdkInitSuccess();
                else
                    listener.onSdkInitFailed();
            }
        });
    }
}
