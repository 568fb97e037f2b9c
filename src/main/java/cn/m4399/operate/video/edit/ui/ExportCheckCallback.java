/*
 * Receives the storage-space check result. On success it calls the fragment's
 * ffmpegProcessor.install with an ExportCutCallback; otherwise it reports failure to the caller's
 * callback. Later steps reach the fragment, parameters and callback through this object.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class ExportCheckCallback implements Callback<Void> {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipParams clipParams;
    final Callback callback;

    ExportCheckCallback(
            VideoEditFragment fragment,
            VideoEditFragment.ClipParams clipParams,
            Callback callback) {
        this.fragment = fragment;
        this.clipParams = clipParams;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            fragment.ffmpegProcessor.install(new ExportCutCallback(this));
        } else {
            callback.onResult(Result.FAILURE);
        }
    }
}
