/*
 * Stand-in for the Toutiao ad network's SDK (com.bytedance.sdk.openadsdk.*): loads a full-screen
 * video ad after a short delay, once TTAdSdk.init has run and the code id is set.
 */
package com.bytedance.sdk.openadsdk;

import stub.StubAds;

public class TTAdNative {

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        StubAds.later(new Runnable() {
            @Override
            public void run() {
                if (!StubAds.isStarted(TTAdSdk.NETWORK)) {
                    listener.onError(4000, "SDK not initialized");
                } else if (slot.codeId == null || slot.codeId.isEmpty()) {
                    listener.onError(20001, "no ad for an empty code id");
                } else {
                    TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
                    listener.onFullScreenVideoAdLoad(ad);
                    listener.onFullScreenVideoCached();
                    listener.onFullScreenVideoCached(ad);
                }
            }
        });
    }
}
