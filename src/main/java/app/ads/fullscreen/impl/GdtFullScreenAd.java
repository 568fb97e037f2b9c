/*
 * Full-screen video adapter for the com.qq.e unified interstitial SDK, feeding that SDK's ad and
 * media callbacks into the shared proxy. loadAd builds a new UnifiedInterstitialAD with the
 * activity and unit id, applies video options, and requests a full-screen ad. onADReceive then
 * registers this object as media listener, and onVideoCached signals loaded. show displays the ad
 * only while the SDK reports it valid, and each close triggers a fresh load so the next show has
 * an ad ready.
 */
package app.ads.fullscreen.impl;

import android.app.Activity;

import ad.sdk.config.AdConfig;
import ad.sdk.message.AdMessages;
import ad.sdk.report.AdReporter;
import ad.util.ClassUtils;
import ad.util.Log2;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

public class GdtFullScreenAd extends FullScreenAdBase implements UnifiedInterstitialADListener,
		UnifiedInterstitialMediaListener {
	private UnifiedInterstitialAD interstitialAd;

	/**
	 * Must run after interstitialAd is created in loadAd. It turns off muted autoplay, and passes
	 * autoplay policy 0 and a maximum video duration of 30 to the SDK.
	 */
	private void configureVideo() {
		VideoOption videoOption = new VideoOption.Builder()
				// 设置是否静音，false：不静音
				.setAutoPlayMuted(false)
				// 设置自动播放行为
				.setAutoPlayPolicy(0)
				.build();
		interstitialAd.setVideoOption(videoOption);
		interstitialAd.setMaxVideoDuration(30);
	}

	@Override
	public void show(Activity activity, AdConfig config) {
		if (!ClassUtils.classExists("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")) {
			callback.onAdError(AdMessages.formatError("Full Screen Video", AdMessages.missingSdkDetail("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")));
		} else {
			// interstitialAd stays null until a loadAd call gets past the class check. isValid
			// stops the SDK object from being shown once the SDK no longer reports it valid.
			if (this.interstitialAd != null) {
				if (interstitialAd.isValid()) {
					interstitialAd.showFullScreenAD(activity);
				} else {
					callback.onAdError(AdMessages.formatError("Full Screen Video","广告素材未缓存成功！"));
				}
			} else {
				callback.onAdError(AdMessages.formatError("Full Screen Video","AD not ready now!"));
			}
		}
	}

	@Override
	protected void loadAd() {
		if (!ClassUtils.classExists("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")) {
			callback.onAdError(AdMessages.formatError("Full Screen Video", AdMessages.missingSdkDetail("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")));
			return;
		}
		Log2.error("GDTFullScreenVideoAd", "load unityId = " + adConfig.unitId);
		// Each call replaces interstitialAd with a new object, so show always uses the most recent
		// request.
		interstitialAd = new UnifiedInterstitialAD(activity, adConfig.unitId, this);
		configureVideo();
		interstitialAd.loadFullScreenAD();
	}

	@Override
	public void onADClicked() {
		callback.onAdVideoBarClick();
	}

	@Override
	public void onADClosed() {
		callback.onAdClose();
		// Calls loadAd directly rather than load. This reload skips the throttle check and reuses
		// the activity and config from the last load.
		loadAd();
		AdReporter.reportClose(adConfig,"6");
	}

	@Override
	public void onADExposure() {
		callback.onAdShow();
	}

	@Override
	public void onADLeftApplication() {

	}

	@Override
	public void onADOpened() {

	}

	@Override
	public void onADReceive() {
		// Video callbacks reach this object only once it is registered here. The loaded event
		// therefore comes from onVideoCached rather than from receipt itself.
		interstitialAd.setMediaListener(this);
	}

	@Override
	public void onNoAD(AdError error) {
		// A null error still produces an error callback, with a generic no-fill message.
		if (error != null) {
			String errorInfo = AdMessages.formatErrorWithCode("Full Screen Video",error.getErrorCode(),error.getErrorMsg());
			Log2.error("GDTFullScreenVideoAd",errorInfo);
			callback.onAdError(errorInfo);
		} else {
			callback.onAdError("no ad filling");
		}
	}

	@Override
	public void onRenderFail() {

	}

	@Override
	public void onRenderSuccess() {

	}

	@Override
	public void onVideoCached() {
		callback.onAdLoaded();
	}

	@Override
	public void onVideoComplete() {
		// This class never passes true to onAdComplete, so every completion it forwards counts as
		// unskipped and is reported.
		callback.onAdComplete(false);
	}

	@Override
	public void onVideoError(AdError error) {
		if (error != null) {
			String errorInfo = AdMessages.formatErrorWithCode("Full Screen Video",error.getErrorCode(),error.getErrorMsg());
			Log2.error("GDTFullScreenVideoAd",errorInfo);
			callback.onAdError(errorInfo);
		} else {
			callback.onAdError("no ad filling");
		}
	}

	@Override
	public void onVideoInit() {

	}

	@Override
	public void onVideoLoading() {

	}

	@Override
	public void onVideoPageClose() {

	}

	@Override
	public void onVideoPageOpen() {

	}

	@Override
	public void onVideoPause() {

	}

	@Override
	public void onVideoReady(long videoDuration) {

	}

	@Override
	public void onVideoStart() {

	}
}
