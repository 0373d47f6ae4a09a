/* Stand-in for the ad SDK's ad listener. */
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
    void onAdPresent();
    void onStimulateSuccess();
    void onAdLoaded(int size);
    void onAdFailed(String msg);
    void onAdClick();
    void onAdDismissed();
}
