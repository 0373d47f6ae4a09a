/*
 * Connects the OpenSDK game layer to the Xiaomi game center, OAuth and Mimo ad SDKs through static
 * methods that share static login, token and ad state. initPlugin applies a JSON config on the UI
 * thread, then starts the SDKs, the ads and the activity callbacks. A successful Mimo init shows a
 * splash ad, and when that ad is dismissed or fails, game-center login runs and then session
 * verification. login() reads a saved token file and either refreshes the token or starts OAuth; a
 * token reply is saved, then user info is fetched, and the result goes back to OpenSDK with
 * callback type 0. Every HTTP reply goes through one dispatcher, keyed by the request type that
 * produced it; payment results are reported with callback type 2.
 */
package com.pelsania;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.JsonWriter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pelsania.luckystars3.MiAppApplication;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;
import com.xiaomi.ad.common.pojo.AdType;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.cocos2dx.lib.OpenSDK;
import org.json.JSONObject;

/**
 * Xiaomi bridge for OpenSDK.
 * Handles initialization, OAuth login, game center login, payments and Mimo ads.
 */
public class Xiaomi {
    // --- Constants ---
    private static final String TAG = "Xiaomi";
    /**
     * The auth endpoint takes a form-encoded parameter string whose method field is getToken,
     * refreshToken or getUserInfo. The redirect URI is only passed to the OAuth authorize call.
     */
    private static final String authUri = "https://agent.example/agent/xiaomi/miAuth.php";
    private static final String redirectUri = "http://agent.example/agent/xiaomi/login.php";

    // --- Login State ---
    private static String s_strAccToken;
    /**
     * The access token and mac key come from the last getToken or refreshToken reply, and
     * reqUserInfo sends both.
     */
    private static String s_strMacKey;
    /**
     * The session and UID are filled by game-center login and are both reset to empty when session
     * verification fails.
     */
    private static String s_strSession;
    /**
     * Besides being sent for verification, the UID is the key for the cached user info in
     * s_mapUserInfo.
     */
    private static String s_str_UID;
    /**
     * Set in onPostExecute of the OAuth wait task, when the future yields an XiaomiOAuthResults.
     */
    private static XiaomiOAuthResults results = null;
    private static String appId;
    private static String appKey;
    /**
     * Selects the branch in s_httpCallback. The httpCallback wrapper writes it just before
     * dispatching, so each reply is parsed as the type of its own request, not as the type of
     * whichever request went out last.
     */
    private static String s_dataType;
    /**
     * Holds the AsyncTask that blocks on the OAuth future; a new task replaces it on every
     * reqAuth.
     */
    private static AsyncTask<Void, Void, ?> waitResultTask;

    // --- Saved Token and User Info ---
    private static JSONObject s_savedToken = new JSONObject();
    /**
     * Maps a UID to the JSON string built by handleUserInfo. getUserInfo answers from this cache,
     * or sends a request when the UID has no entry.
     */
    private static HashMap<String, String> s_mapUserInfo = new HashMap<>();

    // --- Runtime State ---
    private static boolean s_isLogined = false;

    // --- HTTP callback, dispatched by s_dataType ---
    private static OpenSDK.iHttpResultCallback s_httpCallback = new OpenSDK.iHttpResultCallback() {
        // The AccessToken and refreshToken branches behave the same way. When the reply has
        // access_token, the token and mac key are stored and then saved, and saveToken goes on to
        // fetch user info. A reply without it starts interactive OAuth again. A parse error is
        // only logged, and no further request is made.
        @Override
        public void procResult(String result) {
            if (s_dataType.equals("AccessToken")) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("access_token")) {
                        s_strAccToken = obj.getString("access_token");
                        s_strMacKey = obj.getString("mac_key");
                        saveToken(obj);
                    } else {
                        // A reply without access_token counts as failure, so a fresh OAuth
                        // authorization is started.
                        reqAuth();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "procResult AccessToken Exception");
                    e.printStackTrace();
                }
            } else if (s_dataType.equals("refreshToken")) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("access_token")) {
                        s_strAccToken = obj.getString("access_token");
                        s_strMacKey = obj.getString("mac_key");
                        saveToken(obj);
                    } else {
                        reqAuth();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "procResult refreshToken Exception");
                    e.printStackTrace();
                }
            } else if (s_dataType.equals("reqUserInfo")) {
                handleUserInfo(result);
            } else if (s_dataType.equals("reqVerifySession")) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // Only an errcode equal to "200" keeps the session. Any other code, a missing
                    // errcode or a parse error clears both the session and the UID. A later
                    // handleUserInfo then takes the UID from the server's userId, and its token
                    // field becomes empty.
                    if (obj.has("errcode")) {
                        String errcode = obj.getString("errcode");
                        if (errcode.equals("200")) {
                            Log.d(TAG, "VerifySession OK");
                            // 无需处理
                        } else {
                            Log.d(TAG, "VerifySession Fail" + errcode);
                            s_strSession = "";
                            s_str_UID = "";
                        }
                    } else {
                        s_strSession = "";
                        s_str_UID = "";
                    }
                } catch (Exception e) {
                    s_strSession = "";
                    s_str_UID = "";
                    Log.d(TAG, "procResult reqVerifySession Exception");
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "Unknown data type " + s_dataType);
            }
        }
    };

    // --- Each answer is dispatched by the data type of its own request ---
    private static OpenSDK.iHttpResultCallback httpCallback(final String dataType) {
        // Captures the request type in a closure, so that replies arriving out of order are still
        // dispatched by the request that produced them.
        return new OpenSDK.iHttpResultCallback() {
            @Override
            public void procResult(String result) {
                s_dataType = dataType;
                s_httpCallback.procResult(result);
            }
        };
    }

    // --- Advertising State ---
    private static String bannerId = null;
    /**
     * Default position 4 means Gravity.BOTTOM in updateAdView; parseConfig overwrites it with the
     * config value.
     */
    private static int bannerPos = 4;
    private static String fullId = null;
    private static String splashId = null;
    /**
     * Each ad worker is recycled and set to null by its hide path, and the splash worker by
     * removeContainer.
     */
    private static IAdWorker s_splashAd = null;
    private static IAdWorker s_interstitialAd = null;
    private static IAdWorker s_bannerAd = null;
    /**
     * The WindowManager is fetched lazily by the splash or banner path, and both share it.
     */
    private static WindowManager s_wm = null;
    /**
     * This is the window-level container for the banner; it is non-null only while a banner window
     * is attached.
     */
    private static FrameLayout s_container = null;

    // --- SDK Initialization ---
    public static void initPlugin(String jsonStr) {
        // Config parsing is posted to the UI thread, so initPlugin returns before any field is set
        // or any SDK has started.
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            public void run() {
                parseConfig(jsonStr);
            }
        });
    }    

    /**
     * Expects {"Xiaomi":{"appId","appKey","bannerPos","bannerId","fullscreenId","splashId"}}. The
     * fields are read in that order, and the first missing key throws. For example, with no
     * bannerPos, appId and appKey are set, but the ad IDs stay null and no SDK init, ad init or
     * callback registration runs.
     */
    private static void parseConfig(String jsonStr) {
        try {
            JSONObject obj = new JSONObject(jsonStr);
            JSONObject xiaoOBJ = obj.getJSONObject("Xiaomi");
            appId = xiaoOBJ.getString("appId");
            appKey = xiaoOBJ.getString("appKey");
            bannerPos = xiaoOBJ.getInt("bannerPos");
            bannerId = xiaoOBJ.getString("bannerId");
            fullId = xiaoOBJ.getString("fullscreenId");
            splashId = xiaoOBJ.getString("splashId");
            MiAppApplication.initSDK(appId, appKey);
            initAds();
            checkPermissions();
            setActivityCallback();
        } catch (Exception e) {
            Log.e(TAG, "Xiaomi initPlugin error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Empty IDs make every show path log and return at its isEmpty check, so no ad load is tried
	 * after a failed Mimo init.
	 */
	private static void clearAds() {
		bannerId = "";
		fullId = "";
		splashId = "";
	}


    // --- Advertising Initialization ---
    private static void initAds() {
        // autoLogin is reached only through the splash path, so game-center login starts only
        // after a successful init, a non-empty splashId and a splash that is dismissed or fails.
        MimoSdk.init(OpenSDK.s_activity, appId, "fake_app_key", "fake_app_token", new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
                // SDK初始化成功
                Xiaomi.showAds(-1);
            }

            @Override
            public void onSdkInitFailed() {
                // SDK初始化失败
                Log.e(TAG, "MimoSdk init failed");
				clearAds();
            }
        });
    }

    // --- Lifecycle Callbacks ---
    private static void setActivityCallback() {
        // onCreate and onDestroy are forwarded to the game center. onStop tears down the banner
        // and its window, so showAds(0) is needed to bring it back.
        OpenSDK.addActivityCallback(new OpenSDK.iActivityCallback() {
            public void onCreate() {
                MiCommplatform.getInstance().onMainActivityCreate(OpenSDK.s_activity);
            }

            public void onStop() {
                hideBannerAd();
            }

            public void onDestroy() {
                MiCommplatform.getInstance().onMainActivityDestory(OpenSDK.s_activity);
            }

            public void onActivityResult(int requestCode, int resultCode, Intent data) {}
            public void onNewIntent(Intent intent) {}
            public void onPause() {}
            public void onRestart() {}
            public void onResume() {}

            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Only the release of the back key is handled; it opens the exit flow and consumes
                // the event, while the key press returns false.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    logout();
                    return true;
                }
                return false;
            }
        });
    }

    // --- Permission Check ---
    private static boolean checkPermissions() {
        // The location check runs only when the phone-state check passes, and the method returns
        // true only when both are granted.
        boolean ok1 = OpenSDK.checkPermission("android.permission.READ_PHONE_STATE");
        boolean ok2 = ok1 && OpenSDK.checkPermission("android.permission.ACCESS_FINE_LOCATION");
        return (ok1 && ok2);
    }

    // --- Authentication ---
    private static void do_autoLogin() {
        // The three listed codes return without action, and code 0 stores the UID and session and
        // then asks the server to verify them. Any other code falls through and does nothing.
        MiCommplatform.getInstance().miLogin(OpenSDK.s_activity, new OnLoginProcessListener() {
            public void finishLoginProcess(int loginResult, MiAccountInfo mai) {
                if (loginResult == -18006 || loginResult == -102 || loginResult == -12) {
                    return;
                }
                if (loginResult == 0) {
                    s_str_UID = String.valueOf(mai.getUid());
                    s_strSession = mai.getSessionId();
                    reqVerifySession();
                }
            }
        });
    }

    /**
     * Catches anything thrown synchronously by the game-center login call, so the splash removal
     * that calls this still completes.
     */
    private static void autoLogin() {
        try {
            do_autoLogin();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Becomes true only after handleUserInfo parses a user-info reply; this class never sets it
     * back to false.
     */
    public static boolean isLogined() {
        return s_isLogined;
    }

    /**
     * A non-empty saved refresh_token goes to refreshToken; otherwise full OAuth starts. For
     * example, the file {"refresh_token":""} that saveToken writes on failure leads to reqAuth. If
     * readToken fails, the previous in-memory token is used.
     */
    public static void login() {
        readToken();
        String refreshToken = "";
        try {
            if (s_savedToken.has("refresh_token"))
                refreshToken = s_savedToken.getString("refresh_token");
        } catch (Exception e) {
            Log.d(TAG, "get refresh_token exception");
            e.printStackTrace();
        }
        if (refreshToken.equals("")) {
            reqAuth();
        } else {
            refreshToken(refreshToken);
        }
    }

    /**
     * Exit code 10001 kills the process, and any other code leaves the process running.
     */
    private static void doSDKLogout() {
        MiCommplatform.getInstance().miAppExit(OpenSDK.s_activity, new OnExitListner() {
            public void onExit(int errorCode) {
                if (errorCode == 10001) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    /**
     * Runs on the UI thread. If the exit call throws, the process is killed anyway.
     */
    public static void logout() {
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    doSDKLogout();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    /**
     * These are the OAuth scope values passed to setScope.
     */
    private static int[] getScopes() {
        return new int[] {1, 3};
    }

    /**
     * The token file is per appKey in internal storage; for example, appKey "k1" gives
     * ".../files/token_k1.json". If this is called before parseConfig, the name becomes
     * token_null.json.
     */
    private static String getTokenPath() {
        String tokenFile = String.format("token_%s.json", appKey);
        return OpenSDK.s_activity.getFilesDir().getAbsolutePath() + "/" + tokenFile;
    }
    
    /**
     * When the reply has refresh_token, every key is written as a string. Otherwise only an empty
     * refresh_token is written, so the next login goes to OAuth. An exception before all keys are
     * written leaves bWriteOK false, which also leads to reqAuth.
     */
    private static void saveToken(JSONObject obj) {
        String tokenPath = getTokenPath();
        boolean bWriteOK = false;
        try {
            FileOutputStream outputStream = new FileOutputStream(tokenPath);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.beginObject();
            if (obj.has("refresh_token")) {
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    writer.name(key).value(value);
                }
                bWriteOK = true;
            } else {
                writer.name("refresh_token").value("");
            }
            writer.endObject();
            writer.close();
        } catch (Exception e) {
            Log.d(TAG, "saveToken Exception");
            e.printStackTrace();
        }
        // The return value of getUserInfo is ignored here; the call either finds the cached entry
        // or sends the user-info request.
        if (bWriteOK)
            getUserInfo();
        else
            reqAuth();
    }

    /**
     * Reads the whole file and decodes it with the default charset, and an empty file gives an
     * empty object. A missing file or bad JSON is logged, and s_savedToken keeps its previous
     * value, which starts as an empty object.
     */
    private static void readToken() {
        String tokenPath = getTokenPath();
        try {
            FileInputStream inputStream = new FileInputStream(tokenPath);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            inputStream.close();
            result.close();
            String str = new String(result.toByteArray());
            if (str.length() > 0) {
                s_savedToken = new JSONObject(str);
            } else {
                s_savedToken = new JSONObject();
            }
        } catch (Exception e) {
            Log.d(TAG, "readToken Exception");
            e.printStackTrace();
        }
    }
    
    /**
     * appId must be a decimal number, or Long.parseLong throws. The future is resolved off the UI
     * thread by waitForOAuthResult.
     */
    private static void reqAuth() {
        XiaomiOAuthFuture<XiaomiOAuthResults> future = new XiaomiOAuthorize().setAppId(Long.parseLong(appId))
                .setRedirectUrl(redirectUri)
                .setScope(getScopes())
                .startGetOAuthCode(OpenSDK.s_activity);
        waitForOAuthResult(future);
    }

    /**
     * Builds for example "method=getToken&appId=123&code=abc"; the reply is parsed by the
     * AccessToken branch.
     */
    private static void reqAccessToken(String code) {
        String param = "";
        try {
            String strAppId = String.valueOf(appId);
            param = "method=" + URLEncoder.encode("getToken", "UTF-8") + "&appId=" + URLEncoder.encode(strAppId, "UTF-8") + "&code=" + URLEncoder.encode(code, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "getAccessToken Exception");
            e.printStackTrace();
        }
        OpenSDK.httpSend(authUri, param, httpCallback("AccessToken"));
    }

    /**
     * Sends the saved refresh token; the reply takes the same path as a new token, through
     * saveToken and then user info.
     */
    private static void refreshToken(String refreshToken) {
        String param = "";
        try {
            String strAppId = String.valueOf(appId);
            param = "method=" + URLEncoder.encode("refreshToken", "UTF-8") + "&appId=" + URLEncoder.encode(strAppId, "UTF-8") + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "refreshToken Exception");
            e.printStackTrace();
        }
        OpenSDK.httpSend(authUri, param, httpCallback("refreshToken"));
    }

    /**
     * Returns the cached JSON for the current UID. Otherwise it sends a request and returns "",
     * and the data arrives later through handleUserInfo and callback type 0. A null UID works as a
     * HashMap key.
     */
    public static String getUserInfo() {
        if (s_mapUserInfo.containsKey(s_str_UID)) {
            return "" + s_mapUserInfo.get(s_str_UID);
        }
        reqUserInfo();
        return "";
    }

    /**
     * Uses the token and mac key from the most recent token reply, so it must follow a successful
     * getToken or refreshToken.
     */
    private static void reqUserInfo() {
        String param = "";
        try {
            String strAppId = String.valueOf(appId);
            param = "method=" + URLEncoder.encode("getUserInfo", "UTF-8") + "&appId=" + URLEncoder.encode(strAppId, "UTF-8") + "&access_token=" + URLEncoder.encode(s_strAccToken, "UTF-8") + "&mac_key=" + URLEncoder.encode(s_strMacKey, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "reqUserInfo Exception");
            e.printStackTrace();
        }
        OpenSDK.httpSend(authUri, param, httpCallback("reqUserInfo"));
    }

    /**
     * Goes to a separate verification endpoint with userId, appId and session, and the
     * reqVerifySession branch handles the reply.
     */
    private static void reqVerifySession() {
        String param = "";
        try {
            String strAppId = String.valueOf(appId);
            param = "userId=" + URLEncoder.encode(s_str_UID, "UTF-8") + "&appId=" + URLEncoder.encode(strAppId, "UTF-8") + "&session=" + URLEncoder.encode(s_strSession, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "verify session Exception");
            e.printStackTrace();
        }
        OpenSDK.httpSend("https://agent.example/agent/xiaomi/verifySession.php", param, httpCallback("reqVerifySession"));
    }

    /**
     * The reply must contain userId, miliaoIcon and miliaoNick, or getString throws and nothing is
     * stored. It adds unionid, avatarUrl, nickName, token (the game-center session), osType and
     * platform. It then marks the user logged in, caches the JSON under the UID and reports
     * callback type 0 with a "login success" message.
     */
    private static void handleUserInfo(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            String uid = obj.getString("userId");
            // A UID from game-center login takes precedence. For example, a game-center uid "123"
            // and a reply userId "456" give unionid "123"; the reply's userId is used only when no
            // UID is set.
            if (s_str_UID == null || s_str_UID.equals(""))
                s_str_UID = uid;
            obj.put("unionid", s_str_UID);
            obj.put("avatarUrl", obj.getString("miliaoIcon"));
            obj.put("nickName", obj.getString("miliaoNick"));
            obj.put("sex", (int) (Math.random() * 3));
            obj.put("token", s_strSession);
            obj.put("osType", "android");
            obj.put("platform", "xiaomi");

            s_isLogined = true;
            s_mapUserInfo.put(s_str_UID, obj.toString());
            OpenSDK.invokeCallback(0, 0, "登录成功");
        } catch (Exception e) {
            Log.d(TAG, "handleUserInfo Exception");
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground blocks on
     * future.getResult(). A result's toString() goes to handleOAuthResult. The waiting
     * placeholder, exception text and the no-result message carry no code, so no token request
     * follows from them.
     */
    private static <V> void waitForOAuthResult(final XiaomiOAuthFuture<V> future) {
        waitResultTask = new AsyncTask<Void, Void, V>() {
            Exception e;
            @Override
            protected void onPreExecute() {
                handleOAuthResult("waiting for Future result...");
            }

            @Override
            protected V doInBackground(Void... params) {
                V res = null;
                try {
                    res = future.getResult();
                } catch (Exception e) {
                    this.e = e;
                }
                return res;
            }

            @Override
            protected void onPostExecute(V result) {
                if (null != result) {
                    if (result instanceof XiaomiOAuthResults) {
                        results = (XiaomiOAuthResults) result;
                    }
                    handleOAuthResult(result.toString());
                } else {
                    if (null != e) {
                        handleOAuthResult(e.toString());
                    } else {
                        handleOAuthResult("done and ... get no result :(");
                    }
                }
            }
        }.execute();
    }

    /**
     * Wrapping the text in braces turns a comma-separated key:value list into a JSON object. For
     * example, "\"code\":\"abc\"" becomes {"code":"abc"}, giving code "abc" and then
     * reqAccessToken("abc"). Text that does not parse, or has no code, ends the flow.
     */
    private static void handleOAuthResult(String result) {
        String clientData = "{" + result + "}";
        String code = "";
        try {
            JSONObject obj = new JSONObject(clientData);
            if (obj.has("code"))
                code = obj.getString("code");
        } catch (Exception e) {
            Log.d(TAG, "get code exception");
            e.printStackTrace();
        }
        if (!code.equals("")) {
            reqAccessToken(code);
        }
    }

    // --- Payment ---
    private static MiBuyInfo createMiBuyInfo(String productId, String extraInfo) {
        // The count is always 1, and each call makes a random UUID order ID, so a retried payment
        // carries a new order ID. The role ID travels as the CP user info.
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setProductCode(productId);
        miBuyInfo.setCount(1);
        miBuyInfo.setCpOrderId(UUID.randomUUID().toString());
        miBuyInfo.setCpUserInfo(extraInfo);
        return miBuyInfo;
    }

    /**
     * Product_Id and Role_Id are both required. If either is missing, the method returns with no
     * callback. The order is built on the caller's thread and paid on the UI thread.
     */
    public static void payForProduct(String strParams) {
        String productId = "";
        String roleId = "";
        try {
            JSONObject obj = new JSONObject(strParams);
            productId = obj.getString("Product_Id");
            roleId = obj.getString("Role_Id");
            Log.d(TAG, "product Id: " + productId + ", roleId: " + roleId + ", " + s_str_UID);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final MiBuyInfo miBuyInfo = createMiBuyInfo(productId, roleId);
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    do_pay(miBuyInfo);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    private static void do_pay(MiBuyInfo miBuyInfo) {
        // Each result is reported with callback type 2. Code 0 is reported as success, -18006 as
        // payment in progress, -18003 as purchase failed and -18004 as cancelled, and any other
        // code as a payment error with the code appended.
        MiCommplatform.getInstance().miUniPay(OpenSDK.s_activity, miBuyInfo, new OnPayProcessListener() {
            public void finishPayProcess(int errCode) {
                if (errCode == 0) {
                    OpenSDK.invokeCallback(2, errCode, "支付成功");
                } else if (errCode == -18006) {
                    OpenSDK.invokeCallback(2, errCode, "正在支付中");
                } else if (errCode == -18003) {
                    OpenSDK.invokeCallback(2, errCode, "购买失败");
                } else if (errCode == -18004) {
                    OpenSDK.invokeCallback(2, errCode, "支付取消");
                } else {
                    OpenSDK.invokeCallback(2, errCode, "支付出错:" + errCode);
               }
            }
        });
    }

    // --- Advertising Logic ---
    // Ad types: 1 = interstitial, 0 = banner, -1 = splash
    public static void preloadAds(final int adsType) {
		// Only type 1 (interstitial) can be preloaded, and other types are only logged.
		if (adsType == 1) {
			OpenSDK.s_activity.runOnUiThread(new Runnable() {
				public void run() {
					preloadFullScreenAd();
				}
			});
		} else {
			Log.e(TAG, "Unsupported preloadAds Type : " + adsType);
		}
    }

	/**
	 * Unknown types are ignored without a log.
	 */
	public static void showAds(final int adsType) {
		OpenSDK.s_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adsType == 1) {
					showFullScreenAd();
				} else if (adsType == 0) {
					showBannerAd();
				} else if (adsType == -1) {
					showSplashAd();
				}
			}
		});
	}

	/**
	 * The splash cannot be hidden here; removeContainer takes it down when its own callbacks fire.
	 */
	public static void hideAds(final int adsType) {
		OpenSDK.s_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adsType == 1) {
					hideFullScreenAd();
				} else if (adsType == 0) {
					hideBannerAd();
				}
			}
		});
	}

	/**
	 * Recycles the splash worker and detaches the splash window, and any error is only logged.
	 * When ok is true, game-center login starts even if the removal failed; the false case, used
	 * when loading throws, skips login.
	 */
	private static void removeContainer(final FrameLayout container, final boolean ok) {
		OpenSDK.s_activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (s_splashAd != null) {
						s_splashAd.recycle();
						s_splashAd = null;
					}
					
					s_wm.removeView(container);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (ok)
					autoLogin();					
            }
        });
    }

    /**
     * Adds a full-screen, non-focusable panel window before the load starts, so that doShowSplash
     * has a parent for the ad.
     */
    private static void showSplashAd() {
        if (splashId == null || splashId.isEmpty()) {
            Log.e(TAG, "splashId is null.");
            return;
        }

        if (s_wm == null)
            s_wm = (WindowManager) OpenSDK.s_activity.getSystemService(Context.WINDOW_SERVICE);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Without input focus, key events still reach the activity, including the back-key
		// handler.
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        
        final FrameLayout container = new FrameLayout(OpenSDK.s_activity);

		s_wm.addView(container, lp);

		try {
			doShowSplash(container);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			// Passing false removes the window without starting login.
			removeContainer(container, false);
		}
	}

	/**
	 * Both dismissal and failure remove the container and then start autoLogin; the other
	 * callbacks do nothing.
	 */
	private static void doShowSplash(final FrameLayout container) throws Exception {
		s_splashAd = AdWorkerFactory.getAdWorker(OpenSDK.s_activity, container, new MimoAdListener() {
			public void onAdPresent() {}

			public void onStimulateSuccess() {}

			public void onAdLoaded(int size) {}

			public void onAdFailed(String msg) {
				removeContainer(container, true);
			}

			public void onAdClick() {}

			public void onAdDismissed() {
				removeContainer(container, true);
			}
		}, AdType.AD_SPLASH);
		s_splashAd.loadAndShow(splashId);
    }
    
    /**
     * A preloaded worker that is ready is shown at once. One that is not ready is recycled and
     * replaced by a fresh worker, which shows itself from onAdLoaded. If a check throws, the
     * reference is dropped and a new load is tried.
     */
    private static void do_showFullScreenAd() {
        if (s_interstitialAd != null) {
            try {
                if (s_interstitialAd.isReady()) {
                    s_interstitialAd.show();
                    return;
                }

                hideFullScreenAd();
            } catch (Exception e) {
                s_interstitialAd = null;
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        if (fullId == null || fullId.isEmpty()) {
            Log.e(TAG, "fullId is null.");
            return;
        }

        try {
            s_interstitialAd = AdWorkerFactory.getAdWorker(
                OpenSDK.s_activity,
                (ViewGroup) OpenSDK.s_activity.getWindow().getDecorView(),
                new MimoAdListener() {
                    public void onAdClick() {
                        // 插屏广告内容被用户点击时回调
                    }

                    public void onAdDismissed() {
                        // 插屏广告消失时回调
                    }

                    public void onAdFailed(String msg) {
                        // 插屏广告加载失败回调
                    }

                    public void onAdLoaded(int size) {
                        // 插屏广告加载成功后显示
                        try {
                            s_interstitialAd.show();
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    public void onAdPresent() {
                        // 插屏广告显示时回调
                    }

                    public void onStimulateSuccess() {
                        // 插屏广告满足激励条件时回调
                    }
                },
                AdType.AD_INTERSTITIAL
            );
            s_interstitialAd.load(fullId);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
		}
		
    }

    /**
     * Catches runtime errors from the ad SDK so the UI-thread runnable does not throw.
     */
    private static void showFullScreenAd() {
        try {
            do_showFullScreenAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * The reference is cleared even if recycle throws, so the next show or preload always builds a
	 * new worker.
	 */
	private static void hideFullScreenAd() {
        if (s_interstitialAd != null) {
            try {
                s_interstitialAd.recycle();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
			}
			
			s_interstitialAd = null;
		}
	}

	/**
	 * Loads without showing, and all listener methods are empty. A later showAds(1) finds
	 * isReady() true and calls show().
	 */
	private static void do_preloadFullScreenAd() {
		if (fullId == null || fullId.isEmpty()) {
			Log.e(TAG, "fullId is null.");
			return;
		}
		try {
			s_interstitialAd = AdWorkerFactory.getAdWorker(OpenSDK.s_activity, (ViewGroup)OpenSDK.s_activity.getWindow().getDecorView(), new MimoAdListener() {
				public void onAdPresent() {}

				public void onStimulateSuccess() {}

				public void onAdLoaded(int size) {}

				public void onAdFailed(String msg) {}

				public void onAdClick() {}

				public void onAdDismissed() {}
			}, AdType.AD_INTERSTITIAL);

			s_interstitialAd.load(fullId);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Recycles any earlier interstitial first, so at most one worker is held.
	 */
	private static void preloadFullScreenAd() {
		try {
			hideFullScreenAd();
			do_preloadFullScreenAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Every call first tears down the previous banner and its window. s_container is therefore
     * null, and a new window is added each time.
     */
    private static void showBannerAd() {
        hideBannerAd();

        if (bannerId == null || bannerId.isEmpty()) {
            Log.e(TAG, "bannerId is null.");
            return;
        }

        if (s_wm == null)
            s_wm = (WindowManager) OpenSDK.s_activity.getSystemService(Context.WINDOW_SERVICE);

        if (s_container == null) {
            // updateAdView(0) at once replaces these params with wrap-content and centered, and
            // load or present then moves the banner to bannerPos.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            s_container = new FrameLayout(OpenSDK.s_activity);
            s_wm.addView(s_container, params);
            updateAdView(0);
        }

        try {
            s_bannerAd = AdWorkerFactory.getAdWorker(OpenSDK.s_activity, s_container, new MimoAdListener() {
                public void onAdClick() {
                    // Banner广告被用户点击时回调
                }

                public void onAdDismissed() {
                    // Banner广告消失时回调
                }

                public void onAdFailed(String msg) {
                    // Banner广告加载失败回调
                }

                // onAdLoaded and onAdPresent both reapply the configured position on the UI
                // thread.
                public void onAdLoaded(int size) {
                    OpenSDK.s_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateAdView(bannerPos);
                        }
                    });
                }

                public void onAdPresent() {
                    OpenSDK.s_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateAdView(bannerPos);
                        }
                    });
                }

                public void onStimulateSuccess() {
                    // Banner广告满足激励条件时回调
                }
            }, AdType.AD_BANNER);
            s_bannerAd.loadAndShow(bannerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions 0 to 6 map to center, top, top-start, top-end, bottom, bottom-start and
     * bottom-end, and any other value sets no gravity. For example, the default 4 gives bottom.
     * Needs both s_wm and s_container to be non-null.
     */
    private static void updateAdView(int pos) {
		WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
		layout.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		layout.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layout.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        switch (pos) {
            case 0:
                layout.gravity = Gravity.CENTER;
                break;
            case 1:
                layout.gravity = Gravity.TOP;
                break;
            case 2:
                layout.gravity = Gravity.START | Gravity.TOP;
                break;
            case 3:
                layout.gravity = Gravity.TOP | Gravity.END;
                break;
            case 4:
                layout.gravity = Gravity.BOTTOM;
                break;
            case 5:
                layout.gravity = Gravity.START | Gravity.BOTTOM;
                break;
            case 6:
                layout.gravity = Gravity.BOTTOM | Gravity.END;
                break;
        }

        s_wm.updateViewLayout(s_container, layout);
	}

	/**
	 * Does nothing when no banner is shown, because of the null checks. Otherwise it recycles the
	 * worker, empties and detaches the container and clears both references.
	 */
	private static void hideBannerAd() {
        if (s_bannerAd != null) {
            try {
                s_bannerAd.recycle();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
			}
			
			s_bannerAd = null;
		}
        
        if (s_container != null) {
			s_container.removeAllViews();

			if (s_wm != null)
				s_wm.removeView(s_container);

			s_container.destroyDrawingCache();
			s_container = null;
		}
	}
}
