/*
 * Wraps one UnifiedBannerView for a position and acts as its listener. load stores the activity,
 * slot and listener and refuses throttled loads. loadAd then checks for the SDK class and replaces
 * any previous view with a new one that loads. onADReceive marks the banner loaded so show can
 * place it at the bottom of the activity's content. Every event is passed on through deliver, and
 * a close detaches the view and starts the next load.
 */
package app.ads.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import ad.sdk.config.AdConfig;
import ad.sdk.listener.BannerListener;
import ad.sdk.message.AdMessages;
import ad.sdk.report.AdReporter;
import ad.sdk.throttle.RateLimiter;
import ad.util.ClassUtils;
import ad.util.Log2;
import ad.util.ThreadUtils;

/**
 * A GDT banner of one position. Events reach the game's listener on the UI thread and are reported
 * with type "1"; after close the banner leaves the screen and loads again.
 */
class GdtBannerAd extends RateLimiter implements UnifiedBannerADListener {
    static final String AD_TYPE = "Banner";
    private static final String REPORT_TYPE = "1";
    private static final String SDK_CLASS = "com.qq.e.ads.banner2.UnifiedBannerView";

    /**
     * These fields are replaced on every load, so the view's callbacks report against the latest
     * slot and listener.
     */
    private Activity activity;
    private AdConfig adConfig;
    private BannerListener listener;
    private UnifiedBannerView bannerView;
    private boolean loaded;

    void load(Activity activity, AdConfig config, BannerListener listener) {
        this.activity = activity;
        this.adConfig = config;
        this.listener = listener;
        // A throttled load goes through error, so it is reported and the listener gets onAdError
        // with the refusal text, while the current view is kept.
        if (isThrottled(config.throttleInterval)) {
            error(AdMessages.throttledMessage(config.throttleInterval));
            return;
        }
        loadAd();
    }

    private void loadAd() {
        // This is checked before UnifiedBannerView is touched, so an app built without that SDK
        // gets an error instead of a class loading failure.
        if (!ClassUtils.classExists(SDK_CLASS)) {
            error(AdMessages.formatError(AD_TYPE, AdMessages.missingSdkDetail(SDK_CLASS)));
            return;
        }
        // The old view is detached and destroyed before a new one is made, so a shown banner
        // disappears while the next one loads.
        if (bannerView != null) {
            ViewGroup oldParent = (ViewGroup) bannerView.getParent();
            if (oldParent != null) {
                oldParent.removeView(bannerView);
            }
            bannerView.destroy();
        }
        // loaded stays false until onADReceive, so a show in between reports "AD not ready now!".
        loaded = false;
        bannerView = new UnifiedBannerView(activity, adConfig.unitId, this);
        bannerView.loadAD();
    }

    void show() {
        if (bannerView == null || !loaded) {
            error(AdMessages.formatError(AD_TYPE, "AD not ready now!"));
            return;
        }
        // Only a view with no parent is added, so calling show twice does not add it twice.
        if (bannerView.getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    @Override
    public void onADReceive() {
        loaded = true;
        deliver(Event.LOADED, null);
    }

    @Override
    public void onNoAD(AdError error) {
        // A null AdError still ends as an error, with a fixed text.
        error(error == null ? "no ad filling"
                : AdMessages.formatErrorWithCode(AD_TYPE, error.getErrorCode(), error.getErrorMsg()));
    }

    @Override
    public void onADExposure() {
        AdReporter.reportShow(adConfig, REPORT_TYPE);
        deliver(Event.SHOW, null);
    }

    @Override
    public void onADClicked() {
        AdReporter.reportClick(adConfig, REPORT_TYPE);
        deliver(Event.CLICK, null);
    }

    @Override
    public void onADClosed() {
        ViewGroup parent = (ViewGroup) bannerView.getParent();
        if (parent != null) {
            parent.removeView(bannerView);
        }
        AdReporter.reportClose(adConfig, REPORT_TYPE);
        deliver(Event.CLOSE, null);
        // Loading again right after the close keeps a banner ready for the next show. This reload
        // does not pass through load's throttle check.
        loadAd();
    }

    private void error(String message) {
        Log2.error("GdtBannerAd", message);
        AdReporter.reportError(adConfig, REPORT_TYPE);
        deliver(Event.ERROR, message);
    }

    private enum Event { LOADED, SHOW, ERROR, CLICK, CLOSE }

    private void deliver(final Event event, final String message) {
        // The listener is captured now, so an event posted before a later load still reaches the
        // listener that was set when it happened.
        final BannerListener target = listener;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                switch (event) {
                    case LOADED:
                        target.onAdLoaded();
                        break;
                    case SHOW:
                        target.onAdShow();
                        break;
                    case ERROR:
                        target.onAdError(message);
                        break;
                    case CLICK:
                        target.onAdClick();
                        break;
                    default:
                        target.onAdClose();
                }
            }
        });
    }
}
