/*
 * Returns the channel ids from Channels, used as the keys to look up under adInfo.
 */
package ad.sdk.channel;

/**
 * The keys of the home config's "adInfo" object, which groups the ad positions by the channel
 * that serves them.
 */
public final class AdInfoKeys {

    private AdInfoKeys() {
    }

    public static String[] getKeys() {
        return Channels.getChannelIds();
    }
}
