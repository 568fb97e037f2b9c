/*
 * Resolves the API host and signs request parameters for the config requests. resolveHost lets a
 * value stored in preferences override the host in two cases: when the host app's
 * BuildConfig.FLAVOR is one of the listed values, or when the package is one of two listed apps.
 * In every other case it returns its fallback. sign concatenates its arguments in order and hashes
 * them through Crypto.hash.
 */
package cn.m4399.operate.account.login.provider;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.Crypto;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;

import java.lang.reflect.Field;

public class ServerEnv {
    static String resolveHost() {
        String pkgName = getPackageName2();
        try {
            // Reflection on the host app's BuildConfig; a missing class or a FLAVOR that is not a
            // String is caught below and logged, and the package check still runs.
            Class buildConfig = Class.forName(pkgName + ".BuildConfig");
            for (Field field : buildConfig.getFields()) {
                if ("FLAVOR".equals(field.getName())) {
                    // FLAVOR is static, so the object passed to get is ignored.
                    String flavor = (String) field.get(buildConfig);
                    if ("".equals(flavor) || "LocalTest".equals(flavor)) {
                        String envDomain = getServerEnvOverride();
                        if (!TextUtils.isEmpty(envDomain)) {
                            return envDomain;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.info("No BuildConfig or BuildConfig.FLAVOR");
        }

        // Some host apps may also override the server host from preferences.
        Logger.trace("Try get api: %s", pkgName);
        // This second route depends only on the package name and applies even when no BuildConfig
        // exists.
        if ("com.m4399.gamecenter".equals(pkgName) ||
                "com.m4399.youpai".equals(pkgName)) {
            String envDomain = getServerEnvOverride();
            if (!TextUtils.isEmpty(envDomain)) {
                return envDomain;
            }
        }
        return "";
    }

    /**
     * Argument order changes the hash; ConfigLoader passes the channel first and then the package
     * name.
     */
    public static String sign(String... values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String v : values) stringBuilder.append(v);
        stringBuilder.append("");
        return Crypto.hash(stringBuilder.toString());
    }

    /**
     * Configure server environment by demo configuration.
     *
     * @return server env name.
     */
    private static String getServerEnvOverride() {
        // Reads from the default shared preferences; a missing key returns the empty default,
        // which both callers skip through TextUtils.isEmpty.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.get());
        return prefs.getString("demo_key_server_env", "");
    }

    /**
     * The package name also serves as the Java package in which resolveHost looks for BuildConfig.
     */
    public static String getPackageName2() {
        return AppContext.get().getPackageName();
    }
}
