/*
 * Shared load path for full-screen video ads. It records the listener and settings, and refuses
 * calls that the inherited rate limiter throttles. Otherwise it hands off to the subclass's
 * loadAd, and subclass SDK callbacks reach the app through the shared callback proxy.
 */
package app.ads.fullscreen.impl;

import android.app.Activity;

import ad.sdk.config.AdConfig;
import ad.sdk.listener.FullScreenListener;
import ad.sdk.message.AdMessages;
import ad.sdk.throttle.RateLimiter;
import app.ads.fullscreen.contract.FullScreenAd;

public abstract class FullScreenAdBase extends RateLimiter implements FullScreenAd {
	/**
	 * Built with reporting on, so show, error, click and unskipped completion events are also sent
	 * to AdReporter.
	 */
	protected FullScreenCallbackProxy callback = new FullScreenCallbackProxy(true);
	protected AdConfig adConfig;
	protected Activity activity;
	protected int orientation;

	@Override
	public void load(final Activity activity,final AdConfig config,final int orientation,final FullScreenListener listener){
		this.callback.setListener(listener);
		this.callback.setAdConfig(config);
		// Stored before the throttle check because loadAd, and the reload after a close, read
		// adConfig, activity and orientation from these fields.
		this.adConfig = config;
		this.activity = activity;
		this.orientation = orientation;
		// A throttled call is refused through the callback (on the UI thread) and never reaches loadAd.
		if (isThrottled(config.throttleInterval)) {
			callback.onAdError(AdMessages.throttledMessage(config.throttleInterval));
			return;
		}
		loadAd();
	}

	protected abstract void loadAd();
}
