/*
 * Calls that helper objects built with an AntiCallback use to reach the anti-addiction manager.
 * They pause, stop and reset the play-time counters, read the countdown, push extras and show the
 * tip, bubble, card, auth, review and notice popups. AntiManager implements it and passes itself
 * to AntiWatcher, HeartbeatManager and AntiAddictionPopups.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.AlertInfo;
import cn.m4399.operate.AntiDialogInfo;
import cn.m4399.operate.RealNamePopup;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.StatusPopupInfo;

import java.util.Map;

interface AntiCallback {
    void cancelBubbleTask();

    void setLogin(boolean login);

    void stopCounting();

    void setPaused(boolean paused);

    void cancelTipDialog();

    void showBubble(AlertInfo info, Map<String, Object> extras);

    /**
     * AntiManager returns remainSeconds here, which is -1 after counting stops.
     */
    int getCountdown();

    void showFvStatusDialog(FaceVerifyInfo info, Map<String, Object> extras);

    void resetCounter();

    void showAntiTip(PopupConfig config, Map<String, Object> extras);

    void showBubbleDialog(StatusPopupInfo info, Map<String, Object> extras);

    void updateExtras(Map<String, Object> extras);

    void showAuthDialog(RealNamePopup info, Map<String, Object> extras);

    void showReviewDialog(ManualCheckPopup info, Map<String, Object> extras);

    void showDialog(AntiDialogInfo info, Map<String, Object> extras);

    void scheduleCountdown(AntiDialogInfo info, Map<String, Object> extras, PopupConfig2.CountdownConfig callback, int seconds);
}
