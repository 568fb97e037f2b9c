/*
 * Handles the retry button by asking RequestThrottle for access rather than refetching directly;
 * the RetryCallback it passes carries this listener's fetcher, activity and callback plus the
 * clicked dialog.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.RequestThrottle;
import cn.m4399.operate.util.Callback;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ConfigFetcher fetcher;
    final Activity activity;
    final Callback callback;

    RetryClickListener(ConfigFetcher fetcher, Activity activity, Callback callback) {
        this.fetcher = fetcher;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestThrottle.requestAccess(new RetryCallback(this, dialog));
    }
}
