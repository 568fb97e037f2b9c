package app.ads.channel.impl;

import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;

import ad.sdk.config.AdItem;
import ad.util.ClassUtils;
import ad.util.Log2;
import app.ads.channel.sdk.ChannelSdk;

/**
 * Starts the GDT ad network's SDK (channel "1") with its app id, when the app links it.
 */
public class GdtChannel implements ChannelSdk {
    private static final String SDK_CLASS = "com.qq.e.comm.managers.GDTAdSdk";

    @Override
    public void init(Context context, AdItem item) {
        if (!ClassUtils.classExists(SDK_CLASS)) {
            Log2.warn("GdtChannel", "SDK not linked: " + SDK_CLASS);
            return;
        }
        GDTAdSdk.init(context, item.appId);
        Log2.info("GdtChannel", "init " + item);
    }
}
