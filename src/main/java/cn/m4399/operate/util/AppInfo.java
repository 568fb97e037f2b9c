/*
 * Static helpers over the package manager of AppContext's context. They read the game's and the
 * game box's names and versions, compare version strings, check whether the game is in the
 * foreground, hand an APK to the system installer and end the game. Version lookups go through
 * getPackageInfo, which turns a missing package into null, and the public getters turn that null
 * into "" or 0. AppContext.init must have run, because context() returns null before it.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.provider.DeviceManager;

import java.io.File;
import java.util.List;

/**
 * The game app's own facts, the game box app's version, installing APKs and leaving the game.
 */
public class AppInfo {

    private static Context context() {
        return AppContext.getContext();
    }

    public static String packageName() {
        return context().getPackageName();
    }

    public static ApplicationInfo getApplicationInfo() {
        return context().getApplicationInfo();
    }

    /**
     * @return the installed package's info, or null when it is not installed
     */
    public static PackageInfo getPackageInfo(String packageName) {
        try {
            // Flags 0 are enough because only the version fields are read.
            return context().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInstalled(String packageName) {
        return ActivityUtils.isInstalled(packageName);
    }

    public static String getAppName() {
        return String.valueOf(getApplicationInfo().loadLabel(context().getPackageManager()));
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo(packageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String versionName() {
        return getVersionName();
    }

    public static String getVersion() {
        return getVersionName();
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(packageName());
        // versionCode is the int field, and 0 stands for a missing package.
        return info == null ? 0 : info.versionCode;
    }

    public static int versionCode() {
        return getVersionCode();
    }

    /**
     * The SDK's own version.
     */
    public static String sdkVersionName() {
        return DeviceManager.getSdkVersion();
    }

    public static int sdkVersionCode() {
        return DeviceManager.getSdkVersionCode();
    }

    /**
     * @return the game box app's version name, or "" when it is not installed
     */
    public static String gameBoxVersion() {
        PackageInfo info = getPackageInfo(ActivityUtils.GAME_BOX_PACKAGE);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Compares two dotted versions part by part as numbers, so "10.0" is above "6.7.0.0"; a
     * missing part, or one without leading digits, counts as 0.
     */
    public static int compareVersion(String a, String b) {
        // The dot is escaped because split takes a regex. For compareVersion("1.2", "1.10"), the
        // second parts compare 2 < 10, giving -1. "1.0" and "1" compare equal because the missing
        // part counts as 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = versionPart(x, i), q = versionPart(y, i);
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        int n = 0;
        // Reads only the leading digits of part i and stops at the first non-digit, so "3beta"
        // gives 3 and "beta" gives 0. An index past the array's end gives 0.
        for (int k = 0; i < parts.length && k < parts[i].length() && Character.isDigit(parts[i].charAt(k)); k++) {
            n = n * 10 + (parts[i].charAt(k) - '0');
        }
        return n;
    }

    public static String getGameBoxVersion() {
        return gameBoxVersion();
    }

    public static String gameBoxVersionName() {
        return gameBoxVersion();
    }

    public static String getBoxVersionName() {
        return gameBoxVersion();
    }

    @SuppressWarnings("deprecation")
    public static int gameBoxVersionCode() {
        PackageInfo info = getPackageInfo(ActivityUtils.GAME_BOX_PACKAGE);
        return info == null ? 0 : info.versionCode;
    }

    public static boolean isAppForeground() {
        ActivityManager manager = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        // Null from either step means no answer, and the method returns false.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Finds this process by pid. Only IMPORTANCE_FOREGROUND counts, so a visible but
                // not foreground process gives false.
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * @return true when the file is an APK that can be installed
     */
    public static boolean isInstallable(String apkPath) {
        // getPackageArchiveInfo parses the file itself, and returns null when it is not a readable
        // APK.
        return context().getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
    }

    public static boolean installApk(String apkPath) {
        return installApk(new File(apkPath));
    }

    /**
     * Opens the system installer on the APK.
     *
     * @return false when the file is missing or nothing can install it
     */
    public static boolean installApk(File apk) {
        if (!apk.exists()) {
            return false;
        }
        Context context = context();
        // FLAG_ACTIVITY_NEW_TASK is needed because context() is normally the application context,
        // not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context,
                    packageName() + "." + AppContext.getProviderInfo().suffix + ".FileProvider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Finishes every activity of the game's task.
     */
    public static void finishAll(Activity activity) {
        if (activity != null) {
            // finishAffinity finishes this activity and those below it in the task with the same
            // affinity.
            activity.finishAffinity();
        }
    }

    public static void killProcess(Activity activity) {
        finishAll(activity);
        // The activities are asked to finish before the process is killed. With a null activity,
        // only the kill happens.
        Process.killProcess(Process.myPid());
    }

    /**
     * Leaves the game: its activities close and its process ends.
     */
    public static void exitApp(Activity activity) {
        killProcess(activity);
    }

    public static void quit(Activity activity) {
        exitApp(activity);
    }
}
