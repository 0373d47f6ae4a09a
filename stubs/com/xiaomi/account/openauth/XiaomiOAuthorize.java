/*
 * Stand-in for the phone maker's account OAuth SDK: the player grants the app's scopes and
 * the future carries a fresh authorisation code made for the app id.
 */
package com.xiaomi.account.openauth;

import android.app.Activity;
import android.util.Log;

import java.util.UUID;

public class XiaomiOAuthorize {
    private static final String TAG = "XiaomiOAuthorize";
    private long appId;
    private String redirectUrl;
    private int[] scopes;

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scopes) {
        this.scopes = scopes;
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetOAuthCode(Activity activity) {
        String code = "code_" + appId + "_" + UUID.randomUUID().toString().replace("-", "");
        XiaomiOAuthResults results = new XiaomiOAuthResults(code, scopes);
        Log.d(TAG, "startGetOAuthCode appId=" + appId + " redirect=" + redirectUrl + " answers " + results);
        return new XiaomiOAuthFuture<>(results);
    }
}
