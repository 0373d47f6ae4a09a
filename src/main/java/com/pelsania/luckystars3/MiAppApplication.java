package com.pelsania.luckystars3;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

/**
 * The app's Application class: keeps the application context for the game-centre SDK.
 */
public class MiAppApplication extends Application {
    private static MiAppApplication s_app;

    @Override
    public void onCreate() {
        super.onCreate();
        s_app = this;
    }

    // --- Game-centre SDK Initialization ---
    public static void initSDK(String appId, String appKey) {
        MiCommplatform.Init(s_app, appId, appKey);
    }
}
