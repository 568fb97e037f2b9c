/*
 * GdtBannerAd calls one of these per event through deliver, always on the UI thread.
 */
package ad.sdk.listener;

/**
 * The events of a banner ad, on the UI thread.
 */
public interface BannerListener {
    void onAdLoaded();

    void onAdShow();

    void onAdError(String message);

    void onAdClick();

    void onAdClose();
}
