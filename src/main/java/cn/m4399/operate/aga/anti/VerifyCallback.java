/*
 * Handles the confirmation labels. On success it shows a ConfirmDialog and hides the real-name
 * dialog: the negative button retries verification, the positive button cancels, and cancelling
 * shows the real-name dialog again. If the labels fail to load, it verifies directly. The fields
 * keep the original inputs for a retry.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.LabelData;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;

class VerifyCallback implements Callback<LabelData> {
    final Activity activity;
    final String name;
    final String idCard;
    final RealNameDialog dialog;
    final Callback callback;

    VerifyCallback(Activity activity, String name, String idCard, RealNameDialog dialog, Callback callback) {
        this.activity = activity;
        this.name = name;
        this.idCard = idCard;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<LabelData> result) {
        if (result.isSuccess()) {
            final LabelData labelData = result.getData();

            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .setNegativeButton(labelData.getNegativeText(),
                            new RetryClickListener(this))
                    .setPositiveButton(labelData.getPositiveText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            ConfirmDialog confirmDialog = new ConfirmDialog(this.activity, builder, labelData.getTitle(), labelData.getContent());
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VerifyCallback.this.dialog.show();
                }
            });
            confirmDialog.show();
            // Hidden rather than dismissed, so the same dialog with its typed inputs can be shown
            // again on cancel or after a failed request.
            this.dialog.hide();
        } else {
            // The agree flag was already cleared, so this call skips the confirmation step and
            // posts the verification.
            RealNameVerifier.verifyRealName(activity, name, idCard, dialog, null, callback);
        }
    }
}
