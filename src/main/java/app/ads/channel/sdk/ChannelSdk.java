package app.ads.channel.sdk;

import android.content.Context;

import ad.sdk.config.AdItem;

/**
 * Starts one ad network's SDK with the app credentials from the home config. Implementations
 * need a no-argument constructor ({@link app.ads.channel.ChannelFactory}).
 */
public interface ChannelSdk {
    void init(Context context, AdItem item);
}
