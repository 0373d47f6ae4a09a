/*
 * Stand-in for the ad SDK's worker factory. A worker loads at once; a shown ad is a plain
 * solid-colour View in its container (orange splash, blue interstitial, green banner);
 * a splash, once presented, is dismissed. Callbacks come on the main thread.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    private static final String TAG = "AdWorker";
    private static final int[] COLOURS = {Color.rgb(255, 140, 0), Color.rgb(30, 100, 220), Color.rgb(40, 170, 60)};

    public static IAdWorker getAdWorker(final Context context, final ViewGroup container, final MimoAdListener listener, final AdType type) {
        Log.d(TAG, type + " worker created");
        return new IAdWorker() {
            private final Handler main = new Handler(Looper.getMainLooper());
            private boolean ready = false;
            private View view = null;

            // Loading here always succeeds at once: it makes no request, marks the worker ready
            // and reports one loaded ad, so onAdFailed is never called, whereas the real SDK
            // fetches the ad and can report a failure through that callback.
            public void load(String adId) {
                Log.d(TAG, type + " load " + adId);
                ready = true;
                main.post(new Runnable() {
                    public void run() {
                        listener.onAdLoaded(1);
                    }
                });
            }

            public void loadAndShow(String adId) {
                load(adId);
                show();
            }

            public void show() {
                main.post(new Runnable() {
                    public void run() {
                        if (!ready || view != null)
                            return;
                        view = new View(context);
                        view.setBackgroundColor(COLOURS[type.ordinal()]);
                        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                type == AdType.AD_BANNER ? 150 : ViewGroup.LayoutParams.MATCH_PARENT));
                        Log.d(TAG, type + " shown");
                        listener.onAdPresent();
                        if (type == AdType.AD_SPLASH) {
                            Log.d(TAG, type + " dismissed");
                            listener.onAdDismissed();
                        }
                    }
                });
            }

            public boolean isReady() {
                return ready;
            }

            public void recycle() {
                Log.d(TAG, type + " recycled");
                ready = false;
                if (view != null)
                    container.removeView(view);
                view = null;
            }
        };
    }
}
