/*
 * Stand-in for the GDT ad network's SDK (com.qq.e.*): a banner ad view. It loads after a short
 * delay once GDTAdSdk.init has run and the position id is set, then shows the word "广告" (a click
 * is an ad click) and a close button (tagged "close"); its exposure is its attachment to a window.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import stub.StubAds;

public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private boolean received;
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
        TextView ad = new TextView(activity);
        ad.setText("广告");
        ad.setTextColor(Color.WHITE);
        ad.setPadding(24, 24, 24, 24);
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UnifiedBannerView.this.listener.onADClicked();
            }
        });
        addView(ad, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button close = new Button(activity);
        close.setText("关闭");
        close.setTag("close");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UnifiedBannerView.this.listener.onADClosed();
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void loadAD() {
        StubAds.later(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (!StubAds.isStarted(GDTAdSdk.NETWORK)) {
                    listener.onNoAD(new AdError(2003, "SDK not initialized"));
                } else if (posId == null || posId.isEmpty()) {
                    listener.onNoAD(new AdError(5004, "no ad for an empty position id"));
                } else {
                    received = true;
                    listener.onADReceive();
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (received && !destroyed) {
            listener.onADExposure();
        }
    }
}
