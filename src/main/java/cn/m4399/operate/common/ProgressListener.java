/*
 * Funnels both a task's result and its cancellation into one overridable onFinish, and logs
 * progress at debug level.
 */
package cn.m4399.operate.common;

import cn.m4399.operate.support.TaskListener;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

/**
 * A {@link TaskListener} whose task ends in one call, {@link #onFinish}: a cancelled task
 * finishes with {@link Result#CANCELED}. By itself it writes the progress and the end to the
 * debug log; subclasses override what they need and call super to keep the log.
 */
public class ProgressListener<T> implements TaskListener<T> {

    public void onFinish(Result<T> result) {
        Logger.debug("task finished: %s", result);
    }

    @Override
    public void onProgress(long... values) {
        // Progress is logged only as a done / total pair; calls with fewer values are ignored.
        if (values.length >= 2) {
            Logger.debug("task progress: %d / %d", values[0], values[1]);
        }
    }

    /**
     * Final, so a subclass can't handle the result apart from onFinish.
     */
    @Override
    public final void onResult(Result<T> result) {
        onFinish(result);
    }

    /**
     * The shared CANCELED constant is used for every T, hence the unchecked suppression.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void onCancel() {
        onFinish(Result.CANCELED);
    }
}
