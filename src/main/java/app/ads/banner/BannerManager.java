/*
 * A singleton that keeps one GdtBannerAd per position id. load finds the position's slot on
 * Channels.GDT through PositionManager, creates the banner for that id the first time and reuses
 * it afterwards. show asks the existing banner to attach itself. When there is no such slot, load
 * only posts the error to the listener on the UI thread.
 */
package app.ads.banner;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ad.sdk.channel.Channels;
import ad.sdk.config.AdConfig;
import ad.sdk.listener.BannerListener;
import ad.sdk.message.AdMessages;
import ad.sdk.position.PositionManager;
import ad.util.Log2;
import ad.util.ThreadUtils;

/**
 * The banner ads: one banner per position, served by the first of its slots on a channel that
 * has banners here (GDT).
 */
public class BannerManager {
    private static final BannerManager INSTANCE = new BannerManager();

    private final Map<String, GdtBannerAd> banners = new ConcurrentHashMap<>();

    public static BannerManager getInstance() {
        return INSTANCE;
    }

    public void load(Activity activity, String adId, final BannerListener listener) {
        AdConfig config = PositionManager.findConfig(adId, Channels.GDT);
        if (config == null) {
            // For example, a missing id "home" gives "Banner error: no banner position home".
            final String message = AdMessages.formatError(GdtBannerAd.AD_TYPE, "no banner position " + adId);
            Log2.warn("BannerManager", message);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdError(message);
                    }
                }
            });
            return;
        }
        // Reusing one banner per id means each new load replaces the activity, slot and listener
        // held by it.
        GdtBannerAd banner = banners.get(adId);
        if (banner == null) {
            banner = new GdtBannerAd();
            banners.put(adId, banner);
        }
        banner.load(activity, config, listener);
    }

    /**
     * Puts the loaded banner at the bottom of its activity; errors go to the load's listener.
     */
    public void show(String adId) {
        GdtBannerAd banner = banners.get(adId);
        if (banner == null) {
            // A show before any load is only logged, since no listener exists yet to tell.
            Log2.warn("BannerManager", "show before any load of " + adId);
            return;
        }
        banner.show();
    }
}
