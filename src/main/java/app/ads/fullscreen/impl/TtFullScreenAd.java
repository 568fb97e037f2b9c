/*
 * Full-screen video adapter for the com.bytedance open ad SDK. loadAd checks that the SDK classes
 * are present, builds an AdSlot from the unit id and orientation, and requests a full-screen
 * video. The load callback keeps the returned ad and attaches interaction handlers that feed the
 * shared proxy, while the cached callback signals loaded. show plays the kept ad, and each close
 * posts a fresh load to the UI thread.
 */
package app.ads.fullscreen.impl;

import android.app.Activity;

import ad.sdk.config.AdConfig;
import ad.sdk.message.AdMessages;
import ad.sdk.report.AdReporter;
import ad.util.ClassUtils;
import ad.util.Log2;
import ad.util.ThreadUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

public class TtFullScreenAd extends FullScreenAdBase {
	private final static String TAG = "d";

	private TTAdNative adNative;
	private TTFullScreenVideoAd fullScreenVideoAd;


	@Override
	public void show(Activity activity, AdConfig config) {
		// fullScreenVideoAd is set only by onFullScreenVideoAdLoad and is never cleared. After a
		// close it still refers to the shown ad until the reload delivers a new one.
		if (fullScreenVideoAd != null) {
			fullScreenVideoAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
		} else {
			callback.onAdError(AdMessages.formatError("Full Screen Video","AD not ready now!"));
		}
	}

	@Override
	protected void loadAd() {
		// Both SDK classes are checked before TTAdSdk is touched. A missing SDK is reported
		// through the callback, and nothing further runs.
		if (!ClassUtils.classExists("com.bytedance.sdk.openadsdk.TTAdManager")) {
			callback.onAdError(AdMessages.formatError("Full Screen Video", AdMessages.missingSdkDetail("com.bytedance.sdk.openadsdk.TTAdManager")));
			return;
		}
		if (!ClassUtils.classExists("com.bytedance.sdk.openadsdk.TTAdNative")) {
			callback.onAdError(AdMessages.formatError("Full Screen Video",AdMessages.missingSdkDetail("com.bytedance.sdk.openadsdk.TTAdNative")));
			return;
		}

		// A new TTAdNative is created on every load, bound to the activity from the latest load
		// call.
		adNative = TTAdSdk.getAdManager().createAdNative(activity);
		//创建全屏视频广告请求参数AdSlot
		Log2.error(TAG, "load unityId = " + adConfig.unitId);
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(adConfig.unitId) //广告位id
				.setSupportDeepLink(true)
				.setImageAcceptedSize(1080, 1920)
				.setOrientation(orientation) //期望视频的播放方向
				.build();
		//请求广告
		adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				String errorInfo = AdMessages.formatErrorWithCode("Full Screen Video",code,message);
				Log2.error(TAG,errorInfo);
				callback.onAdError(errorInfo);
			}

			// The no-argument cached callback is left empty; loaded is signaled from the overload
			// that receives the ad.
			@Override
			public void onFullScreenVideoCached() {

			}

			@Override
			public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
				// Stored before the video is cached, so show can reach the ad before onAdLoaded
				// has fired.
				fullScreenVideoAd = ad;

				fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

					@Override
					public void onAdShow() {
						callback.onAdShow();
					}

					@Override
					public void onAdVideoBarClick() {
						callback.onAdVideoBarClick();
					}

					@Override
					public void onAdClose() {
						callback.onAdClose();
						// The reload and close report are posted to the UI thread, whereas the
						// other adapter reloads inline. As there, loadAd is called directly, so
						// the throttle is not applied.
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadAd();
								AdReporter.reportClose(adConfig,"6");
							}
						});
					}

					@Override
					public void onVideoComplete() {
						callback.onAdComplete(false);
					}

					@Override
					public void onSkippedVideo() {
						// Skip maps to complete(true), which the proxy forwards but does not
						// report as completion.
						callback.onAdComplete(true);
					}
				});
			}

			@Override
			public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
				callback.onAdLoaded();
			}
		});
	}
}
