/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*, version 3.8.12):
 * its start, its pre-login and its auth page. The pre-login answers from what the device reports, as
 * the carrier's gateway would see it: the SIM (none, or not a China Telecom one), whether the data
 * goes over the mobile network, and the SIM's number; it keeps the number masked with a fresh access
 * code, good for EXPIRES_MILLIS. The auth page (ui.AuthActivity) shows that masked number, and its
 * login hands the access code back with a fresh auth code, once. A test sets the device through the
 * system services (TelephonyManager, ConnectivityManager) and drives the page's views.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import java.lang.ref.WeakReference;
import stub.StubSim;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CtAuth {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NOT_INITIALISED = 80103;
    public static final int CODE_NO_PRE_LOGIN = 80104;
    public static final int CODE_NO_SIM = 80004;
    public static final int CODE_NOT_TELECOM = 80005;
    public static final int CODE_NO_MOBILE_DATA = 80006;
    public static final int CODE_NO_NUMBER = 80007;
    /** The user left the auth page. */
    public static final int CODE_CANCELLED = 80200;
    /** The user chose another way to log in. */
    public static final int CODE_OTHER_WAY = 80201;
    /** How long an access code stays good. */
    public static final long EXPIRES_MILLIS = 10 * 60 * 1000L;

    private static final List<String> TELECOM_OPERATORS = Arrays.asList("46003", "46005", "46011");
    private static final CtAuth INSTANCE = new CtAuth();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private String appSecret;
    private String accessCode;
    private String maskedNumber;
    private long expiredTime;
    private AuthPageConfig pageConfig;
    private AuthViewConfig viewConfig;
    private ResultListener authListener;
    private WeakReference<Activity> authPage = new WeakReference<>(null);

    private CtAuth() {
    }

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The debug flag is ignored in this stub; in the real SDK it turns the SDK's own logging on or
     * off.
     */
    public void init(Context context, String appId, String appSecret, boolean debug) {
        this.context = context == null ? null : context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Answers on the main thread, after the call returns.
     */
    public void requestPreLogin(CtSetting setting, final ResultListener listener) {
        // The setting is never read here, because the answer comes from the device at once. The
        // real SDK sends the pre-login request to the carrier's gateway and uses these timeouts
        // for it.
        final String answer = preLogin();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(answer);
            }
        });
    }

    /**
     * Opens the auth page over the activity; without a pre-login that is still good, answers
     * CODE_NO_PRE_LOGIN instead. The page's outcome goes to the listener.
     */
    public void openAuthActivity(Activity activity, AuthPageConfig page, AuthViewConfig view,
                                 ResultListener listener) {
        if (!isPreLoginValid()) {
            listener.onResult(answer(CODE_NO_PRE_LOGIN, "未预取号或预取号已过期", null));
            return;
        }
        pageConfig = page;
        viewConfig = view;
        authListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
        activity.overridePendingTransition(page.startEnterAnim, page.startExitAnim);
    }

    public void finishAuthActivity() {
        Activity page = authPage.get();
        if (page != null && !page.isFinishing()) {
            page.finish();
        }
        authPage.clear();
    }

    // For the stand-in's own pages.

    public AuthPageConfig getPageConfig() {
        return pageConfig;
    }

    public AuthViewConfig getViewConfig() {
        return viewConfig;
    }

    public String getMaskedNumber() {
        return maskedNumber;
    }

    public void attachPage(Activity page) {
        authPage = new WeakReference<>(page);
    }

    /**
     * The user confirmed the login on the page: the access code of the pre-login goes back with a
     * fresh auth code, and the pre-login is spent.
     */
    public void confirmLogin() {
        String answer;
        if (isPreLoginValid()) {
            JSONObject data = new JSONObject();
            try {
                data.put("accessCode", accessCode)
                        .put("authCode", UUID.randomUUID().toString().replace("-", ""))
                        .put("expiredTime", expiredTime)
                        .put("operatorType", "CT");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer = answer(CODE_SUCCESS, "success", data);
        } else {
            answer = answer(CODE_NO_PRE_LOGIN, "未预取号或预取号已过期", null);
        }
        accessCode = null;
        expiredTime = 0;
        deliver(answer);
    }

    /**
     * The page ended without a login: CODE_CANCELLED or CODE_OTHER_WAY.
     */
    public void endLogin(int code, String message) {
        deliver(answer(code, message, null));
    }

    private void deliver(String answer) {
        ResultListener listener = authListener;
        if (listener != null) {
            listener.onResult(answer);
        }
    }

    private boolean isPreLoginValid() {
        return accessCode != null && System.currentTimeMillis() < expiredTime;
    }

    private String preLogin() {
        accessCode = null;
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            return answer(CODE_NOT_INITIALISED, "SDK 未初始化", null);
        }
        switch (StubSim.check(context, TELECOM_OPERATORS)) {
            case StubSim.NO_SIM:
                return answer(CODE_NO_SIM, "未检测到 SIM 卡", null);
            case StubSim.OTHER_CARRIER:
                return answer(CODE_NOT_TELECOM, "非电信 SIM 卡", null);
            case StubSim.NO_MOBILE_DATA:
                return answer(CODE_NO_MOBILE_DATA, "请开启移动数据网络", null);
            case StubSim.NO_NUMBER:
                return answer(CODE_NO_NUMBER, "取号失败", null);
            default:
                break;
        }
        String number = StubSim.lineNumber(context);
        accessCode = UUID.randomUUID().toString().replace("-", "");
        maskedNumber = StubSim.mask(number);
        expiredTime = System.currentTimeMillis() + EXPIRES_MILLIS;
        JSONObject data = new JSONObject();
        try {
            data.put("accessCode", accessCode)
                    .put("expiredTime", expiredTime)
                    .put("operatorType", "CT");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer(CODE_SUCCESS, "success", data);
    }


    private static String answer(int code, String message, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code)
                    .put("msg", message)
                    .put("reqId", UUID.randomUUID().toString());
            if (data != null) {
                json.put("data", data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
