package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.StatusBar;

/**
 * Detects the display cutout through an invisible full-screen dialog.
 */
@TargetApi(28)
class CutoutDetector {
    /**
     * Shared by all instances; it is set only once insets are available, so it stays false until
     * some measurement has run.
     */
    static boolean hasDisplayCutout;

    /**
     * Measure the cutout height and return the result via callback.
     *
     * @param activity raw activity to detect the cutout.
     * @param callback the callback to report cutout height.
     * @param reportHeight whether to report the {@code height}.
     */
    void measureCutout(
            Activity activity, Callback<Integer> callback, boolean reportHeight) {
        // The dialog is shown here, before the insets are read, because a window that is not
        // attached has no root insets.
        final AbsDialog dialog = createTransparentDialog(activity);
        final View view;
        final AtomicBoolean dismissed = new AtomicBoolean(false);
        // Posting to the decor view delays the read until after layout, when getRootWindowInsets
        // can return a value.
        if ((view = dialog.getWindow().getDecorView()) != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = view.getRootWindowInsets();
                    // With null insets the callback is never called, so callers must not wait on
                    // it.
                    if (windowInsets != null) {
                        hasDisplayCutout = windowInsets.getDisplayCutout() != null;

                        if (reportHeight) {
                            reportCutoutHeight(windowInsets.getDisplayCutout(), callback);
                        }
                    }
                    dialog.dismiss();

                    // Marks the dialog as handled so the timeout below does not dismiss it a
                    // second time.
                    dismissed.set(true);
                }
            });
        }

        // Set the 1000ms timeout to dismiss.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fallback for the case where the posted runnable never runs, so the
                        // invisible dialog never stays on screen.
                        if (!dismissed.get()) {
                            dialog.dismiss();
                        }
                    }
                }, 1000);
    }

    /**
     * Shows a fully transparent dialog.
     *
     * @param activity the activity to obtain context.
     * @return a dialog whose layout params are set up for detection of cutout.
     */
    private AbsDialog createTransparentDialog(Activity activity) {
        AbsDialog dialog =
                new AbsDialog(
                        activity,
                        new AbsDialog.Builder()
                                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                                .setTheme(
                                        ResUtils.styleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                                .setLayout(
                                        ResUtils.layoutId("m4399_ope_support_dialog_confirm_message"))) {
                    @Override
                    protected void initContent() {
                    }

                    @Override
                    protected void initData() {
                    }
                };
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Fully transparent, so the user never sees the probe dialog.
        layoutParams.alpha = 0.0f;
        // Lets the window extend into the short-edge cutout; otherwise the insets would not report
        // it.
        layoutParams.layoutInDisplayCutoutMode = cutoutMode();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        return dialog;
    }

    /**
     * Applies the cutout mode to the given layout params.
     *
     * @param  layoutParams  the WindowManager.LayoutParams to modify.
     */
    void applyCutoutMode(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = cutoutMode();
    }

    /**
     * Report the size of the first cutout: its width in landscape, its height otherwise.
     *
     * @param displayCutout {@code nullable} display cutout.
     * @param callback the callback to report the result.
     */
    private void reportCutoutHeight(
            DisplayCutout displayCutout, Callback<Integer> callback) {
        Result<Integer> result;
        if (displayCutout != null) {
            List<Rect> rects = displayCutout.getBoundingRects();
            int height = 0;
            if (rects.size() > 0) {
                // In landscape the cutout sits on a side edge, so its width is the depth into the
                // screen; in portrait its height is. For example, a rect from (400,0) to (680,80)
                // gives 80 in portrait.
                if (AppConfigHolder.getInstance().getConfig().isLandscape()) {
                    height = rects.get(0).right - rects.get(0).left;
                } else {
                    height = rects.get(0).bottom - rects.get(0).top;
                }
            }
            // A cutout with no bounding rects is still reported as success, with height 0.
            result = new Result<>(Result.SUCCESS, height);
        } else {
            // A device without a cutout reports failure with value 0.
            result = new Result<>(Result.FAILURE, 0);
        }
        callback.onResult(result);
    }

    private int cutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    void enterFullscreen(Activity activity) {
        StatusBar.setFullscreen(activity);
    }
}
