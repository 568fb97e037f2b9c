/*
 * Restarts the config fetch once RequestThrottle grants access, passing the clicked retry dialog
 * along so the fetch can dismiss or reuse it.
 */
package cn.m4399.operate.provider;

import android.content.DialogInterface;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;

class RetryCallback implements Callback<Void> {
    final RetryClickListener listener;
    final DialogInterface dialog;

    RetryCallback(RetryClickListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Result<Void> result) {
        // A denied request does nothing, and the retry dialog stays open for another click.
        if (result.isSuccess()) {
            listener.fetcher.fetchConfig(listener.activity, ((AbsActionDialog) dialog), listener.callback);
        }
    }
}
