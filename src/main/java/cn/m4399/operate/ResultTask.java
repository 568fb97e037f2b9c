/*
 * Runs a value task through a fallback chain of three steps: a retry dialog, a failure dialog,
 * then delivery of the result to the caller's callback. Both dialog steps call retry() from
 * FallbackTask when the user asks to run the task again. Subclasses can replace any step by
 * overriding its factory method.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flow.dialog.FailureDialog;
import cn.m4399.operate.flow.dialog.ResultCallback;
import cn.m4399.operate.flow.dialog.ResultDelegate;
import cn.m4399.operate.flow.dialog.RetryDialog;
import cn.m4399.operate.flow.dialog.RetryListener;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

public class ResultTask<T> extends FallbackTask<T> {
    /**
     * Receives the result only from the last step of the chain.
     */
    private final Callback<T> callback;

    public ResultTask(final Activity activity,
                      final Task<T> valueTask,
                      final Callback<T> callback) {
        super(activity, valueTask);
        this.callback = callback;
    }

    @Override
    protected FallbackChain<T> buildChain() {
        // The steps are added in this order and the chain is built fresh on each call, so
        // reordering these add calls changes which step sees the result first.
        return new FallbackChain.Builder<T>()
                .add(fetchStep())
                .add(retryStep())
                .add(resultStep())
                .build();
    }

    /**
     * Step 3: deliver the result to the designated listener.
     */
    protected ResultCallback5<T> resultStep() {
        return new ResultDelegate<>(
                new ResultCallback<T>() {
                    @Override
                    public void accept(final Result<T> resultResult) {
                        callback.onResult(resultResult);
                    }
                });
    }

    /**
     * Step 2: failure dialog that can run the task again.
     */
    protected ResultCallback5<T> retryStep() {
        return new FailureDialog<>(activity,
                new RetryListener() {
                    @Override
                    public void onRetry() {
                        // retry() comes from FallbackTask, so the same valueTask runs again
                        // through the chain.
                        retry();
                    }
                });
    }

    /**
     * Step 1: retry dialog that can run the task again.
     */
    protected ResultCallback5<T> fetchStep() {
        return new RetryDialog<>(activity,
                new RetryListener() {
                    @Override
                    public void onRetry() {
                        retry();
                    }
                });
    }
}
