/*
 * Stores one-shot flags for the floating ball in Preferences. Each key gets the current user's uid
 * as a suffix, and the prompt key also adds a caller id, so each user keeps separate state. Each
 * read-and-set method returns the stored value from before its write.
 */
package cn.m4399.operate.ball;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.DeviceManager;

public class FloatBallPrefs {

    private String firstCreateKey() {
        return "key_first_create_ball" + "_" + provider().getUser().uid;
    }

    private String clickedKey() {
        return "key_has_clicked_ball" + "_" + provider().getUser().uid;
    }

    private String promptKey(String pid) {
        return "key_has_prompt_notice" + "_" + provider().getUser().uid + "_" + pid;
    }

    private String newMsgKey() {
        return "key_has_click_new_msg" + "_" + provider().getUser().uid;
    }

    private DeviceManager provider() {
        return DeviceManager.getInstance();
    }

    /**
     * msgId must be non-null, since equals is called on it. It matches only the id last stored by
     * saveNewMsg for this user.
     */
    public boolean isNewMsgAcked(String msgId) {
        return msgId.equals(Preferences.getString(newMsgKey(), null));
    }

    /**
     * Returns false on the first call for a given pid and user and records it, then returns true
     * on every later call.
     */
    boolean checkPromptOnce(String pid) {
        boolean promptedBefore = Preferences.getBoolean(promptKey(pid), false);
        if (!promptedBefore) {
            Preferences.putBoolean(promptKey(pid), true);
        }
        return promptedBefore;
    }

    /**
     * Returns true only the first time for this user; the stored default of true is flipped to
     * false on that call.
     */
    boolean consumeFirstCreate() {
        boolean firstCreate = Preferences.getBoolean(firstCreateKey(), true);
        if (firstCreate) {
            Preferences.putBoolean(firstCreateKey(), false);
        }
        return firstCreate;
    }

    void saveNewMsg(String pid) {
        Preferences.putString(newMsgKey(), pid);
    }

    boolean shouldShowClickHint() {
        return !Preferences.getBoolean(clickedKey(), false);
    }

    void markClickHintShown() {
        Preferences.putBoolean(clickedKey(), true);
    }
}
