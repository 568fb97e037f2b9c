/*
 * Runs an ffmpeg command on a background thread while showing a time-based progress estimate.
 * doInBackground starts a ProgressAnimator, blocks in Ffmpeg.waitFor until the command ends, then
 * stops the animator and returns the exit result, the elapsed time and the optional log path. The
 * animator chains ticks on the main thread: a time-driven phase up to 0.94, then a slow fixed-step
 * phase up to 0.99, then an idle end. cancel depends on execId, which is set only once exec has
 * returned inside doInBackground.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.ffmpeg.Ffmpeg;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FfmpegTask extends ProgressTask<FfmpegResult> {
    private final String[] command;
    private final ProgressSource progressSource;

    /**
     * Zero until exec returns; a value not above zero is treated as not started, so cancel does
     * nothing and waitFor is skipped.
     */
    private int execId;

    public FfmpegTask(String[] command, ProgressSource progressSource) {
        this.command = command;
        this.progressSource = progressSource;
    }

    private File getTempDir() {
        File temp = new File(AppContext.getContext().getFilesDir(), "m4399_temp");
        FileUtils.ensureDirectory(temp);

        return temp;
    }

    /**
     * Returns null when the temp file cannot be created, so ffmpeg then runs without a log and
     * nothing is printed.
     */
    private String createLogFile() {
        String logFile = null;
        try {
            logFile = File.createTempFile("ffmpeg_cmd_", ".log", getTempDir()).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return logFile;
    }

    public void cancel() {
        if (execId > 0) {
            Ffmpeg.cancel(execId);
        }
    }

    @Override
    protected FfmpegResult doInBackground(ProgressListener listener) {
        long start = SystemClock.elapsedRealtime();
        // Stays -1 when exec gives an id not above zero.
        int result = -1;

        String logFile = Logger.isEnabled() ? createLogFile() : null;

        // Started before exec so progress keeps moving while waitFor blocks this thread.
        ProgressAnimator progressAnimator = new ProgressAnimator(
                progressSource.getDuration(), progressSource.getScale(), listener);
        progressAnimator.start();

        execId = Ffmpeg.exec(command, logFile);
        if (execId > 0) {
            result = Ffmpeg.waitFor(execId);
        }

        if (logFile != null) {
            Logger.print(FileUtils.readText(logFile));
        }

        // Clears the shared flag; any tick still queued sees it on its next run and stops
        // reposting.
        progressAnimator.stop();

        // Milliseconds of realtime, covering log creation, the run and log printing.
        long duration = SystemClock.elapsedRealtime() - start;
        if (Logger.isEnabled()) {
            Logger.printf("duration:%d", duration);
        }

        return new FfmpegResult(result, duration, logFile);
    }

    public interface ProgressSource {
        /**
         * @return ms
         */
        float getDuration();

        float getScale();
    }

    /**
     * Make progress moving steadily.
     */
    protected static class ProgressAnimator {
        /**
         * One handler on the main looper is shared by all animators, so ticks run on the main
         * thread while start and stop come from the background thread; the AtomicBoolean carries
         * the stop across.
         */
        private final static Handler handler = new Handler(Looper.getMainLooper());

        private final float duration;
        private final float progressScale;
        private final ProgressListener listener;

        private final AtomicBoolean running = new AtomicBoolean(false);

        public ProgressAnimator(float duration, float scale, ProgressListener listener) {
            this.duration = duration;
            this.progressScale = scale;
            this.listener = listener;
        }

        public void start() {
            running.set(true);

            // TimedTick hands 0.94 to its callback, which builds an IncrementTick from that value
            // and runs it at once; once past 0.99 it hands over to an IdleTick.
            handler.post(new TimedTick(progress -> new IncrementTick(
                    progress1 -> new IdleTick(null).run(), progress)
                    .run()));
        }


        public void stop() {
            running.set(false);
        }

        private interface TickCallback {
            void onProgress(float progress);
        }

        private abstract static class ProgressTick implements Runnable {
            private final TickCallback callback;

            public ProgressTick(TickCallback callback) {
                this.callback = callback;
            }

            /**
             * The callback may be null, as it is for IdleTick.
             */
            protected void notifyProgress(float progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        }

        /**
         * Calculate progress according to time. Make the progress more naturally.
         */
        private class TimedTick extends ProgressTick {
            /**
             * Captured when the tick is built, which is when start posts it.
             */
            final long startTime = SystemClock.elapsedRealtime();

            public TimedTick(TickCallback callback) {
                super(callback);
            }

            @Override
            public void run() {
                if (!running.get()) {
                    return;
                }

                long elapsed = SystemClock.elapsedRealtime() - startTime;
                // For example, duration 10000 ms, scale 1 and 5000 ms elapsed give 0.5. A zero
                // duration gives NaN or infinity, which fails the check below and moves straight
                // to the next phase.
                float progress = progressScale * elapsed / duration;
                if (progress <= .94F) {
                    listener.onProgress(progress);
                    // Emit once each 33ms.
                    handler.postDelayed(this, 33);
                } else {
                    // Otherwise, switch to the `IncrementTick`.
                    notifyProgress(0.94F);
                }
            }
        }

        /**
         * Make the progress moving forward after the `TimedTick`. Make the progress more naturally.
         */
        private class IncrementTick extends ProgressTick {
            float progress;

            public IncrementTick(TickCallback callback, float progress) {
                super(callback);

                this.progress = progress;
            }

            @Override
            public void run() {
                if (!running.get()) {
                    return;
                }

                // From 0.94 to 0.99 is 0.05 / 2.75e-5, about 1818 ticks, so roughly 60 s at 33 ms
                // per tick.
                float step = 2.7500006e-05F;
                progress += step;
                if (progress <= .99F) {
                    listener.onProgress(progress);
                    // Emit once each 33ms.
                    handler.postDelayed(this, 33);
                } else {
                    // The value past 0.99 is never sent to the listener; it only goes to the
                    // callback, which runs the idle tick.
                    notifyProgress(progress);
                }
            }
        }

        /**
         * End of the chain: the listener keeps the last reported value until stop.
         */
        private static class IdleTick extends ProgressTick {
            public IdleTick(TickCallback callback) {
                super(callback);
            }

            @Override
            public void run() {
                // Do nothing
            }
        }
    }
}
