/*
 * Static gate in front of a check request. The first call queries the check endpoint; once it
 * succeeds, every later call goes straight to tryGrant. tryGrant grants only when no cooldown
 * runs, then starts a new one. A failed check still reports SUCCESS with a network-error toast and
 * leaves checked false, so the next call queries again. While a request is in flight, further
 * calls return without calling back.
 */
package cn.m4399.operate;

import android.os.CountDownTimer;

import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

/**
 * 控制请求检查接口的频率：两次请求间隔不低于 15s，之后每次增加 5s，最多 30s
 */
public class RequestThrottle {
    /**
     * Non-null from startCooldown until the countdown finishes.
     */
    private static CountDownTimer cooldownTimer;
    private static int remainingSeconds;
    /**
     * Raised by one at the end of each completed cooldown and capped at 3.
     */
    private static int failCount;
    private static boolean checked;
    private static boolean requesting;

    public static void requestAccess(Callback<Void> onResult) {
        if (checked) {
            tryGrant(onResult);
            return;
        }

        if (requesting) return;
        requesting = true;

        RequestBuilder.newGet()
                .setUrl("https://m.api-host.example/openapiv2/check.html")
                .enqueueCallback(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> response) {
                        requesting = false;

                        if (response.isSuccess()) {
                            checked = true;
                            tryGrant(onResult);
                        } else {
                            checked = false;

                            onResult.onResult(Result.SUCCESS);
                            Navigator.show(ResUtils.string("m4399_ope_network_error"));
                        }
                    }
                });
    }

    private static void tryGrant(Callback<Void> onResult) {
        checked = true;

        // Either a positive countdown or a live timer means a cooldown is running, so the call is
        // refused with FAILED.
        if (remainingSeconds > 0 || cooldownTimer != null) {
            onResult.onResult(Result.FAILED);
            Navigator.show(ResUtils.string("m4399_ope_main_retry_request_frequent"));
            return;
        }

        // After the first cooldown, each grant also shows the request-error toast.
        if (failCount > 0) {
            Navigator.show(ResUtils.string("m4399_ope_request_error"));
        }

        startCooldown();
        onResult.onResult(Result.SUCCESS);
    }

    private static void startCooldown() {
        // For example, failCount 0 gives 15 s, 1 gives 20 s, 2 gives 25 s and 3 gives 30 s, the
        // cap.
        remainingSeconds = 15 + failCount * 5;

        cooldownTimer = new CountDownTimer(remainingSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingSeconds--;
            }

            @Override
            public void onFinish() {
                failCount = failCount < 3 ? (failCount + 1) : failCount;

                // Clearing the timer and the count lets the next tryGrant pass.
                cooldownTimer.cancel();
                cooldownTimer = null;
                remainingSeconds = 0;
            }
        };
        cooldownTimer.start();
    }
}
