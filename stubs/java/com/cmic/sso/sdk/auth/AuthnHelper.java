/*
 * Results come only from the SIM operator code and line number on the device. setOverTime and
 * setDebugMode are stored, but nothing here reads them. The SDK, by contrast, applies that timeout
 * to its requests and asks the operator's gateway over mobile data.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmic.sso.sdk.view.AuthThemeConfig;
import com.cmic.sso.sdk.view.LoginAuthActivity;
import com.cmic.sso.sdk.view.LoginPageInListener;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.carrier.CarrierGateway;

/**
 * Stand-in for China Mobile's one-click login SDK (not served; the operator's gateway is not
 * reachable here). It reads the network and SIM operator from the device; getPhoneInfo answers
 * 103000 when a mobile operator is known, else 200022 (no mobile network); loginAuth opens the
 * stand-in auth page, whose login button gets a one-time token for the SIM's phone number from
 * the operator's gateway (stubs.carrier.CarrierGateway; code 103000, or 200022 without a number)
 * and whose back key answers 200020.
 */
public class AuthnHelper {

    public static final String CODE_SUCCESS = "103000";
    public static final String CODE_PAGE_SHOWN = "200087";
    public static final int CODE_NO_MOBILE_NETWORK = 200022;
    public static final int CODE_PAGE_CLOSED = 200020;

    private static AuthnHelper instance;
    private static boolean debugMode;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long overTime = 8000L;
    private LoginPageInListener pageInListener;
    private AuthThemeConfig themeConfig;
    private TokenListener pendingListener;
    private int pendingRequestCode;

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper(context);
        }
        return instance;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setOverTime(long overTime) {
        this.overTime = overTime;
    }

    public void setPageInListener(LoginPageInListener listener) {
        this.pageInListener = listener;
    }

    public void setAuthThemeConfig(AuthThemeConfig config) {
        this.themeConfig = config;
    }

    public AuthThemeConfig getAuthThemeConfig() {
        return themeConfig;
    }

    /** {"networktype": 0 none, 1 mobile data, 2 wifi; "operatortype": 0 unknown, 1 CMCC, 2 CUCC, 3 CTCC}. */
    public JSONObject getNetworkType(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("networktype", String.valueOf(networkType(context)));
            json.put("operatortype", String.valueOf(operatorType(context)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static int networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }

    private static int operatorType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getSimOperator() : null;
        if (TextUtils.isEmpty(operator)) {
            return 0;
        }
        switch (operator) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return 1;
            case "46001": case "46006": case "46009":
                return 2;
            case "46003": case "46005": case "46011":
                return 3;
            default:
                return 0;
        }
    }

    private static String phoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public void getPhoneInfo(String appId, String appKey, final TokenListener listener, final int requestCode) {
        final JSONObject result = new JSONObject();
        try {
            // Only the app id, the key and a known SIM operator are checked, so this stub answers
            // 103000 even when mobile data is off or Wi-Fi is the active network. The SDK's
            // prefetch needs a mobile data connection.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || operatorType(context) == 0) {
                result.put("resultCode", CODE_NO_MOBILE_NETWORK);
                result.put("desc", "no mobile network");
            } else {
                result.put("resultCode", Integer.parseInt(CODE_SUCCESS));
                result.put("desc", "true");
                result.put("phoneFlag", "true");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(listener, requestCode, result);
    }

    public void loginAuth(String appId, String appKey, TokenListener listener, int requestCode) {
        pendingListener = listener;
        pendingRequestCode = requestCode;
        Intent intent = new Intent(context, LoginAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Called by the stand-in auth page once it shows. */
    public void onPageShown() {
        if (pageInListener != null) {
            pageInListener.onLoginPageInComplete(CODE_PAGE_SHOWN, new JSONObject());
        }
    }

    /** Called by the stand-in auth page: login pressed (true) or page closed (false). */
    public void onAuthFinished(boolean login) {
        TokenListener listener = pendingListener;
        pendingListener = null;
        JSONObject result = new JSONObject();
        try {
            String phone = login ? phoneNumber(context) : null;
            if (login && TextUtils.isEmpty(phone)) {
                result.put("resultCode", CODE_NO_MOBILE_NETWORK);
                result.put("desc", "no phone number");
            } else if (login) {
                result.put("resultCode", Integer.parseInt(CODE_SUCCESS));
                result.put("token", CarrierGateway.issueToken(phone));
                result.put("authType", "2");
                result.put("authTypeDes", "gateway");
            } else {
                result.put("resultCode", CODE_PAGE_CLOSED);
                result.put("desc", "auth page closed");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(listener, pendingRequestCode, result);
    }

    public void quitAuthActivity() {
        LoginAuthActivity.finishCurrent();
    }

    private void post(final TokenListener listener, final int requestCode, final JSONObject result) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(requestCode, result);
            }
        });
    }
}
