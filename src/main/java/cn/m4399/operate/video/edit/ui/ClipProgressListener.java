/*
 * Relays clip progress to the dialog's bar. On finish it dismisses the dialog, reports the clipped
 * duration on success and passes success or failure to the dialog's callback.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ProgressCallback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

class ClipProgressListener implements ProgressCallback {
    final ClipProgressDialog dialog;

    ClipProgressListener(ClipProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStart() {
        dialog.setProgress(0);
    }

    @Override
    public void onProgress(float fraction) {
        dialog.setProgress((int) (dialog.getMax() * fraction));
    }

    @Override
    public void onFinish(boolean success, String s) {
        dialog.setProgress(dialog.getMax());
        dialog.dismiss();
        // A user cancel also ends as a failure, so the cancelled flag is what keeps the failure
        // toast away.
        if (!dialog.cancelled && !success) {
            Navigator.showToast(ResUtils.getStringId("m4399_ope_video_clip_failed"));
        }
        if (success) {
            dialog.fragment.reportClipDuration(dialog.params.duration);
        }
        dialog.callback.onResult(success ? Result.SUCCESS : Result.FAILURE);
    }
}
