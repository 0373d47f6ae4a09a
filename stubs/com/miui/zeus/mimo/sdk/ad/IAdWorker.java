/* Stand-in for the ad SDK's ad worker. */
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
    void load(String adId);
    void loadAndShow(String adId);
    void show();
    boolean isReady();
    void recycle();
}
