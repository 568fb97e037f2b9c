/*
 * Posts and removes Runnables on a single static Handler bound to the main looper.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class UiThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread after the delay, in milliseconds.
     */
    public static void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Drops the task if it has not run yet.
     */
    public static void cancel(Runnable task) {
        // Removes every pending post of that same Runnable instance; a task that is already
        // running or finished is not affected.
        handler.removeCallbacks(task);
    }
}
