/*
 * Reports device facts: build constants under several alias names, the current network type from
 * ConnectivityManager, and two checks on build fields. getNetworkType needs AppContext.init,
 * because it asks AppContext's context for the connectivity service.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * What the SDK reports about the device.
 */
public class DeviceInfo {
    public static final String model = Build.MODEL;
    public static final String version = Build.VERSION.RELEASE;
    public static final String osVersion = version;
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final int sdkVersion = sdkInt;
    public static final int apiLevel = sdkInt;

    public static final String NETWORK_NONE = "none";
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_MOBILE = "mobile";

    /**
     * @return "wifi", "mobile" or "none"
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as "none".
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Every connected type other than Wi-Fi, such as Ethernet or Bluetooth, is reported as
        // "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    public static String networkType() {
        return getNetworkType();
    }

    public static boolean isWifi(String networkType) {
        return NETWORK_WIFI.equals(networkType);
    }

    public static boolean isMobile(String networkType) {
        return NETWORK_MOBILE.equals(networkType);
    }

    public static boolean isMiui() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @return true on an emulator
     */
    public static boolean isAbnormal() {
        // Matches fingerprint, hardware or product values that emulator system images use. A real
        // device with such values would also give true.
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk");
    }
}
