/*
 * Coordinates anti-addiction play-time tracking for the current user. init creates the popups
 * controller, heartbeat manager and watcher, each holding this manager as its AntiCallback. After
 * a passing login, restart clears state and startWatch starts the 5 s session check, optionally
 * posting a heartbeat at once. Each watcher tick reaches setPaused, which advances the counters by
 * stepSeconds while counting is allowed and posts a heartbeat at interval boundaries.
 * scheduleCountdown runs a 5 s CountdownTask that shows bubbles at configured moments and the
 * notice dialog at zero, while destroy and stopWatch cancel the work and set the counters to -1.
 */
package cn.m4399.operate.aga.anti;

import android.text.TextUtils;

import cn.m4399.operate.AlertInfo;
import cn.m4399.operate.AntiDialogInfo;
import cn.m4399.operate.RealNamePopup;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.LoginStateNotifier;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.StatusPopupInfo;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiManager implements AntiCallback {
    /**
     * Every post of this manager goes through this one main-thread handler, so clear in startWatch
     * also drops a pending heartbeat and any CountdownTask.
     */
    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    /**
     * Posted to start a heartbeat, either right away from startWatch or when setPaused crosses an
     * interval boundary.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            taskController.startHeartbeat();
        }
    };
    private HeartbeatManager taskController;
    private AntiWatcher floatController;
    private AntiAddictionPopups dialogController;
    /**
     * Both counters start at 1, grow by stepSeconds on each counted watcher tick and are set to -1
     * when counting stops.
     */
    private int remainSeconds = 1;
    private int elapsedCount = 1;
    /**
     * Five seconds per step, matching the 5000 ms period of AntiWatcher and CountdownTask.
     */
    private int stepSeconds = 5;
    /**
     * Set on every setPaused call; CountdownTask skips its ticks while it is true.
     */
    private boolean paused;
    private CountdownTask countdownTask;

    private void startWatch(boolean withImmediate) {
        // Watching starts only when checkUidChanged returns true; otherwise the method returns
        // before anything starts.
        if (!taskController.checkUidChanged()) {
            return;
        }
        Logger.debug("start watch");
        floatController.startPeriodic();
        scheduler.clear();

        remainSeconds = 1;
        elapsedCount = 1;

        // restart(false) after login leaves the first heartbeat to the counters, while resume and
        // resetTimer post one at once.
        if (withImmediate) {
            scheduler.post(tickRunnable);
        }
    }

    @Override
    public void cancelBubbleTask() {
        if (countdownTask != null) {
            countdownTask.cancel();
        }
    }

    @Override
    public void setLogin(boolean isLogin) {
        dialogController.setLogin(isLogin);
    }

    @Override
    public void stopCounting() {
        cancelBubbleTask();
        remainSeconds = -1;
        elapsedCount = -1;

        taskController.reset();
    }

    /**
     * Called every 5 s by AntiWatcher with the session-expired flag. Time is counted only when not
     * paused and neither sessionStarted nor dialogShowing is set on taskController.
     */
    @Override
    public void setPaused(boolean isPaused) {
        paused = isPaused;
        if (!isPaused) {
            if (!(taskController.sessionStarted || taskController.dialogShowing)) {
                remainSeconds += stepSeconds;
                elapsedCount += stepSeconds;
                // The added seconds are also stored per uid.
                AntiPrefs.addCount(taskController.getUidString(), stepSeconds);
                // Start immediately
                if (elapsedCount % taskController.interval < stepSeconds) {
                    // The remainder drops below stepSeconds once each time elapsedCount passes a
                    // multiple of interval: with interval 60 the count goes from 56 to 61, 61 % 60
                    // = 1 < 5, and a heartbeat is posted.
                    scheduler.post(tickRunnable);
                }
            }
        }
    }

    @Override
    public void cancelTipDialog() {
        dialogController.cancelTipDialog();
    }

    @Override
    public void showBubble(AlertInfo info, Map<String, Object> extras) {
        Logger.info("onBubbleShow->=%s", info);
        // Bubbles with empty content are dropped.
        if (TextUtils.isEmpty(info.content)) {
            return;
        }
        dialogController.showBubbleInUI(info, extras);
    }

    @Override
    public int getCountdown() {
        return remainSeconds;
    }

    @Override
    public void showFvStatusDialog(FaceVerifyInfo info, Map<String, Object> extras) {
        boolean show = true;
        // An onlyFirst popup is shown once per uid: the preference flag is read and then set, so
        // later calls find it true and return. showAuthDialog, showReviewDialog and showDialog
        // follow the same pattern with their own keys.
        if (info.onlyFirst) {
            String key = DeviceManager
                    .getInstance()
                    .getUser()
                    .uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            show = !Preferences.getBoolean(key, false);
            Preferences.putBoolean(key, true);
        }

        Logger.info("onFVStatusDialogShow->show=%s,dialog=%s", show, info);
        if (!show) {
            return;
        }
        dialogController.showCardDialog(info, extras);
    }

    @Override
    public void resetCounter() {
        // Only the elapsed counter is reset; remainSeconds keeps its value.
        elapsedCount = 1;
    }

    @Override
    public void showAntiTip(PopupConfig config, Map<String, Object> extras) {
        dialogController.showTipDialog(config, extras);
    }

    @Override
    public void showBubbleDialog(StatusPopupInfo info, Map<String, Object> extras) {
        Logger.info("onBubbleShow->=%s", info);
        if (TextUtils.isEmpty(info.content)) {
            return;
        }
        dialogController.showBubbleDialog(info, extras);
    }

    @Override
    public void updateExtras(Map<String, Object> extras) {
        taskController.flushPending(extras);
    }

    @Override
    public void showAuthDialog(RealNamePopup info, Map<String, Object> extras) {
        boolean show = true;
        if (info.onlyFirst) {
            String key = DeviceManager
                    .getInstance()
                    .getUser()
                    .uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            show = !Preferences.getBoolean(key, false);
            Preferences.putBoolean(key, true);
        }

        Logger.info("onAntiAuthDialogShow->show=%s,dialog=%s", show, info);
        if (!show) {
            return;
        }
        dialogController.showFloatPopup(info, extras, null);
    }

    @Override
    public void showReviewDialog(ManualCheckPopup info, Map<String, Object> extras) {
        boolean show = true;
        if (info.onlyFirst) {
            String key = DeviceManager
                    .getInstance()
                    .getUser()
                    .uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            show = !Preferences.getBoolean(key, false);
            Preferences.putBoolean(key, true);
        }

        Logger.info("onManualCheckDialogShow->show=%s,dialog=%s", show, info);
        if (!show) {
            return;
        }

        dialogController.showProgressPopup(info, extras, null);
    }

    @Override
    public void showDialog(AntiDialogInfo info, Map<String, Object> extras) {
        boolean show = true;
        if (info.onlyFirst) {
            String key = DeviceManager
                    .getInstance()
                    .getUser()
                    .uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            show = !Preferences.getBoolean(key, false);
            Preferences.putBoolean(key, true);
        }

        Logger.info("onDialogShow->show=%s,dialog=%s", show, info);
        if (!show) {
            return;
        }

        dialogController.showNoticeDialog(info, extras);
    }

    /**
     * Replaces any running countdown; the new task first runs after 5 s and then every 5 s until
     * the scheduler is cleared.
     */
    @Override
    public void scheduleCountdown(AntiDialogInfo info, Map<String, Object> extras, PopupConfig2.CountdownConfig callback, int seconds) {
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        countdownTask = new CountdownTask(info, extras, callback, seconds);
        scheduler.postForever(countdownTask, 5000);
    }

    public void loadUser(final UserModel userModel, final Callback<PopupConfig2> callback) {
        taskController.startWithUser(userModel, new Callback<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {
                // A login the server lets through starts the play-time counting of the user.
                int code = result.getCode();
                if (code == 200 || code == 201 || code == 202) {
                    restart(false);
                }
                // The counting has already restarted by the time the caller sees the result.
                callback.onResult(result);
            }
        });
    }

    public void refreshUserInfo(final UserModel user,
            boolean includeAntiTask,
            boolean verifyChid,
            final Callback<PopupConfig2> callback) {
        taskController.startWithFlag(
                user, includeAntiTask, verifyChid, new Callback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        // Login listeners hear of the user only on a success code, while the
                        // callback gets every result.
                        if (AccountStates.isSuccessCode(result)) {
                            LoginStateNotifier.onUserChanged(user.isValid(), user.toUser());
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * check and requestPopupConfig both pass their arguments unchanged to refreshUserInfo.
     */
    public void check(UserModel user, boolean includeAntiTask, boolean verifyChid,
                      Callback<PopupConfig2> callback) {
        refreshUserInfo(user, includeAntiTask, verifyChid, callback);
    }

    public void requestPopupConfig(UserModel user, boolean includeAntiTask, boolean verifyChid,
                                   Callback<PopupConfig2> callback) {
        refreshUserInfo(user, includeAntiTask, verifyChid, callback);
    }

    /**
     * While true, setPaused adds no time; CountdownTask sets it when the notice dialog appears,
     * and dismissAntiDialog clears it.
     */
    public void setSkipTicks(boolean sessionStarted) {
        taskController.sessionStarted = sessionStarted;
    }

    /**
     * destroy also dismisses the anti dialog before watching starts again.
     */
    public void restart(boolean withImmediate) {
        destroy();
        startWatch(withImmediate);
    }

    /**
     * Restarts watching with an immediate heartbeat, once a popup or page has changed the user's
     * state.
     */
    public void resume() {
        restart(true);
    }

    public void resetTimer() {
        restart(true);
    }

    /**
     * Same as destroy except the anti dialog stays open; both return early when init has not run.
     */
    public void stopWatch() {
        if (floatController == null) {
            return;
        }
        floatController.cancel();
        cancelBubbleTask();
        remainSeconds = -1;
        elapsedCount = -1;
        taskController.reset();
    }

    public void stop() {
        destroy();
    }

    public void destroy() {
        Logger.debug("anti destroy");
        if (floatController == null) {
            return;
        }
        floatController.cancel();
        dismissAntiDialog();
        cancelBubbleTask();
        remainSeconds = -1;
        elapsedCount = -1;
        taskController.reset();
    }

    public void dismissAntiDialog() {
        if (dialogController != null) {
            dialogController.release();
        }
        // The skip flag is cleared even when no popups controller exists.
        setSkipTicks(false);
    }

    public void init() {
        // When the count stored under today's date key reads 0, all stored counts are cleared and
        // today's key is set to 1.
        String key = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        int count = AntiPrefs.readCount(key);
        if (count == 0) {
            AntiPrefs.clearAll();
            AntiPrefs.putCount(key, 1);
        }

        // The three helpers get this manager as their callback; most methods here dereference them
        // without a null check.
        dialogController = new AntiAddictionPopups(this);
        taskController = new HeartbeatManager(this);
        floatController = new AntiWatcher(this);
    }

    /**
     * Counts down its own remainSeconds in 5 s steps, separate from the manager's field of the
     * same name, showing bubbles at configured moments and the notice dialog at zero.
     */
    private class CountdownTask implements Runnable {
        private final AntiDialogInfo dialog;
        private final PopupConfig2.CountdownConfig callback;
        private final Map<String, Object> extras;
        private boolean cancelled;
        private int remainSeconds;

        private CountdownTask(AntiDialogInfo dialog, Map<String, Object> extras, PopupConfig2.CountdownConfig callback, int remainSeconds) {
            this.callback = callback;
            this.dialog = dialog;
            this.remainSeconds = remainSeconds;
            this.extras = extras;
        }

        /**
         * Returns 0 once remain is 0 or below, the configured moment m when remain lies in (m - 5,
         * m], and -1 otherwise. With moments 60 and 30, remain 58 gives 60 and remain 45 gives -1;
         * 5 s steps land in each such window once.
         */
        private int findThresholdIndex(int remain, List<Integer> list) {
            if (remain <= 0) {
                return 0;
            }
            for (int threshold : list) {
                if (remain > threshold - 5 && remain <= threshold) {
                    return threshold;
                }
            }
            return -1;
        }

        /**
         * Setting cancelled stops further work even if the repeating post keeps calling run.
         */
        private void cancel() {
            cancelled = true;
            remainSeconds = 0;
            scheduler.remove(this);
        }

        @Override
        public void run() {
            // A paused tick does not decrement, so paused time is not counted down.
            if (cancelled || paused) {
                return;
            }
            remainSeconds -= 5;
            Logger.info("count down remain =%s", remainSeconds);

            int index = findThresholdIndex(remainSeconds, callback.moments);
            // A positive moment shows its bubble when one is configured for it.
            if (index > 0) {
                AlertInfo info = callback.popupsByMoment.get(index);
                if (info != null) {
                    dialogController.showBubbleInUI(info, extras);
                }
            } else if (index == 0) {
                // At zero, time counting is suppressed, the notice dialog opens and the task stops
                // acting.
                setSkipTicks(true);
                dialogController.showNoticeDialog(dialog, extras);
                cancelled = true;
            }
        }
    }
}
