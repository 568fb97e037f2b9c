/*
 * Counts each upgrade event under its own preferences key, stored as a decimal string. Each hook
 * maps to one key and calls count, which reads the key, adds one, writes it back and logs the new
 * total.
 */
package cn.m4399.operate.upgrade;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.Logger;

/**
 * Counts what players do with an upgrade: each event adds one to its count in the preferences
 * ({@code upgrade_stat_<event>}) and is written to the log.
 */
class UpgradeStatistics {

    /**
     * Synchronized on the class, so two events counted at once through this class cannot both read
     * the same old value.
     */
    private static synchronized void count(String event) {
        String key = "upgrade_stat_" + event;
        int times;
        try {
            // A missing key reads as "0" and becomes 1; a stored "7" becomes 8.
            times = Integer.parseInt(Preferences.getString(key, "0")) + 1;
        } catch (NumberFormatException e) {
            // A stored value that is not a number starts the count again at 1.
            times = 1;
        }
        Preferences.putString(key, String.valueOf(times));
        Logger.debug("[Upgrade] %s: %d", event, times);
    }

    /**
     * A download of the upgrade starts.
     */
    static void onDownload() {
        count("download");
    }

    /**
     * The upgrade is being installed.
     */
    static void onInstall() {
        count("install");
    }

    /**
     * The player took the dialog's action: 0 the recommended upgrade's game box page, 1 the in-app
     * download, 2 the game box page of an outside upgrade.
     */
    static void onAction(int action) {
        // For example, action 1 is counted under "upgrade_stat_action_1".
        count("action_" + action);
    }

    /**
     * The outside upgrade's web page was opened.
     */
    static void onExternalPage() {
        count("external_page");
    }
}
