/*
 * Runs a Task and feeds every result it delivers into a FallbackChain that the subclass builds on
 * demand. start builds the chain on first use and then executes the task. A chain step calls retry
 * to run the task again, and the new result re-enters the same chain at its first step.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

/**
 * Runs a task and passes each of its results through a chain of steps (dialogs that may run the
 * task again, then the delivery); subclasses build the chain.
 *
 * @param <T> The result data type.
 */
public abstract class FallbackTask<T> {
    protected final Activity activity;
    private final Task<T> task;
    /**
     * Null until the first start, and never reset, so every later run reuses the same chain.
     */
    private FallbackChain<T> chain;

    public FallbackTask(Activity activity, Task<T> task) {
        this.activity = activity;
        this.task = task;
    }

    /**
     * Builds the chain once, on the first start; retries go through the same steps.
     */
    protected abstract FallbackChain<T> buildChain();

    /**
     * Runs the task; its result enters the chain at the first step.
     */
    public void start() {
        if (chain == null) {
            chain = buildChain();
        }
        task.execute(new Callback<T>() {
            @Override
            public void onResult(Result<T> result) {
                // Every result, success or failure, goes to the chain, which decides what a
                // failure leads to.
                chain.start(result);
            }
        });
    }

    /**
     * Runs the task again, for a step that offers a retry.
     */
    protected void retry() {
        start();
    }
}
