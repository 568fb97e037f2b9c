/*
 * An immutable record of one ffmpeg run. isSuccess reads only the exit code, so a run that could
 * not start (-1) counts as failed.
 */
package cn.m4399.operate;

/**
 * What one ffmpeg run gave back: its exit code (-1 when it could not start), how long it took and
 * where its log went.
 */
public class FfmpegResult {
    public final int code;
    /**
     * Milliseconds.
     */
    public final long duration;
    /**
     * Null when the run kept no log.
     */
    public final String logFile;

    public FfmpegResult(int code, long duration, String logFile) {
        this.code = code;
        this.duration = duration;
        this.logFile = logFile;
    }

    /**
     * ffmpeg exits with 0 when the command succeeded.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        // logFile prints as 'null' when the run kept no log.
        return "FfmpegResult{code=" + code + ", duration=" + duration + ", logFile='" + logFile + "'}";
    }
}
