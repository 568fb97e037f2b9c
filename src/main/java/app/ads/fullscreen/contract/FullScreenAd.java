/*
 * Contract for full-screen video ads: load requests an ad and reports progress through the
 * listener, then show displays whatever load prepared.
 */
package app.ads.fullscreen.contract;

import android.app.Activity;

import ad.sdk.config.AdConfig;
import ad.sdk.listener.FullScreenListener;

public interface FullScreenAd {
	/**
	 * 加载全屏视频广告
	 */
	void load(final Activity activity, final AdConfig config, final int orientation, final FullScreenListener listener);

	/**
	 * 显示全屏视频广告
	 */
	void show(final Activity activity, final AdConfig config);
}
