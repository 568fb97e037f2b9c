/*
 * Creates and initializes one channel SDK per supported id in the given config map, passing each
 * the app context from GlobalConfig and its own AdItem.
 */
package app.ads.channel;

import ad.sdk.config.GlobalConfig;
import ad.sdk.config.AdItem;
import app.ads.channel.sdk.ChannelSdk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChannelInitializer {
	/**
	 * Id "3" passes this filter but has no class in ChannelFactory, so createChannel returns null
	 * for it and init is skipped.
	 */
	private static List<String> supportedChannelIds = Arrays.asList("1", "3", "5");

	public static void initChannels(Map<String, AdItem> channelConfig) {
		for (String channelId : channelConfig.keySet()) {
			if ( supportedChannelIds.contains(channelId) ) {
				final AdItem channelAd = channelConfig.get(channelId);
				final ChannelSdk channel = ChannelFactory.getInstance().createChannel(channelAd);
				if ( channel != null ) {
					channel.init(GlobalConfig.getContext(),channelAd);
				}
			}
		}
	}
}
