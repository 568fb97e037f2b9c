/*
 * Receives the ffmpegProcessor.install result. On success it opens the clip progress dialog with
 * an ExportCopyCallback; otherwise it reports failure to the original callback held by the check
 * step.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class ExportCutCallback implements Callback<Void> {
    final ExportCheckCallback checkCallback;

    ExportCutCallback(ExportCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            checkCallback.fragment.showClipProgress(
                    checkCallback.clipParams,
                    new ExportCopyCallback(this)
            );
        } else {
            checkCallback.callback.onResult(Result.FAILURE);
        }
    }
}
