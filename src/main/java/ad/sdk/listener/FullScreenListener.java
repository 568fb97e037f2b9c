/*
 * Callbacks of a full-screen video ad. RewardListener extends it unchanged, so AdExampleGame's
 * Printer serves both the reward and the interstitial.
 */
package ad.sdk.listener;

/**
 * The events of a full-screen video ad, on the UI thread.
 */
public interface FullScreenListener {
    void onAdLoaded();

    void onAdShow();

    void onAdError(String message);

    void onAdClose();

    /**
     * The video reached its end; skipped is true when the user skipped it instead.
     */
    void onAdComplete(boolean skipped);

    void onAdVideoBarClick();
}
