/*
 * Broadcast receiver tied to one FlowFragment that refreshes the fragment's step status on each
 * broadcast it receives. It also has a helper that opens the system network settings.
 */
package cn.m4399.operate.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import cn.m4399.operate.util.Logger;

/**
 * Brings the steps of the {@link FlowFragment} up to date when the network or an installed app
 * changes (the game box may have been installed, upgraded or removed).
 */
class StateReceiver extends BroadcastReceiver {
    private final FlowFragment fragment;

    StateReceiver(FlowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("flow state changed: %s", intent.getAction());
        // Only a fragment still attached to its activity is refreshed; broadcasts that arrive
        // after it has left are ignored.
        if (fragment.isAdded()) {
            fragment.updateStatus();
        }
    }

    /**
     * Opens the system's network settings.
     */
    static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
