/*
 * Relays full-screen video events from an SDK adapter to the app listener and logs each one. When
 * reporting is on, it also reports show, error, click and unskipped completion. Every listener
 * call is posted to the UI thread. The listener may be null, in which case events are only logged
 * and reported.
 */
package app.ads.fullscreen.impl;

import ad.sdk.listener.FullScreenListener;
import ad.sdk.report.AdReporter;
import ad.util.Log2;
import ad.util.ThreadUtils;
import app.ads.base.AdReportingBase;

public class FullScreenCallbackProxy extends AdReportingBase implements FullScreenListener {

	/**
	 * Read inside each posted Runnable, so a listener swapped before the Runnable runs is the one
	 * that receives the event.
	 */
	private FullScreenListener listener;

	public FullScreenCallbackProxy() {
	}

	public FullScreenCallbackProxy(final boolean reportEnabled) {
		super(reportEnabled);
	}

	public void setListener(final FullScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAdShow() {
		Log2.info("adkit-fullscreen-video", "full screen video ad show");
		if (reportEnabled) {
			AdReporter.reportShow(adConfig, "6");
		}
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdShow();
				}
			}
		});
	}

	@Override
	public void onAdLoaded() {
		// Loaded and closed events are never reported, only logged and forwarded.
		Log2.info("adkit-fullscreen-video", "full screen video ad loaded");
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
	}

	@Override
	public void onAdError(final String message) {
		Log2.info("adkit-fullscreen-video", "full screen :" + message);
		// Errors are reported before forwarding, including throttle refusals raised by
		// FullScreenAdBase.
		if (reportEnabled) {
			AdReporter.reportError(adConfig, "6");
		}
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdError(message);
				}
			}
		});
	}

	@Override
	public void onAdClose() {
		Log2.info("adkit-fullscreen-video", "full screen video ad closed");
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdClose();
				}
			}
		});
	}

	@Override
	public void onAdComplete(final boolean skipped) {
		Log2.info("adkit-fullscreen-video", "full screen video ad complete (" + skipped + ")");
		// Completion is reported only when the video was not skipped, but it is forwarded in both cases.
		if (!skipped && reportEnabled) {
			AdReporter.reportComplete(adConfig, "6");
		}
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdComplete(skipped);
				}
			}
		});
	}

	@Override
	public void onAdVideoBarClick() {
		Log2.info("adkit-fullscreen-video", "full screen video ad clicked");
		if (reportEnabled) {
			AdReporter.reportClick(adConfig, "6");
		}
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdVideoBarClick();
				}
			}
		});
	}
}
