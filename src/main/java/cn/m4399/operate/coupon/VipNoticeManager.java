/*
 * Requests a VIP upgrade notice from the server and shows it in a VipUpgradeDialog, or starts the
 * VIP coupon flow when no notice comes back. canShowNotice is passed to the dialog as its
 * showCoupon flag and also decides whether that fallback runs; timeoutTask clears it and then
 * requests again. On success, any pending timeoutTask is removed from the main-thread handler. The
 * dialog's host is the weakly held currentActivity if it is still alive, otherwise DeviceManager's
 * activity, and the stale reference is then cleared.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipNoticeManager {
    /**
     * Bound to the main looper, so timeoutTask runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true. Once false, a shown notice won't open coupons afterward, and a failed request
     * won't fall back to them.
     */
    public boolean canShowNotice = true;
    /**
     * Static and weak: all managers share it, and it does not keep the activity alive.
     */
    private static WeakReference<Activity> currentActivity;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Timeout.
            canShowNotice = false;
            // Requesting again after the flag is cleared still shows a notice, but with coupons
            // turned off.
            requestNotice();
        }
    };

    static class NoticeData implements JsonModel {
        String title;
        String tips;
        JSONArray content;
        String buttonName;
        String buttonUrl;

        @Override
        public boolean isSuccess(int code, JSONObject originalData) {
            // Success needs code 200 and a non-empty "result", checked with JsonChecker.
            return new JsonChecker()
                    .requireValue(200, "code")
                    .requireNonEmpty("result")
                    .check(originalData);
        }

        @Override
        public void parse(JSONObject data) {
            title = data.optString("title");
            tips = data.optString("tips");
            // Each entry of this array becomes one grid item in the upgrade dialog.
            content = data.optJSONArray("content");
            JSONObject button = data.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
                buttonUrl = button.optString("url");
            }
        }
    }

    public void requestNotice() {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        RequestBuilder
                .newPost()
                .setUrl("https://api.example/openapiv2/boxVip-notice.html")
                .addBodyParams(params)
                .enqueueTyped(NoticeData.class,
                        new Callback<NoticeData>() {
                            @Override
                            public void onResult(Result<NoticeData> result) {
                                if (result.isSuccess()) {
                                    // A successful answer cancels any pending timeout so it can't
                                    // clear canShowNotice afterward.
                                    handler.removeCallbacks(timeoutTask);
                                    // Prefer the current activity.
                                    if (currentActivity == null || !ActivityUtils.isAlive(currentActivity.get())) {
                                        new VipUpgradeDialog(
                                                DeviceManager.getInstance().getActivity(),
                                                result.data(),
                                                canShowNotice)
                                                .show();
                                        // Clears the dead reference so later results go straight
                                        // to DeviceManager's activity.
                                        if (currentActivity != null) {
                                            currentActivity.clear();
                                        }
                                    } else {
                                        new VipUpgradeDialog(
                                                currentActivity.get(),
                                                result.data(),
                                                canShowNotice)
                                                .show();
                                    }
                                } else if (canShowNotice) {
                                    // Show VIP coupon if there's any. Otherwise, close the coupon window.
                                    VipCouponHelper.showVipCoupon();
                                }
                            }
                        });
    }
}
