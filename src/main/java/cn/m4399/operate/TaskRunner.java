/*
 * Wraps a Task and a Callback into a FallbackTask bound to an activity. foreground delegates to
 * ResultTask, while background builds a one-step chain that forwards each result untouched.
 * Neither method starts the task.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flow.dialog.ResultCallback;
import cn.m4399.operate.flow.dialog.ResultDelegate;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

/**
 * Starts tasks for an activity, in the foreground or in the background. Call start() on what it
 * returns.
 */
public class TaskRunner {
    /**
     * The user sees the failures: a network error offers a retry, another failure a retry too, and
     * only a success reaches the callback.
     */
    public static <T> FallbackTask<T> foreground(Activity activity, Task<T> task, Callback<T> callback) {
        // The task is only built here; it runs once the caller calls start() on the returned
        // object.
        return new ResultTask<>(activity, task, callback);
    }

    /**
     * No dialog: every result, success or failure, goes straight to the callback.
     */
    public static <T> FallbackTask<T> background(Activity activity, Task<T> task, final Callback<T> callback) {
        return new FallbackTask<T>(activity, task) {
            @Override
            protected FallbackChain<T> buildChain() {
                // The chain holds just this one ResultDelegate, so the callback is the only
                // handler and sees failures as well as successes.
                return new FallbackChain.Builder<T>()
                        .add(new ResultDelegate<>(new ResultCallback<T>() {
                            @Override
                            public void accept(Result<T> result) {
                                callback.onResult(result);
                            }
                        }))
                        .build();
            }
        };
    }
}
