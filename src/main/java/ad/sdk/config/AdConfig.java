/*
 * An immutable, serializable record of one network's slot for an ad position. BannerManager picks
 * one per channel, and the reporters read its channel, unit and position ids.
 */
package ad.sdk.config;

import java.io.Serializable;

/**
 * One ad network's slot for an ad position, as the home config lists it.
 */
public class AdConfig implements Serializable {
    /**
     * Fixed, so a serialized AdConfig stays readable by this class while its fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** The ad network's channel id ({@link ad.sdk.channel.Channels}). */
    public final String channel;
    /** The network's own position id, which its SDK loads. */
    public final String unitId;
    /** The SDK's ad position id, as the game names it. */
    public final String adPosId;
    public final String placementId;
    /** The least time between two loads of this position, in milliseconds. */
    public final long throttleInterval;

    /**
     * Values are stored as given, with no null or range checks.
     */
    public AdConfig(String channel, String unitId, String adPosId, String placementId, long throttleInterval) {
        this.channel = channel;
        this.unitId = unitId;
        this.adPosId = adPosId;
        this.placementId = placementId;
        this.throttleInterval = throttleInterval;
    }

    @Override
    public String toString() {
        return "AdConfig{channel=" + channel + ", unitId=" + unitId + ", adPosId=" + adPosId
                + ", placementId=" + placementId + ", throttleInterval=" + throttleInterval + '}';
    }
}
