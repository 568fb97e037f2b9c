/*
 * Fits SDK windows to the screen through static helpers and shared static state. init measures the
 * cutout depth once, asynchronously, into notchHeight. insetType then maps it to the screen edge
 * the cutout sits on for the current rotation. A global fullscreen flag, set by setFullscreen,
 * decides together with each window's own FLAG_FULLSCREEN whether system bars are hidden.
 * fitWindow and fitDialogWindow both apply the cutout mode first and write the attributes back,
 * then hide the bars when full screen.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

/**
 * Fits the SDK's windows to the screen: the display cutout (notch), the system bars and the full
 * screen mode of the SDK's pages.
 */
public class DeviceUtil {
    /**
     * Return values of insetType; the numbers only tell edges apart.
     */
    public static final int INSET_NONE = 0;
    public static final int INSET_TOP = 1;
    public static final int INSET_LEFT = 2;
    public static final int INSET_RIGHT = 3;
    public static final int INSET_BOTTOM = 4;

    /**
     * Sticky immersive mode: the bars are hidden, the layout runs under them, and a swipe shows
     * them only for a moment.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Shared by every caller in the process; read by isFullscreen and getStatusFlag.
     */
    private static boolean fullscreen;
    private static int notchHeight;
    /**
     * Set before the measure finishes, so a second init while measuring starts no second detector.
     */
    private static boolean notchMeasured;

    /**
     * Measures the display cutout once (API 28 and later) with the activity; until then
     * {@link #getNotchHeight()} is 0.
     */
    public static void init(Activity activity) {
        // Below API 28, on a dead activity, or once measured, nothing happens and the height stays
        // as it is.
        if (notchMeasured || Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || !ActivityUtils.isAlive(activity)) {
            return;
        }
        notchMeasured = true;
        new CutoutDetector().measureCutout(activity, new Callback<Integer>() {
            @Override
            public void onResult(Result<Integer> result) {
                // A failed measure or a null value leaves the height at 0, which insetType treats
                // as no cutout.
                notchHeight = result.isSuccess() && result.getData() != null ? result.getData() : 0;
            }
        }, true);
    }

    /**
     * @return the depth of the display cutout into the screen, in pixels; 0 without one
     */
    public static int getNotchHeight() {
        return notchHeight;
    }

    /**
     * @return the edge of the screen the cutout stands on now: {@link #INSET_NONE} without one,
     * else {@link #INSET_TOP}, {@link #INSET_LEFT}, {@link #INSET_RIGHT} or {@link #INSET_BOTTOM}
     */
    public static int insetType() {
        // Until init's callback has stored a height, this is always INSET_NONE.
        if (notchHeight == 0) {
            return INSET_NONE;
        }
        // Assumes the cutout is on the top edge in natural orientation. ROTATION_90 puts that edge
        // on the left, ROTATION_180 on the bottom and ROTATION_270 on the right.
        switch (getRotation()) {
            case Surface.ROTATION_90:
                return INSET_LEFT;
            case Surface.ROTATION_180:
                return INSET_BOTTOM;
            case Surface.ROTATION_270:
                return INSET_RIGHT;
            default:
                return INSET_TOP;
        }
    }

    /**
     * @return the width the cutout takes from the left of the activity's window, in pixels
     */
    public static int insetWidth(Activity activity) {
        // No cutout API below 28, so the width is 0 there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null) {
            return 0;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // Before the view is attached the insets may be null, which also gives 0.
        return cutout == null ? 0 : cutout.getSafeInsetLeft();
    }

    /**
     * @return the display's rotation, a {@link Surface} ROTATION_ constant
     */
    public static int getRotation() {
        WindowManager manager = (WindowManager) AppContext.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Uses the app context's default display, so it needs no activity.
        return manager.getDefaultDisplay().getRotation();
    }

    /**
     * @return the height of the system's navigation bar, in pixels, whether it shows or not
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the resource is absent, so the method returns 0 then.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Lets the window lay out into the short-edge cutout (API 28 and later).
     */
    public static void adaptCutout(WindowManager.LayoutParams layoutParams) {
        // Below API 28 the attributes are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            new CutoutDetector().applyCutoutMode(layoutParams);
        }
    }

    /**
     * Sets whether the SDK's pages run full screen; {@link #refreshSystemUi} applies it.
     */
    public static void setFullscreen(boolean on) {
        fullscreen = on;
    }

    /**
     * @return 1 while the SDK's pages run full screen, else 0
     */
    public static int getStatusFlag() {
        // Gives the full-screen flag as a number for callers that need an int.
        return fullscreen ? 1 : 0;
    }

    /**
     * Hides the system bars again (immersive) when the SDK's pages or the activity's window run
     * full screen, e.g. after a dialog or a page brought them back.
     */
    public static void refreshSystemUi(Activity activity) {
        // A dead activity is skipped, so a call after finish does nothing.
        if (ActivityUtils.isAlive(activity)) {
            hideBarsIfFullscreen(activity.getWindow());
        }
    }

    /**
     * Fits the activity's window to the screen: into the cutout, and with the bars of its mode.
     */
    public static void fitWindow(Activity activity) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Attributes must be set back on the window, or the cutout mode change does not apply.
        adaptCutout(layoutParams);
        window.setAttributes(layoutParams);
        // Runs after the attributes, so the bars are hidden on the already-adjusted window.
        refreshSystemUi(activity);
    }

    public static void setupWindow(Activity activity) {
        // Alias of fitWindow.
        fitWindow(activity);
    }

    public static void adjustScreen(Activity activity) {
        // Alias of fitWindow.
        fitWindow(activity);
    }

    /**
     * Fits a dialog's window like its activity's: into the cutout, and full screen when the
     * activity is.
     */
    public static void fitDialogWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        adaptCutout(layoutParams);
        window.setAttributes(layoutParams);
        Activity owner = dialog.getOwnerActivity();
        // The dialog follows its owner: it gets FLAG_FULLSCREEN when the owner window or the
        // global flag is full screen.
        if (owner != null && isFullscreen(owner.getWindow())) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Also true after the flag added above, so a full-screen owner always gives an immersive
        // dialog.
        hideBarsIfFullscreen(window);
    }

    /**
     * Spreads the dialog's window over the whole screen, without the system bars.
     */
    public static void applyFullScreen(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // The dialog fills the screen in both directions before the flags and cutout mode are
        // applied.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The added FLAG_FULLSCREEN makes isFullscreen true here, so the bars are hidden too.
        fitDialogWindow(dialog);
    }

    private static boolean isFullscreen(Window window) {
        // Either the global flag or the window's own flag counts.
        return fullscreen || (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static void hideBarsIfFullscreen(Window window) {
        if (isFullscreen(window)) {
            View decor = window.getDecorView();
            // ORs the flags in, so visibility bits set elsewhere are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | IMMERSIVE_FLAGS);
        }
    }
}
