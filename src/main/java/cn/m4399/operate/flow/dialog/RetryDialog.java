/*
 * A network-error dialog with a retry button that holds back only network errors. The first such
 * error shows it, and later ones while it is open just show a toast. Any other result, success or
 * failure, dismisses it if shown and passes the result to the listener.
 */
package cn.m4399.operate.flow.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.ResultListener2;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.component.NetworkErrorDialog;

public class RetryDialog<T> extends NetworkErrorDialog implements ResultCallback5<T> {
    public RetryDialog(Activity context, final RetryListener retryListener) {
        super(context, new AbsDialog.Builder().positive(ResUtils.stringId("m4399_action_retry"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryListener.onRetry();
                    }
                }));
    }

    @Override
    public void onResult(Result<T> result, ResultListener2<T> listener) {
        // Only network errors are caught here. Other failures pass on, unlike FailureDialog, which
        // holds every failure.
        if (result.isNetworkError()) {
            if (isShowing()) {
                Navigator.toast(ResUtils.stringId("m4399_ope_network_error"));
            } else {
                show();
            }
            return;
        }
        if (isShowing()) dismiss();
        listener.onResult(result);
    }
}
