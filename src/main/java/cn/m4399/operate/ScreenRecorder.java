/*
 * Static front over the RecordManager singleton that opens the record menu and reports whether
 * recording is possible.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.video.record.container.RecordManager;

/**
 * The game's way to screen recording: the record menu, after a storage check.
 */
public class ScreenRecorder {

    public static void start(Activity activity) {
        RecordManager.getInstance().verifyAndOpenMenu(activity);
    }

    /**
     * @return true when the device can record its screen
     */
    public static boolean isSupported() {
        return RecordManager.getInstance().supportsRecording();
    }
}
