/*
 * Builds an ffmpeg argument array by appending flag and value tokens in call order; build() turns
 * the list into a String[]. Call order is kept exactly, and ffmpeg applies options given before an
 * -i input to that input.
 */
package cn.m4399.operate.ffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommand {
    private final List<String> args = new ArrayList<>();

    /**
     * Appends "ms" to the number; for example, 1500 becomes "1500ms".
     */
    private String formatTime(long time) {
        return time + "ms";
    }

    public FfmpegCommand threads(int numThreads) {
        args.add("-threads");
        args.add(Integer.toString(numThreads));
        return this;
    }

    public FfmpegCommand duration(long duration) {
        args.add("-t");
        args.add(formatTime(duration));
        return this;
    }

    public String[] build() {
        // The builder keeps its list, so later calls append to it and a second build() includes
        // them.
        String[] ret = new String[args.size()];
        return args.toArray(ret);
    }

    public FfmpegCommand audioCodec(String codec) {
        args.add("-acodec");
        args.add(codec);
        return this;
    }

    public FfmpegCommand overwrite() {
        args.add("-y");
        return this;
    }

    public FfmpegCommand seekTo(long timeMs) {
        args.add("-ss");
        args.add(formatTime(timeMs));
        return this;
    }

    /**
     * The parameter shadows the field, so the list must be reached through this.args.
     */
    public FfmpegCommand keyFrames(String args) {
        this.args.add("-force_key_frames");
        this.args.add(args);
        return this;
    }

    public FfmpegCommand input(String description) {
        args.add("-i");
        args.add(description);
        return this;
    }

    /**
     * Appends a single token unchanged, with no paired flag.
     */
    public FfmpegCommand addRaw(String arg) {
        args.add(arg);
        return this;
    }

    public FfmpegCommand videoCodec(String name) {
        args.add("-vcodec");
        args.add(name);
        return this;
    }

    public FfmpegCommand videoSync(String method) {
        args.add("-vsync");
        args.add(method);
        return this;
    }

}
