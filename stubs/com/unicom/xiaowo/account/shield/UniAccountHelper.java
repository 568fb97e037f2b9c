/*
 * Stand-in for the Unicom one-key login SDK (com.unicom.xiaowo.account.shield.*, version 5.2.2):
 * its start and its pre-login. The pre-login answers from what the device reports, as the carrier
 * would see it: the SIM (none, or not a Unicom one), whether the data goes over the mobile network,
 * and the SIM's number, which it gives back masked with a fresh access code. A test sets these
 * through the system services (TelephonyManager, ConnectivityManager).
 */
package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import stub.StubSim;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UniAccountHelper {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NOT_INITIALISED = 1;
    public static final int CODE_NO_SIM = 2;
    public static final int CODE_NOT_UNICOM = 3;
    public static final int CODE_NO_MOBILE_DATA = 4;
    public static final int CODE_NO_NUMBER = 5;
    /** How long an access code stays good, in seconds. */
    public static final int EXPIRES_SECONDS = 180;

    private static final List<String> UNICOM_OPERATORS = Arrays.asList("46001", "46006", "46009");
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private String appSecret;

    private UniAccountHelper() {
    }

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret) {
        this.context = context == null ? null : context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Answers on the main thread, after the call returns.
     */
    public void login(int timeoutMillis, final ResultListener listener) {
        // timeoutMillis is ignored in this stub, which answers from the device's SIM and network
        // state without any request, unlike the Unicom SDK, which sends the pre-login to the
        // carrier and gives up after that many milliseconds.
        final String answer = preLogin();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(answer);
            }
        });
    }

    private String preLogin() {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            return answer(CODE_NOT_INITIALISED, "SDK 未初始化", null);
        }
        switch (StubSim.check(context, UNICOM_OPERATORS)) {
            case StubSim.NO_SIM:
                return answer(CODE_NO_SIM, "未检测到 SIM 卡", null);
            case StubSim.OTHER_CARRIER:
                return answer(CODE_NOT_UNICOM, "非联通 SIM 卡", null);
            case StubSim.NO_MOBILE_DATA:
                return answer(CODE_NO_MOBILE_DATA, "请开启移动数据网络", null);
            case StubSim.NO_NUMBER:
                return answer(CODE_NO_NUMBER, "取号失败", null);
            default:
                break;
        }
        String number = StubSim.lineNumber(context);
        JSONObject data = new JSONObject();
        try {
            data.put("accessCode", UUID.randomUUID().toString().replace("-", ""))
                    .put("mobile", StubSim.mask(number))
                    .put("expires", EXPIRES_SECONDS)
                    .put("msgId", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer(CODE_SUCCESS, "success", data);
    }


    private static String answer(int code, String message, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", code)
                    .put("resultMsg", message)
                    .put("traceId", UUID.randomUUID().toString())
                    .put("operatorType", "CU");
            if (data != null) {
                json.put("resultData", data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
