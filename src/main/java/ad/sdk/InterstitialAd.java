/*
 * Public interstitial handle that keeps the activity, ad id, timeout and listener, and starts a
 * load through the shared InterstitialManager on construction. Readiness checks and display are
 * delegated to that manager by ad id, with show posted to the UI thread.
 */
package ad.sdk;

import android.app.Activity;

import ad.util.ThreadUtils;
import ad.sdk.listener.FullScreenListener;
import app.ads.interstitial.InterstitialManager;

/**
 * 对外暴露的插屏广告类
 */
public class InterstitialAd {
    private String adId = "";
    private Activity activity;
    private FullScreenListener listener;
    private int timeout;

    public InterstitialAd(Activity activity, String adId, int timeout, FullScreenListener listener) {
        this.activity = activity;
        this.adId = adId;
        this.listener = listener;
        this.timeout = timeout;
        load();
    }

    private void load() {
        InterstitialManager.getInstance().load(activity, adId, timeout, listener);
    }

    public boolean isReady() {
        // Answers from the manager's state for this ad id; the handle itself keeps no load state.
        return InterstitialManager.getInstance().isReady(adId);
    }

    public void show() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the activity given at construction, not the one current when show is
                // called.
                InterstitialManager.getInstance().show(activity, adId);
            }
        });
    }
}
