/*
 * Public rewarded-ad handle that loads through the shared RewardManager on construction, then
 * delegates readiness checks and UI-thread display to that manager by ad id.
 */
package ad.sdk;

import android.app.Activity;

import ad.util.ThreadUtils;
import ad.sdk.listener.RewardListener;
import app.ads.reward.RewardManager;

/**
 * 对外暴露的激励广告类
 */
public class RewardAd {
    private String adId = "";
    private Activity activity;
    private RewardListener listener;

    public RewardAd(Activity activity, String adId, RewardListener listener) {
        this.activity = activity;
        this.adId = adId;
        this.listener = listener;
        load();
    }

    private void load() {
        RewardManager.getInstance().load(activity, adId, listener);
    }

    public boolean isReady() {
        // Readiness comes entirely from the manager's state for this ad id.
        return RewardManager.getInstance().isReady(adId);
    }

    public void show() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread with the activity captured at construction.
                RewardManager.getInstance().show(activity, adId);
            }
        });
    }
}
