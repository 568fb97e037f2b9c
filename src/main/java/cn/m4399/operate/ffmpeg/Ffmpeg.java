package cn.m4399.operate.ffmpeg;

import android.support.annotation.Keep;

/**
 * The bridge to the ffmpeg native library. The SDK ships no ffmpeg: {@link FfmpegSoLoader}
 * downloads the library for the device's ABI and {@code System.load}s it, and the library's JNI
 * functions are bound to the methods below by this class's name and their signatures. Nothing
 * here can run before that load; a call made earlier throws {@link UnsatisfiedLinkError}.
 */
@Keep
public class Ffmpeg {

    /**
     * Starts ffmpeg with the arguments (without the program name) on a thread of the library.
     *
     * @param args    the command line, as {@link FfmpegCommand#build()} gives it
     * @param logFile the file that gets ffmpeg's log, or null for none
     * @return the id of the run, positive when it started
     */
    @Keep
    public static native int exec(String[] args, String logFile);

    /**
     * Blocks until the run of that id ends.
     *
     * @return ffmpeg's exit code: 0 when the command succeeded
     */
    @Keep
    public static native int waitFor(int id);

    /**
     * Asks the run of that id to stop; its {@link #waitFor(int)} then returns a failure code.
     */
    @Keep
    public static native void cancel(int id);
}
