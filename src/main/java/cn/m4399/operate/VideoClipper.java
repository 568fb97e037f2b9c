/*
 * Builds an ffmpeg command that seeks, limits the length and copies the streams into the output,
 * then runs it as an FfmpegTask whose progress is measured against the clip's length. Each clipper
 * keeps its running tasks in a list guarded by the list's own monitor. A task is added before it
 * starts and removed in its result callback, so cancelAll reaches every clip still running. cut
 * wraps clip for callers that want only a Result.
 */
package cn.m4399.operate;

import cn.m4399.operate.ffmpeg.FfmpegCommand;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a piece out of a video with ffmpeg, copying the streams as they are (no new encoding), so
 * the piece starts at the key frame at or before the start asked for. ffmpeg must be loaded first
 * ({@link cn.m4399.operate.ffmpeg.FfmpegInstaller}); without it the clip fails.
 */
public class VideoClipper {
    /**
     * Copying streams runs many times faster than playing; the progress shown assumes ten times.
     */
    private static final float COPY_SPEED = 10f;

    /**
     * Guarded by synchronizing on the list itself, since clip, cancelAll and the result callbacks
     * can run on different threads.
     */
    private final List<FfmpegTask> running = new ArrayList<>();

    /**
     * Starts the clip; the callback hears its start, its progress and its end, on the main thread.
     *
     * @param startMs    where the piece starts in the input, in milliseconds
     * @param durationMs how long the piece is, in milliseconds
     * @return the running task, to cancel it
     */
    public FfmpegTask clip(String inputPath, long startMs, final long durationMs, final String outputPath,
                           final ProgressCallback callback) {
        // ffmpeg treats its last argument as the output file, so outputPath is added after every
        // option.
        String[] command = new FfmpegCommand()
                .seekTo(startMs)
                .duration(durationMs)
                .input(inputPath)
                .videoCodec("copy")
                .audioCodec("copy")
                .overwrite()
                .addRaw(outputPath)
                .build();
        // The progress source reports durationMs as a float and COPY_SPEED as its scale, so
        // progress is judged against the clip's length, not the input's.
        final FfmpegTask task = new FfmpegTask(command, new FfmpegTask.ProgressSource() {
            @Override
            public float getDuration() {
                return durationMs;
            }

            @Override
            public float getScale() {
                return COPY_SPEED;
            }
        });
        synchronized (running) {
            // The task is registered before execute, so a cancelAll that comes straight away still
            // finds it.
            running.add(task);
        }
        // onStart runs on the caller's thread, before the task starts, and is not posted to the
        // main thread.
        callback.onStart();
        task.execute(new ProgressListener() {
            @Override
            public void onProgress(float progress) {
                callback.onProgress(progress);
            }
        }, new Callback<FfmpegResult>() {
            @Override
            public void onResult(Result<FfmpegResult> result) {
                synchronized (running) {
                    running.remove(task);
                }
                // There are three outcomes. If the task itself failed, the message comes from the
                // exception. If ffmpeg ran but its result is not a success, the message names the
                // exit code, for example "ffmpeg exited with 1". On success, the message is the
                // output path.
                if (!result.isSuccess()) {
                    callback.onFinish(false, result.getMessage());
                } else if (result.getData().isSuccess()) {
                    callback.onFinish(true, outputPath);
                } else {
                    callback.onFinish(false, "ffmpeg exited with " + result.getData().code);
                }
            }
        });
        return task;
    }

    /**
     * Cancels every clip of this clipper that is still running; each then ends as a failure.
     */
    public void cancelAll() {
        synchronized (running) {
            for (FfmpegTask task : running) {
                task.cancel();
            }
        }
    }

    /**
     * Clips without showing anything: the callback gets SUCCESS once the piece is written, or a
     * failure.
     */
    public static void cut(final String inputPath, final long startMs, final long lengthMs, String outputPath,
                           final Callback<Void> callback) {
        // A new clipper is made for each call, so cancelAll on another instance never reaches
        // these cuts, and the returned task is discarded.
        new VideoClipper().clip(inputPath, startMs, lengthMs, outputPath, new ProgressCallback() {
            @Override
            public void onStart() {
                Logger.debug("cut %s: %d ms from %d ms", inputPath, lengthMs, startMs);
            }

            @Override
            public void onProgress(float fraction) {
                Logger.debug("cut %s: %.2f", inputPath, fraction);
            }

            @Override
            public void onFinish(boolean success, String message) {
                // On success the path message is dropped; a failure keeps the message with code 1.
                callback.onResult(success ? Result.SUCCESS : new Result<Void>(1, false, message));
            }
        });
    }
}
