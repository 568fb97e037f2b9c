/*
 * Static checks on Android state. They cover whether an activity or context can still be used,
 * whether a package is installed or an intent resolves, activation as the CD-key gate records it,
 * and whether a network is connected. Package and intent checks use the package manager of
 * AppContext's context, so AppContext.init must have run. The many same-result aliases forward to
 * isAlive, isValid, isInstalled, isGameBoxInstalled or isNetworkConnected, so a change there
 * reaches every alias.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.CdKeyActivator;

/**
 * Checks on activities, installed apps and the network.
 */
public class ActivityUtils {
    public static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    /**
     * @return true for an activity that is neither finishing nor destroyed
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return isAlive(activity);
    }

    /**
     * @return true for a live activity, or any other non-null context
     */
    public static boolean isValid(Context context) {
        // Only an Activity is checked for liveness; an application or service context passes
        // whenever it is non-null.
        return context instanceof Activity ? isAlive((Activity) context) : context != null;
    }

    public static boolean isAvailable(Context context) {
        return isValid(context);
    }

    public static boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 are enough because only the package's existence matters;
            // NameNotFoundException means it is not installed.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return whether the app is installed, or the default app when no package is given
     */
    public static boolean isAvailable(String packageName, String defaultPackage) {
        // isAvailable(null, "x") checks x, but isAvailable("y", "x") checks only y and never falls
        // back to x.
        return isInstalled(TextUtils.isEmpty(packageName) ? defaultPackage : packageName);
    }

    public static boolean isGameBoxInstalled() {
        return isInstalled(GAME_BOX_PACKAGE);
    }

    public static boolean isBoxInstalled() {
        return isGameBoxInstalled();
    }

    public static boolean isQqInstalled() {
        return isInstalled("com.tencent.mobileqq");
    }

    public static boolean isWechatInstalled() {
        return isInstalled("com.tencent.mm");
    }

    public static boolean isResolvable(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
        // startActivity needs for an implicit intent.
        return intent != null && AppContext.getContext().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * @return whether an activity of the package answers the action
     */
    public static boolean canHandle(String action, String packageName) {
        // setPackage limits resolution to that one package, so another app handling the same
        // action does not count.
        return isResolvable(new Intent(action).setPackage(packageName));
    }

    public static boolean canOpenGameCenter() {
        return canHandle("com.m4399.gamecenter.action.ROUTER", GAME_BOX_PACKAGE);
    }

    /**
     * Whether this device is activated for the game's release gate, as the CD-key gate stores it.
     */
    public static boolean isActivated() {
        return CdKeyActivator.isActivated();
    }

    public static boolean isNetworkConnected() {
        // Any type but "none" (wifi or mobile) counts as connected.
        return !DeviceInfo.NETWORK_NONE.equals(DeviceInfo.getNetworkType());
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }
}
