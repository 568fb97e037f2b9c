/*
 * A non-cancelable confirm dialog that holds back any failed result and offers a retry button
 * wired to a RetryListener. A failure shows the dialog and the listener is not called. A success
 * dismisses the dialog if it is showing and passes the result on.
 */
package cn.m4399.operate.flow.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.ResultListener2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;

public class FailureDialog<T> extends ConfirmDialog implements ResultCallback5<T> {
    public FailureDialog(Activity activity, final RetryListener retryListener) {
        super(activity, new AbsDialog.Builder().width(ResUtils.dimenId("m4399_ope_dialog_width_304"))
                        .title(ResUtils.stringId("m4399_ea_al_result_handler_failure_dialog_title"))
                        .cancelable(false)
                        .positive(ResUtils.stringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retryListener.onRetry();
                            }
                        }),
                ResUtils.stringId("m4399_ea_al_result_handler_failure_dialog_message"));
    }

    @Override
    public void onResult(Result<T> result, ResultListener2<T> listener) {
        // Any failure stops here and the listener is not called, so the retry button is the only
        // way forward.
        if (!result.isSuccess()) {
            show();
            return;
        }

        if (isShowing()) dismiss();
        listener.onResult(result);
    }
}
