/*
 * Stand-in for the face-verify SDK (com.tencent.cloud.huiyansdkface.*): its log-in with a
 * verification's parameters and its face scan. No camera is used. The log-in fails when the
 * parameters are missing, or with the error a test set (setLoginError); the scan finds what a test
 * set (setScanOutcome), and without that the player leaves the scan. Answers come on the main
 * thread, as the SDK's own screens give them.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk instance = new WbCloudFaceVerifySdk();

    private static volatile WbFaceError loginError;
    private static volatile WbFaceVerifyResult scanOutcome;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The parameters of the verification logged in, null before a log-in and after release.
     */
    private Bundle session;

    public static WbCloudFaceVerifySdk getInstance() {
        return instance;
    }

    /**
     * Test setting: the error of the next log-ins, null for none.
     */
    public static void setLoginError(WbFaceError error) {
        loginError = error;
    }

    /**
     * Test setting: what the next scans find, null for a scan the player leaves.
     */
    public static void setScanOutcome(WbFaceVerifyResult outcome) {
        scanOutcome = outcome;
    }

    public void initSdk(Context context, Bundle params, final WbCloudFaceVerifyLoginListener listener) {
        final WbFaceError error;
        if (context == null || params == null || params.isEmpty()) {
            error = new WbFaceError(WbFaceError.DOMAIN_PARAMS, "11000", "传入参数为空", "no context or no parameters");
        } else {
            error = loginError;
        }
        session = error == null ? params : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed(error);
                }
            }
        });
    }

    /**
     * The context is ignored and no screen is opened in this stub, unlike the face-verify SDK,
     * which starts its own scan screen from this context before it answers.
     */
    public void startWbFaceVerifySdk(Context context, final WbCloudFaceVerifyResultListener listener) {
        final WbFaceVerifyResult outcome;
        if (session == null) {
            outcome = WbFaceVerifyResult.failed(new WbFaceError(WbFaceError.DOMAIN_PARAMS, "11001", "未登录", "initSdk has not succeeded"));
        } else if (scanOutcome != null) {
            outcome = scanOutcome;
        } else {
            outcome = WbFaceVerifyResult.failed(new WbFaceError(WbFaceError.DOMAIN_PROCESS, "41000", "用户取消", "the player left the scan"));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(outcome);
            }
        });
    }

    public void release() {
        session = null;
    }
}
