/*
 * A serializable pairing of a position id with its slots. The list reference is kept as passed, so
 * its order is the order of preference.
 */
package ad.sdk.config;

import java.io.Serializable;
import java.util.List;

/**
 * An ad position and its networks' slots, in the server's order of preference.
 */
public class AdPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    public final List<AdConfig> configs;

    public AdPosition(String id, List<AdConfig> configs) {
        this.id = id;
        this.configs = configs;
    }
}
