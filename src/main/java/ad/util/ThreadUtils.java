/*
 * Runs work on the main thread through one Handler, created on the main Looper when the class
 * loads.
 */
package ad.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    /**
     * Runs the task at once when called on the UI thread, else posts it there.
     */
    public static void runOnUiThread(Runnable task) {
        // Running inline on the main thread keeps the task in order with the caller's code instead
        // of deferring it to a later message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /**
     * Posts the task to the UI thread, to run after the delay.
     */
    public static void runOnUiThread(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    /**
     * Removes the task only if it is still waiting to run.
     */
    public static void cancel(Runnable task) {
        MAIN.removeCallbacks(task);
    }
}
