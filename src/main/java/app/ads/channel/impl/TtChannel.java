package app.ads.channel.impl;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import ad.sdk.config.AdItem;
import ad.util.ClassUtils;
import ad.util.Log2;
import app.ads.channel.sdk.ChannelSdk;

/**
 * Starts the Toutiao ad network's SDK (channel "5") with its app id, when the app links it.
 */
public class TtChannel implements ChannelSdk {
    private static final String SDK_CLASS = "com.bytedance.sdk.openadsdk.TTAdSdk";

    @Override
    public void init(Context context, AdItem item) {
        if (!ClassUtils.classExists(SDK_CLASS)) {
            Log2.warn("TtChannel", "SDK not linked: " + SDK_CLASS);
            return;
        }
        TTAdSdk.init(context, new TTAdConfig.Builder().appId(item.appId).build());
        Log2.info("TtChannel", "init " + item);
    }
}
