package app.ads.interstitial;

import app.ads.fullscreen.FullScreenAdManager;

/**
 * The interstitial (full-screen video) ads, loaded with a timeout in milliseconds.
 */
public class InterstitialManager extends FullScreenAdManager {
    private static final InterstitialManager INSTANCE = new InterstitialManager();

    public static InterstitialManager getInstance() {
        return INSTANCE;
    }
}
