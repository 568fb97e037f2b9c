/*
 * Starts OperateActivity hosting VideoEditFragment and passes the two paths as the arguments
 * "input" and "output".
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

/**
 * Opens a recorded video in the editor, which plays it and lets the player trim and save it.
 */
public class VideoPreview {

    /**
     * @param inputPath  the video
     * @param outputPath where a trimmed copy goes
     */
    public static void open(Activity activity, String inputPath, String outputPath) {
        // No check is made here: null paths are passed on as given.
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(VideoEditFragment.class)
                .argument("input", inputPath)
                .argument("output", outputPath)
                .start();
    }
}
