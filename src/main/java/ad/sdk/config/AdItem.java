/*
 * An immutable holder of one network's app id and secret under its channel id, with no checks on
 * the values it is given.
 */
package ad.sdk.config;

/**
 * An ad network's app credentials, with which its SDK is started.
 */
public class AdItem {
    public final String channelId;
    public final String appId;
    public final String secret;

    public AdItem(String channelId, String appId, String secret) {
        this.channelId = channelId;
        this.appId = appId;
        this.secret = secret;
    }

    /** The secret is left out. */
    @Override
    public String toString() {
        return "AdItem{channelId=" + channelId + ", appId=" + appId + '}';
    }
}
