/*
 * Stand-in for the Toutiao ad network's SDK (com.bytedance.sdk.openadsdk.*): a loaded full-screen
 * video ad, shown as a plain full-screen view (stub.StubAds); closing before the video's end is a skip.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import stub.StubAds;

public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scene, String sceneName) {
        // The scene and its name are ignored here, while the real SDK records them with the show;
        // its custom scene name counts only for the custom scene.
        StubAds.showFullScreen(activity, StubAds.VIDEO_MILLIS, new StubAds.Viewer() {
            @Override
            public void onShown() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onAdVideoBarClick();
                }
            }

            @Override
            public void onVideoEnd() {
                if (listener != null) {
                    listener.onVideoComplete();
                }
            }

            @Override
            public void onClosed(boolean ended) {
                if (listener != null) {
                    if (!ended) {
                        listener.onSkippedVideo();
                    }
                    listener.onAdClose();
                }
            }
        });
    }
}
