/*
 * Flags insufficient storage on the service reached through the check task and stops it when a
 * check fails, so onDestroy releases the recording and shows the storage dialog.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

/**
 * Stop service on failure.
 */
class StopOnFailureCallback implements Callback<Void> {
    final RecordCheckTask task;

    StopOnFailureCallback(RecordCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (!result.isSuccess()) {
            task.callback.service.insufficientStorage = true;
            task.callback.service.stopSelf();
        }
    }
}
