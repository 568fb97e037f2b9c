/*
 * Reads system resources and window flags to answer questions about the screen layout. The
 * navigation-bar flag is read once, when the class loads. The status-bar height is looked up by
 * its resource name on each call, after the window flags have been checked when an activity asks
 * for the height the bar actually covers.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * What the device's system (its ROM) does with the screen: its maker and its system bars.
 */
public class RomUtil {
    /**
     * Whether the system shows an on-screen navigation bar.
     */
    public static final boolean hasNavigationBar = systemBoolean("config_showNavigationBar");

    public static boolean isHuawei() {
        // Compares the build's manufacturer field with a fixed name, ignoring case.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @param always  true for the status bar's height whether it shows or not; false for the
     *                height it takes over the activity's window: 0 when the window hides it
     * @param context an activity, for {@code always} false; any other context gives the height
     * @return in pixels
     */
    public static int getStatusBarHeight(boolean always, Context context) {
        // A context that is not an activity skips the flag check and always gets the full height.
        if (!always && context instanceof Activity && isStatusBarHidden((Activity) context)) {
            return 0;
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the resource is not there, and the height is then 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    @SuppressWarnings("deprecation")
    private static boolean isStatusBarHidden(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        int systemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Counts as hidden when either the window flag or the view-level system UI flag asks for
        // full screen.
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (systemUi & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    private static boolean systemBoolean(String name) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier(name, "bool", "android");
        // A missing resource reads as false.
        return id > 0 && system.getBoolean(id);
    }
}
