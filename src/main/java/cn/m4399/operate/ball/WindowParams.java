/*
 * Builds the WindowManager layout for the ball window and works out the usable screen size that
 * the ball's position is clamped against. The window type depends on whether the context is an
 * Activity, the Android API level and the device maker. The size starts from the default display's
 * reported width and height and is adjusted for navigation bar, notch and status bar, with extra
 * corrections for certain brand strings. The result is returned as (width, height).
 */
package cn.m4399.operate.ball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.component.RomUtil;

public class WindowParams {

    static WindowManager.LayoutParams createLayoutParams(final Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Not focusable and not touch-modal, so key input and touches outside the ball go to the
        // app underneath. No-limits lets the window extend past the screen bounds.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= 28 && RomUtil.isHuawei()) {
            layoutParams.flags |=
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        // An Activity context gets an application window attached to that activity. Other contexts
        // get an overlay type chosen by API level, and one manufacturer below API 25 gets
        // TYPE_PHONE instead of TYPE_TOAST.
        if (context instanceof Activity) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        // Top-start gravity makes layoutParams.x/y offsets from the top-left corner, which is what
        // FloatBallView's clamping assumes.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The timestamp makes each window's title distinct.
        layoutParams.setTitle("GameAssistWindow:" + System.currentTimeMillis());

        DeviceUtil.adaptCutout(layoutParams);

        return layoutParams;
    }

    public static Pair<Integer, Integer> getWindowSize(final Context context) {
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The default display's width and height can exclude system bars; the adjustments below
        // compare them with the real size.
        int wd = windowManager.getDefaultDisplay().getWidth();
        int ht = windowManager.getDefaultDisplay().getHeight();

        boolean isPortrait = AppConfigHolder.getInstance().getConfig().isPortrait();
        int navHt = DeviceUtil.getNavigationBarHeight(context);
        boolean isHuawei = RomUtil.isHuawei();
        String manufacture = android.os.Build.BRAND;
        int sdkInt = DeviceInfo.sdkInt;

        if (sdkInt >= 28) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            // On API 28+, a real size larger than the reported size plus the navigation bar height
            // means more screen is hidden than the bar alone explains. On one brand with no
            // navigation bar, this is treated as false.
            boolean tallNavigationBar =
                    isPortrait
                            ? point.y > (ht + navHt)
                            : point.x > (wd + navHt);
            if (tallNavigationBar && "ZTE".equals(manufacture) && !RomUtil.hasNavigationBar) {
                tallNavigationBar = false;
            }
            // Under these conditions the real size replaces the reported one. The navigation bar
            // height is then taken back off the long side, unless there is a notch or the brand is
            // one of two excluded strings.
            if (DeviceUtil.getNotchHeight() != 0
                    || (tallNavigationBar && isHuawei)
                    || (!tallNavigationBar && "ZTE".equals(manufacture))) {
                ht = point.y;
                wd = point.x;
                if (DeviceUtil.getNotchHeight() == 0
                        && !"blackshark".equals(manufacture)
                        && !"HONOR".equals(manufacture)) {
                    if (isPortrait) {
                        ht = ht - navHt;
                    } else {
                        wd = wd - navHt;
                    }
                }
            }
            // With a notch and the extra hidden area, outside the case where RomUtil.isHuawei()
            // returns true, the status bar height is also removed from the long side.
            if (DeviceUtil.getNotchHeight() != 0 && tallNavigationBar && !isHuawei) {
                int statusHeight = RomUtil.getStatusBarHeight(true, context);
                if (isPortrait) {
                    ht = ht - statusHeight;
                } else {
                    wd = wd - statusHeight;
                }
            }
        }

        // Below API 28, tall screens lose the navigation bar height from the long side, and get
        // the status bar height back where RomUtil.isHuawei() returns true. One brand with no
        // navigation bar instead gains twice that height.
        if (sdkInt < 28) {
            if (isTallScreen(context)) {
                if (isPortrait) {
                    ht =
                            ht - navHt
                                    + (isHuawei ? RomUtil.getStatusBarHeight(true, context) : 0);
                } else {
                    wd =
                            wd - navHt
                                    + (isHuawei ? RomUtil.getStatusBarHeight(true, context) : 0);
                }
            } else if ("ZTE".equals(manufacture) && !RomUtil.hasNavigationBar) {
                if (isPortrait) {
                    ht = ht + navHt * 2;
                } else {
                    wd = wd + navHt * 2;
                }
            }
        }
        return new Pair<>(wd, ht);
    }

    /**
     * Compares the long side to the short side of the real display size. 1080x2160 gives 2.0,
     * which counts as tall; 1080x1920 gives about 1.78, which does not. The result is always false
     * below API 21 or when no WindowManager is available.
     */
    private static boolean isTallScreen(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                Point pt = new Point();
                display.getRealSize(pt);
                float max, min;
                if (pt.x < pt.y) {
                    min = pt.x;
                    max = pt.y;
                } else {
                    min = pt.y;
                    max = pt.x;
                }
                return (max / min) >= 1.97f;
            }
        }
        return false;
    }
}
