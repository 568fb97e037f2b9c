package ad.sdk.channel;

/**
 * 广告渠道配置类
 * <p>
 * 集中定义 SDK 支持的所有广告渠道 ID 及其映射关系。
 * </p>
 *
 */
public final class Channels {

    /**
     * 获取所有支持的渠道 ID 列表
     *
     * @return 渠道 ID 数组
     */
    public static final String[] getChannelIds() {
        return new String[]{
                GDT, MTG, TOUTIAO
        };
    }

    public static final String GDT = "1";      // 广点通渠道ID
    public static final String MTG = "3";      // MTG 渠道ID
    public static final String TOUTIAO = "5"; // 头条广告渠道ID

    /**
     * 根据渠道 ID 获取渠道名称
     *
     * @param channelId 渠道 ID
     * @return 渠道名称，如 "GDT", "MTG", "TOUTIAO" 或 "other"
     */
    public static final String getChannelName(String channelId) {
        if (GDT.equals(channelId))        return "GDT";
        if (MTG.equals(channelId))    return "MTG";
        if (TOUTIAO.equals(channelId))   return "TOUTIAO";
        return "other";
    }

}
