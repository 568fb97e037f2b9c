/*
 * Process-wide connectivity watcher. register stores a single listener and registers a static
 * receiver for the connectivity broadcast on the application context. The receiver forwards
 * DeviceInfo's network type only when it differs from the last one delivered. All state is static,
 * so a later register replaces the earlier listener.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.util.DeviceInfo;

public class NetworkChangeMonitor {

    private static boolean registered;
    private static NetworkChangeListener listener;

    private static String lastNetwork;

    public static void unregister(Context owner) {
        try {
            // The registered flag skips unregistering a receiver that was never registered, and
            // exceptions from unregisterReceiver are swallowed.
            if (registered) {
                owner.getApplicationContext().unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    public static void register(Context owner, NetworkChangeListener l) {
        listener = l;

        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering on the application context ties the receiver to the application rather than
        // to the calling activity.
        owner.getApplicationContext().registerReceiver(connectivityReceiver, filter);
        registered = true;
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(String description);
    }

    private static final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // A broadcast that reports the same type as the last delivered one is dropped. The
                // first broadcast always passes, because lastNetwork starts as null.
                if (NetworkChangeMonitor.lastNetwork != null
                        && NetworkChangeMonitor.lastNetwork.equals(DeviceInfo.getNetworkType())) {
                    return;
                }

                if (listener != null) {
                    listener.onNetworkChanged(DeviceInfo.getNetworkType());
                    // lastNetwork is updated only when a listener exists, so changes seen without
                    // a listener are not remembered.
                    NetworkChangeMonitor.lastNetwork = DeviceInfo.getNetworkType();
                }
            }
        }
    };
}
