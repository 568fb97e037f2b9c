package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.m4399.operate.util.AppInfo;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polls at a fixed rate, every interval seconds, whether the app is in the foreground, adds up the
 * time it was active, and reports state changes and ticks to listeners on the main thread.
 */
public class ActiveTimeTracker {
    /**
     * The interval of tick period.
     **/
    private final long interval;

    private final CopyOnWriteArrayList<TickListener> tickListeners = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>
            ();

    /**
     * Whether the app is in foreground.
     **/
    private boolean foreground;

    /**
     * @see #start(long)
     **/
    private boolean started;

    private ScheduledFuture<?> tickFuture;

    /**
     * The elapsed time that user is actively in the app.
     **/
    private long activeTime;

    private final long startTime = SystemClock.elapsedRealtime();

    /**
     * Poll results are handled on the main looper, so activeTime and foreground are only changed
     * on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new ForegroundHandler());

    public ActiveTimeTracker(final long interval) {
        this.interval = interval;
    }

    public void start(final long delay) {
        // Should start the sampling once.
        if (!started) {
            // The launch state is sent before polling starts, and the first poll then compares
            // against the assumed foreground value.
            notifyState(AppState.APP_DID_FINISH_LAUNCHING);
            foreground = true; // Just suppose
            // Each start makes its own single-thread scheduler. The delay and interval are both in
            // seconds.
            tickFuture = Executors.newScheduledThreadPool(1)
                    .scheduleAtFixedRate(new ForegroundPoller(), delay, interval,
                             TimeUnit.SECONDS);
            started = true;
        }
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void addTickListener(TickListener listener) {
        tickListeners.add(listener);
    }

    public void removeTickListener(TickListener listener) {
        tickListeners.remove(listener);
    }

    public boolean isForeground() {
        return foreground;
    }

    private void notifyState(AppState state) {
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    private void notifyTick(boolean foreground) {
        // The total is counted in whole seconds since this tracker was created, not since start()
        // was called.
        long duration = (SystemClock.elapsedRealtime() - startTime) / 1000;

        for (TickListener l : tickListeners) {
            l.onTick(foreground, activeTime, duration, interval);
        }
    }

    public void stop() {
        if (null != tickFuture) {
            // Cancels the polling. The started flag stays set, so calling start again does not
            // resume it.
            tickFuture.cancel(true);
        }
    }

    public void startNow() {
        start(0L);
    }

    public enum AppState {
        APP_DID_FINISH_LAUNCHING,
        APP_WILL_RESIGN_ACTIVE,
        APP_DID_BECOME_ACTIVE
    }

    public interface TickListener {
        /**
         * Called on each tick period.
         *
         * @param foreground     The task is in foreground.
         * @param activeTime     Elapsed time that the app was active in past time.
         * @param totalTime      The total elapsed time(in seconds).
         * @param intervalToCalc The tick interval(in seconds).
         */
        void onTick(boolean foreground, long activeTime, long totalTime, long intervalToCalc);
    }

    public interface StateListener {
        /**
         * Called on the following  when:
         * <p/>
         * <ul>
         * <li>Application first started. (APP_DID_FINISH_LAUNCHING);</li>
         * <li>Application is about to resign active. (APP_WILL_RESIGN_ACTIVE)</li>
         * <li>Application become active again. (APP_DID_BECOME_ACTIVE)</li>
         * </ul>
         */
        void onStateChanged(AppState state);
    }

    public abstract static class RelativeTask implements TickListener {

        protected final long threshold;
        /**
         * Accumulated time.
         */
        protected long accumulated;

        public RelativeTask(final long threshold) {
            this.threshold = threshold;
        }

    }

    public abstract static class AbsoluteTask implements TickListener {

        protected final long threshold;

        public AbsoluteTask(final long threshold) {
            this.threshold = threshold;
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA,
                    "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(),
                    threshold);
        }
    }

    /**
     * Polls whether the app is in foreground and posts the result to the main thread.
     */
    private class ForegroundPoller implements Runnable {

        @Override
        public void run() {
            final boolean isForeground = AppInfo.isAppForeground();
            // The result is sent to the main-thread handler instead of changing state on the
            // polling thread.
            handler.obtainMessage(0xFF, isForeground).sendToTarget();
        }
    }

    private class ForegroundHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean foreground = (boolean) msg.obj;
            // A tick where the state changed counts as half an interval, assuming the switch
            // happened midway. For example, with an interval of 60 it adds 30.
            if (foreground != ActiveTimeTracker.this.foreground) {
                activeTime += interval / 2;
                notifyState(foreground ? AppState.APP_DID_BECOME_ACTIVE :
                        AppState.APP_WILL_RESIGN_ACTIVE);
                ActiveTimeTracker.this.foreground = foreground;
            } else if (foreground) {
                // A tick that stays in the foreground counts as a full interval, and a background
                // tick adds nothing.
                activeTime += interval;
            }
            notifyTick(foreground);
            return false;
        }

    }
}
