package app.ads.reward;

import android.app.Activity;

import ad.sdk.listener.RewardListener;
import app.ads.fullscreen.FullScreenAdManager;

/**
 * The rewarded video ads: full-screen videos whose reward is earned when the video is watched
 * to its end ({@code onAdComplete(false)}).
 */
public class RewardManager extends FullScreenAdManager {
    private static final RewardManager INSTANCE = new RewardManager();

    public static RewardManager getInstance() {
        return INSTANCE;
    }

    public void load(Activity activity, String adId, RewardListener listener) {
        load(activity, adId, 0, listener);
    }
}
