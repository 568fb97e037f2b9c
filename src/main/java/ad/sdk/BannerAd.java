/*
 * Public banner handle that starts a load through the shared BannerManager as soon as it is built,
 * then shows the banner stored under the same ad id on the UI thread.
 */
package ad.sdk;

import android.app.Activity;

import ad.util.ThreadUtils;
import ad.sdk.listener.BannerListener;
import app.ads.banner.BannerManager;

/**
 * 对外暴露的横幅广告类
 */
public class BannerAd {
    private String adId = "";

    public BannerAd(Activity activity, String adId, BannerListener listener) {
        this.adId = adId;
        load(activity, adId, listener);
    }

    private void load(Activity activity, String adId, BannerListener listener) {
        BannerManager.getInstance().load(activity, adId, listener);
    }

    /**
     * Safe to call from any thread; the manager call is posted to the UI thread.
     */
    public void show() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BannerManager.getInstance().show(adId);
            }
        });
    }
}
