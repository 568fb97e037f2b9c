package ad.sdk.position;

import ad.sdk.channel.AdInfoKeys;
import ad.sdk.config.AdConfig;
import ad.sdk.config.GlobalConfig;
import ad.sdk.config.AdPosition;
import ad.sdk.listener.InitListener;

import java.util.Arrays;
import java.util.List;

/**
 * The static facade used by AdSdk and the ad classes. Lookups fall back from memory to the
 * persisted store.
 */
public class PositionManager {

    public static AdPosition getPosition(String channel, String adPosId) {
        return PositionParser.getPosition(channel, adPosId);
    }

    /**
     * The position's first slot, in the server's order, whose channel is one of the given ones;
     * null when it has none.
     */
    public static AdConfig findConfig(String adPosId, String... channels) {
        List<String> wanted = Arrays.asList(channels);
        for (String key : AdInfoKeys.getKeys()) {
            AdPosition position = getPosition(key, adPosId);
            if (position == null) {
                continue;
            }
            for (AdConfig config : position.configs) {
                if (wanted.contains(config.channel)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * 是否存在广告位置信息.
     * 相当于是否已经请求到了配置信息
     * @param adPosId 广告位id
     * @return true-存在
     */
    public static boolean hasPosition(String adPosId) {
        return PositionParser.hasPosition(adPosId);
    }

    public static void loadPositions(String appKey, InitListener listener) {
        GlobalConfig.setAppKey(appKey);
        // The app key is stored before fetching, and later requests read it from GlobalConfig.
        PositionFetcher.fetchEnvConfig(appKey, listener);
    }

}
