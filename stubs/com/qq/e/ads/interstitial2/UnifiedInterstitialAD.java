/*
 * Stand-in for the GDT ad network's SDK (com.qq.e.*): a full-screen interstitial video ad. It loads
 * after a short delay once GDTAdSdk.init has run and the position id is set, and shows a plain
 * full-screen view (stub.StubAds).
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import stub.StubAds;

public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private UnifiedInterstitialMediaListener mediaListener;
    private VideoOption videoOption;
    private int maxVideoDuration;
    private boolean received;
    private boolean shown;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * The option is stored but never read in this stub, so its mute and autoplay settings change
     * nothing, unlike the GDT SDK, which applies them to the ad's video playback.
     */
    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    /** Seconds; the stand-in's video is cut to it. */
    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void setMediaListener(UnifiedInterstitialMediaListener listener) {
        mediaListener = listener;
    }

    public void loadFullScreenAD() {
        StubAds.later(new Runnable() {
            @Override
            public void run() {
                if (!StubAds.isStarted(GDTAdSdk.NETWORK)) {
                    listener.onNoAD(new AdError(2003, "SDK not initialized"));
                } else if (posId == null || posId.isEmpty()) {
                    listener.onNoAD(new AdError(5004, "no ad for an empty position id"));
                } else {
                    received = true;
                    listener.onADReceive();
                    listener.onRenderSuccess();
                    listener.onVideoCached();
                }
            }
        });
    }

    /** Whether a received ad is still there to show. */
    public boolean isValid() {
        return received && !shown;
    }

    public void showFullScreenAD(Activity activity) {
        shown = true;
        long video = maxVideoDuration > 0 ? Math.min(StubAds.VIDEO_MILLIS, maxVideoDuration * 1000L)
                : StubAds.VIDEO_MILLIS;
        StubAds.showFullScreen(activity, video, new StubAds.Viewer() {
            @Override
            public void onShown() {
                listener.onADOpened();
                listener.onADExposure();
                if (mediaListener != null) {
                    mediaListener.onVideoStart();
                }
            }

            @Override
            public void onClicked() {
                listener.onADClicked();
            }

            @Override
            public void onVideoEnd() {
                if (mediaListener != null) {
                    mediaListener.onVideoComplete();
                }
            }

            @Override
            public void onClosed(boolean ended) {
                if (mediaListener != null) {
                    mediaListener.onVideoPageClose();
                }
                listener.onADClosed();
            }
        });
    }
}
