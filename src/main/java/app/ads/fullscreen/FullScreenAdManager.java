package app.ads.fullscreen;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ad.sdk.channel.Channels;
import ad.sdk.config.AdConfig;
import ad.sdk.listener.FullScreenListener;
import ad.sdk.message.AdMessages;
import ad.sdk.position.PositionManager;
import ad.util.Log2;
import ad.util.ThreadUtils;
import app.ads.fullscreen.contract.FullScreenAd;
import app.ads.fullscreen.impl.GdtFullScreenAd;
import app.ads.fullscreen.impl.TtFullScreenAd;

/**
 * Loads and shows the full-screen video ads of the game's ad positions. A position is served by
 * the first of its slots whose channel has an ad here (GDT, Toutiao), with one ad object per
 * position and channel, so each position is throttled on its own. A position is ready from its
 * ad's load until it is shown; the ad reloads by itself after close.
 */
public abstract class FullScreenAdManager {
    private static final String AD_TYPE = "Full Screen Video";

    private final Map<String, FullScreenAd> ads = new ConcurrentHashMap<>();
    /** Per position id: the ad and config of its last load, which show uses. */
    private final Map<String, FullScreenAd> lastAds = new ConcurrentHashMap<>();
    private final Map<String, AdConfig> lastConfigs = new ConcurrentHashMap<>();
    private final Set<String> ready = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * @param timeoutMillis when more than 0, the listener gets an error if the ad has not loaded
     *                      by then (a later load still makes the position ready)
     */
    public void load(Activity activity, String adId, int timeoutMillis, final FullScreenListener listener) {
        AdConfig config = PositionManager.findConfig(adId, Channels.GDT, Channels.TOUTIAO);
        if (config == null) {
            final String message = AdMessages.formatError(AD_TYPE, "no ad position " + adId);
            Log2.warn("FullScreenAdManager", message);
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
        String key = config.channel + '_' + adId;
        FullScreenAd ad = ads.get(key);
        if (ad == null) {
            ad = Channels.GDT.equals(config.channel) ? new GdtFullScreenAd() : new TtFullScreenAd();
            ads.put(key, ad);
        }
        lastAds.put(adId, ad);
        lastConfigs.put(adId, config);
        int orientation = activity.getResources().getConfiguration().orientation;
        ad.load(activity, config, orientation, new ReadyTracker(adId, listener, timeoutMillis));
    }

    public boolean isReady(String adId) {
        return ready.contains(adId);
    }

    /**
     * Shows the ad of the position's last load; errors go to that load's listener.
     */
    public void show(Activity activity, String adId) {
        FullScreenAd ad = lastAds.get(adId);
        if (ad == null) {
            Log2.warn("FullScreenAdManager", "show before any load of " + adId);
            return;
        }
        ad.show(activity, lastConfigs.get(adId));
    }

    /** Keeps the position's ready state and forwards every event to the game's listener. */
    private class ReadyTracker implements FullScreenListener, Runnable {
        private final String adId;
        private final FullScreenListener listener;

        ReadyTracker(String adId, FullScreenListener listener, int timeoutMillis) {
            this.adId = adId;
            this.listener = listener;
            if (timeoutMillis > 0) {
                ThreadUtils.runOnUiThread(this, timeoutMillis);
            }
        }

        /** The load timed out. */
        @Override
        public void run() {
            onAdError(AdMessages.formatError(AD_TYPE, "load timed out"));
        }

        @Override
        public void onAdLoaded() {
            ThreadUtils.cancel(this);
            ready.add(adId);
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdShow() {
            ready.remove(adId);
            if (listener != null) {
                listener.onAdShow();
            }
        }

        @Override
        public void onAdError(String message) {
            ThreadUtils.cancel(this);
            if (listener != null) {
                listener.onAdError(message);
            }
        }

        @Override
        public void onAdClose() {
            if (listener != null) {
                listener.onAdClose();
            }
        }

        @Override
        public void onAdComplete(boolean skipped) {
            if (listener != null) {
                listener.onAdComplete(skipped);
            }
        }

        @Override
        public void onAdVideoBarClick() {
            if (listener != null) {
                listener.onAdVideoBarClick();
            }
        }
    }
}
