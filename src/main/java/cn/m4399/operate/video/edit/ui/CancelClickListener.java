/*
 * Cancel-button handler for the clip progress dialog: it sets the dialog's cancelled flag before
 * cancelling the task, so the finish callback skips its failure toast.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.View;

import cn.m4399.operate.FfmpegTask;

class CancelClickListener implements View.OnClickListener {
    final ClipProgressDialog dialog;
    final FfmpegTask task;

    CancelClickListener(ClipProgressDialog dialog, FfmpegTask task) {
        this.dialog = dialog;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        dialog.cancelled = true;
        task.cancel();
    }
}
