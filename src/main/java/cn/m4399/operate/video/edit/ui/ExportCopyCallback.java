/*
 * Last step of the export chain: after clipping, a success stores the parameters as the fragment's
 * lastClip so an identical export skips clipping, and the result is forwarded unchanged.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class ExportCopyCallback implements Callback<Void> {
    final ExportCutCallback cutCallback;

    ExportCopyCallback(ExportCutCallback cutCallback) {
        this.cutCallback = cutCallback;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            cutCallback.checkCallback.fragment.lastClip = cutCallback.checkCallback.clipParams;
        }
        cutCallback.checkCallback.callback.onResult(result);
    }
}
