/*
 * Turns an ad item's channel id into a ChannelSdk instance. It looks up a class name in a fixed id
 * table, loads that class by reflection, and keeps one instance per class name in a static cache.
 * Callers reach it through the lazily built singleton and call createChannel, which turns any
 * exception into a logged warning and a null result.
 */
package app.ads.channel;

import ad.sdk.config.AdItem;
import ad.util.Log2;
import app.ads.channel.impl.GdtChannel;
import app.ads.channel.impl.TtChannel;
import app.ads.channel.sdk.ChannelSdk;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ChannelFactory {
	/**
	 * Keys are the class-name strings taken from channelClassNames. That static map still holds
	 * them, so the weak map does not drop the cached channels.
	 */
	private static Map<String, ChannelSdk> channelCache = new WeakHashMap<String, ChannelSdk>();
	private static Map<String, String> channelClassNames = new HashMap<String, String>();

	static {
		channelClassNames.put("1", GdtChannel.class.getName());
		channelClassNames.put("5", TtChannel.class.getName());
	}


	private ChannelFactory() {

	}

	private ChannelSdk getOrCreate(String className) throws Exception {

		ChannelSdk channel;

		if (channelCache.get(className) == null) {
			channel = instantiate(className, ChannelSdk.class);
			channelCache.put(className, channel);
		} else {
			channel = channelCache.get(className);
		}

		return channel;
	}

	public static ChannelFactory getInstance() {
		return SingletonHolder.INSTANCE;
	}


	public ChannelSdk createChannel(final AdItem item) {
		if ( item == null ) {
			return null;
		}
		final String channelId  = item.channelId;
		ChannelSdk channel = null;
		try {
			// An id with no entry, such as "3", yields a null class name. Class.forName then
			// throws, the warning is logged, and null is returned.
			String channelClassName = channelClassNames.get(channelId);
			channel = getOrCreate(channelClassName);
			Log2.info("InitializeFactory", "InitializeSDK instantiate success channelClassName = " + channelClassName);
		} catch (Exception e) {
			Log2.warn("InitializeFactory", "InitializeSDK instantiate failed," + e.getMessage());
		}
		return channel;
	}

	/**
	 * asSubclass rejects a class that does not implement ChannelSdk with a ClassCastException.
	 * setAccessible lets a non-public no-arg constructor be used, and a class without one fails
	 * with NoSuchMethodException.
	 */
	protected ChannelSdk instantiate(String className, Class<ChannelSdk> type) throws Exception {
		Class<?> clz = Class.forName(className).asSubclass(type);
		Constructor<?> constructor = clz.getDeclaredConstructor();
		constructor.setAccessible(true);
		return (ChannelSdk) constructor.newInstance();
	}

	/**
	 * The holder defers building the single instance until getInstance first loads this class, and
	 * class initialization runs only once.
	 */
	private static class SingletonHolder {
		public final static ChannelFactory INSTANCE = new ChannelFactory();
	}
}
