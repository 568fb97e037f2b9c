/*
 * Posts runnables, once or repeatedly, to a Handler on the main looper; clear drops everything
 * still pending on that handler.
 */
package cn.m4399.operate.aga.anti;

import android.os.Handler;
import android.os.Looper;

final class MainThreadScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void clear() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
    }

    void post(Runnable r) {
        handler.post(r);
    }

    void postForever(Runnable r, long tickMs) {
        postRepeated(r, tickMs, Integer.MAX_VALUE);
    }

    /**
     * Each run reschedules itself tickMs later with times reduced by one, and postForever passes
     * Integer.MAX_VALUE. With tickMs of 0 or less, r is posted once and not repeated.
     */
    void postRepeated(final Runnable r, final long tickMs, final int times) {
        if (times <= 0) {
            return;
        }
        if (tickMs <= 0) {
            handler.post(r);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    r.run();
                    postRepeated(r, tickMs, times - 1);
                }
            }, tickMs);
        }
    }

    void remove(Runnable r) {
        handler.removeCallbacks(r);
    }
}
