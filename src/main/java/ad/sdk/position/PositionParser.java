/*
 * Turns the home config's data object into in-memory lookups and a persisted cache. applyConfig
 * wipes everything, then reads per-channel credentials from "channels" and ordered slot lists from
 * "adInfo". It hands the credentials to ChannelInitializer and notifies the reporting modules.
 * Positions are found by a channel_position key, falling back to the on-disk store, while a second
 * map keyed only by position id tells whether any config is loaded.
 */
package ad.sdk.position;

import android.util.Log;

import ad.sdk.channel.AdInfoKeys;
import ad.sdk.channel.Channels;
import ad.sdk.config.AdConfig;
import ad.sdk.config.AdItem;
import ad.sdk.config.AdPosition;
import ad.sdk.report.AdReporter;
import ad.sdk.report.EventTracker;
import app.ads.channel.ChannelInitializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class PositionParser {
    /**
     * Keyed by buildKey(channel key, position id) and filled only by parseAdPositions.
     */
    private static Map<String, AdPosition> positionsByKey = new ConcurrentHashMap<>();
    /**
     * Keyed by position id alone; when several channel keys carry the same id, the one parsed last
     * wins.
     */
    private static Map<String, AdPosition> positionsByAdId = new ConcurrentHashMap<>();
    /**
     * Channel credentials keyed by channel id, passed as a whole map to ChannelInitializer.
     */
    private static Map<String, AdItem> channelConfigs = new ConcurrentHashMap<>();

    private static String buildKey(String channel, String adPosId) {
        // For example ("k", "1001") gives "k_1001"; the same key is used in memory and in
        // PositionStore.
        return channel + '_' + adPosId;
    }

    public static AdPosition getPosition(String channel, String adPosId) {
        String channelAdPosId = buildKey(channel, adPosId);
        AdPosition pos = positionsByKey.get(channelAdPosId);
        if (pos == null) {
            // Falls back to the disk cache, so positions saved by an earlier successful load can
            // still be found before a new config is applied.
            pos = PositionStore.getPosition(channelAdPosId);
        }
        return pos;
    }

    public static boolean hasPosition(String adPosId) {
        // Reads memory only, never the disk cache.
        return positionsByAdId.get(adPosId) != null;
    }

    /**
     * 获取广告位配置信息
     */
    private static void parseAdPositions(String channel, JSONObject adInfoObj) {
        // 解析广告位 key 为 channel 的各个广告位
        JSONObject gdtAdPosition = adInfoObj.optJSONObject(channel);
        // A channel key that is absent from adInfo is skipped.
        if (gdtAdPosition == null) {
            return;
        }

        // 获取所有key
        Iterator<String> keys = gdtAdPosition.keys();
        while (keys.hasNext()) {
            // Each key under the channel object is a position id whose value should be an array of
            // slots; non-array values are skipped by the next check.
            String key = String.valueOf(keys.next());

            // 该广告位的渠道广告位数据
            JSONArray channelJsonArr = gdtAdPosition.optJSONArray(key);
            if (channelJsonArr == null) {
                continue;
            }

            // 遍历渠道广告位数据
            int len1 = channelJsonArr.length();
            // One list per position, so slot order follows the server's array order.
            List<AdConfig> tmpArr = new ArrayList<>();
            for (int i = 0; i < len1; i++) {
                JSONObject channelJson = channelJsonArr.optJSONObject(i);
                Log.i("apiservice", String.format("channelJson = auPosId =%s, platform = %s, position= %s, limitTime = %d",
                        key,
                        channelJson.opt("channel"),
                        channelJson.opt("channelPosId"),
                        channelJson.optLong("timeLimit")
                ));
                String channelName = channelJson.optString("channel");
                String channelPosId = channelJson.optString("channelPosId");
                String channelPlacementId = channelJson.optString("channelPlacementId");
                long limitTime = channelJson.optLong("timeLimit");

                // 变成有序的 ArrayList
                tmpArr.add(new AdConfig(channelName, channelPosId, key ,channelPlacementId, limitTime));
                // The position entry is re-put after every slot, each time wrapping the list built
                // so far, and saved to the store each time; after the loop, the entry left is the
                // one built on the last slot.
                String aukey = buildKey(channel, key);
                AdPosition pos = new AdPosition(key, tmpArr);
                positionsByKey.put(aukey, pos);
                positionsByAdId.put(key, pos);

                // 保存一份数据到缓存文件中
                PositionStore.savePosition(aukey, pos);
            }
        }
    }

    /**
     * 获取 所有广告位信息
     */
    private static final void parseAdInfo(JSONObject adInfoObj) {
        // 空数据直接返回
        if (adInfoObj == null) {
            return;
        }

        // Channel keys come from AdInfoKeys, not from the JSON, so other keys inside adInfo are
        // ignored.
        String[] channelIds = AdInfoKeys.getKeys();
        for(String channel : channelIds) {
            parseAdPositions(channel, adInfoObj);
        }

    }

    /**
     * 所有渠道的初始化信息
     *
     * @param channels 渠道集合信息
     */
    private static void parseChannels(JSONObject channels) {
        // 空数据直接返回
        if (channels == null) {
            return;
        }

        // Only the channel ids listed in Channels are read; ids missing from the JSON are skipped.
        String[] channelIds = Channels.getChannelIds();
        for(String channel : channelIds) {
            JSONObject platformJson = channels.optJSONObject(channel);
            if (platformJson == null) {
                continue;
            }

            String appId = platformJson.optString("channelAppId");
            String appSecret = platformJson.optString("channelSecret");
            AdItem adItem = new AdItem(channel, appId, appSecret);
            channelConfigs.put(channel, adItem);
            Log.i("apiservice", "platformData=" + adItem.toString());
        }


    }

    protected static void applyConfig(JSONObject configData) {
        // 优先清空旧数据，清空本地持久化的数据
        clearAll();

        // Channels are parsed before positions, and both finish before initChannels receives the
        // complete credential map.
        parseChannels(configData.optJSONObject("channels"));
        parseAdInfo(configData.optJSONObject("adInfo"));

        // 初始化渠道sdk
        ChannelInitializer.initChannels(channelConfigs);

        // 配置解析完成后通知上报模块
        AdReporter.onConfigLoaded();
        // Notified only after the maps and cache have been refilled.
        EventTracker.getInstance().onConfigLoaded();
    }

    private static void clearAll()  {
        // Clears the disk cache too, so getPosition's fallback cannot return positions from a
        // previous config after a reload.
        PositionStore.clear2();
        positionsByKey.clear();
        positionsByAdId.clear();
        channelConfigs.clear();
    }
}
