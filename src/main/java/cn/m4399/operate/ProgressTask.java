/*
 * Runs a subclass's doInBackground on the shared AsyncTask thread pool, wraps the outcome in a
 * Result, and posts it to the main thread through one static Handler.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

/**
 * A job that runs off the main thread and tells its progress while it runs.
 *
 * @param <R> what the job gives back
 */
public abstract class ProgressTask<R> {
    /**
     * Shared by every task; it is bound to the main looper, so callbacks run on the UI thread
     * whatever thread called execute.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Does the work on a pool thread.
     *
     * @param listener gets the progress; the job calls it on the main thread
     */
    protected abstract R doInBackground(ProgressListener listener);

    /**
     * Runs the job on the pool. The callback gets, on the main thread, a success carrying what the
     * job gave back, or a failure when the job threw (an ffmpeg that is not loaded throws).
     */
    public void execute(final ProgressListener listener, final Callback<R> callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result<R> result;
                try {
                    // Code 0 with an empty message marks success; the data is whatever
                    // doInBackground returned, including null.
                    result = new Result<>(0, true, "", doInBackground(listener));
                } catch (Throwable e) {
                    Logger.error(e);
                    // Any Throwable, Errors included, becomes code 1 with the exception's message;
                    // String.valueOf turns a null message into the text "null".
                    result = new Result<>(1, false, String.valueOf(e.getMessage()));
                }
                // The anonymous Runnable below can capture only a final variable, so the result is
                // copied into one.
                final Result<R> outcome = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(outcome);
                    }
                });
            }
        });
    }
}
