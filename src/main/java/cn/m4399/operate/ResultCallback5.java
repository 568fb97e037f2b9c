package cn.m4399.operate;

import cn.m4399.operate.util.Result;

/**
 * One step of a {@link FallbackChain}: it handles the result, and hands it on to the next step
 * through the listener when the chain should go on.
 *
 * @param <T> The result data type.
 */
public interface ResultCallback5<T> {
    /**
     * @param result   The result of the task.
     * @param listener The rest of the chain; a step that keeps the result to itself doesn't call
     *                 it.
     */
    void onResult(Result<T> result, ResultListener2<T> listener);
}
