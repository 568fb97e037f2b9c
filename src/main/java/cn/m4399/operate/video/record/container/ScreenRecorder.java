/*
 * Records the screen into an MP4 file by mirroring a MediaProjection onto a virtual display whose
 * surface feeds a MediaRecorder. The constructor scales the real display size so its shorter edge
 * is 480 px, or 720 px from Android P, then picks an H.264 encoder size and frame rate for it.
 * Callers set the output path, call prepareRecording with a projection, and later call
 * stopRecording, which releases the display and the recorder.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class ScreenRecorder {
    /**
     * Display density, passed to the virtual display.
     */
    private final int dpi;
    /**
     * Chosen {width, height, frameRate}, read by prepareRecording.
     */
    private final int[] videoSize;

    VirtualDisplay virtualDisplay;
    MediaRecorder recorder;
    String outputPath;

    public ScreenRecorder(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);

        // Keeps the aspect ratio with the shorter edge fixed. A 1080x1920 portrait screen gives
        // 720x1280 from Android P, or 480x853 before it.
        int shorterEdge = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 480 : 720;
        int videoWidth, videoHeight;
        if (metrics.heightPixels > metrics.widthPixels) {
            videoWidth = shorterEdge;
            videoHeight = (int) ((float) metrics.heightPixels / (float) metrics.widthPixels * videoWidth);
        } else {
            videoHeight = shorterEdge;
            videoWidth = (int) ((float) metrics.widthPixels / (float) metrics.heightPixels * videoHeight);
        }
        videoSize = chooseVideoSize(videoWidth, videoHeight);
    }

    /**
     * Returns the first AVC encoder size that fits once each side is rounded down to the encoder's
     * alignment, with the frame rate capped at 30; with a height alignment of 2, 853 becomes 852.
     * If no encoder fits, the sides are scaled by the best ratio any encoder allows, at most 1,
     * then aligned to that encoder.
     */
    private int[] chooseVideoSize(int width, int height) {
        double ratio = 0.0f;
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infoList = list.getCodecInfos();
        MediaCodecInfo.VideoCapabilities videoCaps = null;
        for (MediaCodecInfo info : infoList) {
            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities capabilities =
                            info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (null != capabilities && null != capabilities.getVideoCapabilities()) {
                        MediaCodecInfo.VideoCapabilities caps = capabilities.getVideoCapabilities();
                        int maxSupportedWidth = caps.getSupportedWidths().getUpper();
                        int maxSupportedHeight = caps.getSupportedHeights().getUpper();
                        int alignedWidth = width;
                        int alignedHeight = height;
                        // need adjust width according wide alignment
                        if (width % caps.getWidthAlignment() != 0) {
                            alignedWidth -= width % caps.getWidthAlignment();
                        }
                        // need adjust height according height alignment
                        if (height % caps.getHeightAlignment() != 0) {
                            alignedHeight -= height % caps.getHeightAlignment();
                        }
                        if (maxSupportedWidth >= alignedWidth && /* Supports the width */
                                maxSupportedHeight >= alignedHeight && /* Supports the height */
                                caps.isSizeSupported(alignedWidth, alignedHeight) /* Is supported */) {
                            int frameRate = caps.getSupportedFrameRatesFor(alignedWidth, alignedHeight).getUpper().intValue();
                            return new int[]{alignedWidth, alignedHeight, frameRate < 30 ? frameRate : 30};
                        } else {
                            // if not supported, the suitable resolution ratio will be used.
                            double r = Math.min((double) maxSupportedWidth / (double) width,
                                    (double) maxSupportedHeight / (double) height);
                            // Keeps the encoder allowing the largest scale; values above 1 are
                            // clamped, so the size is never scaled up.
                            if (r > ratio) {
                                ratio = Math.min(1.0f, r);
                                videoCaps = caps;
                            }
                        }
                    }
                }
            }
        }

        // The resolution ratio is lower than the screen size.
        // and must adjust the final size to supplied by encoder.
        width *= ratio;
        height *= ratio;
        int frameRate;
        // With no AVC encoder found, ratio stays 0, leaving both sides 0, and the frame rate falls
        // back to 30.
        if (null != videoCaps) {
            if (width % videoCaps.getWidthAlignment() != 0) {
                width -= width % videoCaps.getWidthAlignment();
            }
            if (height % videoCaps.getHeightAlignment() != 0) {
                height -= height % videoCaps.getHeightAlignment();
            }
            frameRate = videoCaps.getSupportedFrameRatesFor(width, height).getUpper().intValue();
            if (frameRate >= 30) {
                frameRate = 30;
            }
        } else {
            frameRate = 30;
        }
        return new int[]{width, height, frameRate};
    }

    /**
     * Needs setOutputPath first, since the recorder writes to outputPath. It sets sources, MP4
     * format, size, encoders, bitrate and frame rate in the order MediaRecorder requires, prepares
     * the recorder, then creates the virtual display that renders into its surface.
     */
    ScreenRecorder prepareRecording(MediaProjection mediaProjection) {
        // Whether to record audio as well.
        final boolean recordAudio = RecordSettings.isAudioEnabled();

        recorder = new MediaRecorder();
        // Audio is added only when the settings enable it, as both source and encoder.
        if (recordAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // video format is H.264
        if (recordAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // audio codec is AAC
        }
        // Bitrate = width * height * frame rate / 30 * 6.
        int size = videoSize[0] * videoSize[1] * videoSize[2] / 30 * 6;
        // For 720x1280 at 30 fps: 720*1280*30/30*6 = 5529600 bits per second.
        recorder.setVideoEncodingBitRate(size);
        recorder.setVideoFrameRate(videoSize[2]);
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The display mirrors the projection at the encoder size and screen density into the
        // recorder surface, so frames go straight to the encoder.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "op-recorder",
                videoSize[0], videoSize[1], dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);

        return this;
    }

    ScreenRecorder setOutputPath(String cachePath) {
        outputPath = cachePath;
        return this;
    }

    /**
     * The display is detached and released before the recorder stops, so no frames reach a
     * stopping encoder. Each field is nulled, so a second call does nothing.
     */
    void stopRecording() {
        if (null != virtualDisplay) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (null != recorder) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // A stop that fails still leaves this recorder to be released below.
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }
}
