/* Stand-in for the Toutiao ad network's SDK (com.bytedance.sdk.openadsdk.*): its start and its ad manager. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import stub.StubAds;

public class TTAdSdk {
    static final String NETWORK = "toutiao";
    private static final TTAdManager MANAGER = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
        StubAds.start(NETWORK, config.appId);
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
