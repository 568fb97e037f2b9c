/*
 * Persists AdPosition objects in the "adpos" ObjectStore under the same channel_position keys used
 * in memory. clear2 empties the whole store, and savePosition ignores null positions.
 */
package ad.sdk.position;

import ad.core.storage.ObjectStore;
import ad.sdk.config.AdPosition;

class PositionStore {
    public static void clear2() {
        ObjectStore.of("adpos").edit().clear().apply();
    }

    public static AdPosition getPosition(String channelAdPosId) {
        // Asks for null as the default, so a key with nothing stored yields null.
        return (AdPosition) ObjectStore.of("adpos").getObject(channelAdPosId, null);
    }

    public static void savePosition(String channelAdPosId, AdPosition pos) {
        if (pos == null) {
            return;
        }
        ObjectStore.of("adpos").edit().putObject(channelAdPosId, pos).apply();
    }
}
