/*
 * Sends heartbeats for the current user and turns the signed JSON answers into popup calls on an
 * AntiCallback listener. requestHeartbeat checks the device and the response signature, then
 * onResponse parses a PopupConfig2 and passes it to the caller's callback and to
 * onHeartbeatResult. onHeartbeatResult stores the token and interval and dispatches popups by
 * code. finishRequest then clears the retry counter on codes 100 and 200–203, or lets
 * maybeShowDialog show a configurable health dialog. Token, uid, sessionStarted and pendingConfig
 * are shared between beats: a float popup held back during a session is shown later by
 * flushPending.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.AlertInfo;
import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.Crypto;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.RequestThrottle;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatManager {
    private final AntiCallback listener;
    /**
     * Starts at the configured default. A response with a different positive interval replaces it,
     * and every failure restores the default.
     */
    int interval = sdk().getTokenManager().fcm.defaultInterval;

    /**
     * Empty until a response carries a token, and emptied again by reset, a uid change or code
     * 402. While it is non-empty, dispatchResult shows all popups at once.
     */
    private String token = "";
    /**
     * Stays -1 until checkUidChanged records a user. Through getUidString it is the AntiPrefs key.
     */
    private long uid = -1;
    /**
     * This field, user and useToken hold the last request's arguments, so the health dialog's
     * retry can send the same request again.
     */
    private Callback<PopupConfig2> callback;
    private UserModel user;
    private boolean useToken;
    /**
     * Counts non-verified failures up to health.failTimes; any success code sets it back to 0.
     */
    private int retryCount;
    private DelayedDialog dialog;
    /**
     * Set once the health dialog is actually on screen, and cleared by finishRequest when it
     * dismisses that dialog.
     */
    boolean dialogShowing;
    /**
     * Set when a dialog, card, bar or scene-trigger popup is shown. While it is set, float popups
     * are kept in pendingConfig instead of being shown.
     */
    boolean sessionStarted;
    private AlertInfo pendingConfig;
    /**
     * Limits the extra popups of code 202 to the first such response after reset.
     */
    private boolean extraShown;

    HeartbeatManager(AntiCallback listener) {
        this.listener = listener;
    }

    /**
     * Reports a duration stored earlier. Whatever the outcome, the uid's stored count is then set
     * to 0, so that duration is not sent again.
     */
    private void sendHeartbeat(int duration) {
        OperateConfig gc = AppConfigHolder.getInstance().getConfig();

        // Without app config nothing is sent, and the stored count stays.
        if (gc == null) {
            return;
        }

        // Reads user from the request whose response led to this call.
        RequestBuilder.newGet()
                .url("https://apps.game-platform.example/online/heartbeat")
                .param("token", token)
                .param("gid", gc.getGameKey())
                .param("uid", user.uid)
                .param("duration", duration + "")
                .param("version", "2")
                .param("sdk_version", DeviceManager.getSdkVersion())
                .param("ptid", sdk().getTokenManager().fcm.ptId)
                .param("access_token", user.accessToken)
                .fetch(PopupConfig2.class, new Callback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> e) {
                        AntiPrefs.putCount(getUidString(), 0);
                    }
                });
    }

    private void dispatchResult(PopupConfig2 value) {
        // Without a float popup, or with a token already known, every popup is shown at once;
        // otherwise only the first one is shown and the float popup waits for the session to end.
        if (value.dialogPopup == null && value.cardPopup == null && value.barPopup == null
                && value.toastPopup == null && value.sceneTrigger == null
                || value.floatPopup == null || !token.isEmpty()) {
            // In this branch every popup that is present is shown, and the dialog-like ones mark a
            // session as started.
            if (value.dialogPopup != null) {
                sessionStarted = true;
                listener.showDialog(value.dialogPopup, value.otherPopups);
            }
            if (value.cardPopup != null) {
                sessionStarted = true;
                listener.showAuthDialog(value.cardPopup, value.otherPopups);
            }
            if (value.barPopup != null) {
                sessionStarted = true;
                listener.showReviewDialog(value.barPopup, value.otherPopups);
            }
            if (value.sceneTrigger != null) {
                sessionStarted = true;
                listener.showFvStatusDialog(value.sceneTrigger, value.otherPopups);
            }
            if (value.scenePopup != null) {
                listener.showBubbleDialog(value.scenePopup, value.otherPopups);
            }
            if (value.toastPopup == null) {
                notifyDone();
            } else {
                listener.showAntiTip(value.toastPopup, value.otherPopups);
            }

            // The float popup is held back if a session dialog was shown in this response or an
            // earlier one. For example, a dialog popup plus a float popup leaves the float popup
            // in pendingConfig.
            if (sessionStarted) {
                pendingConfig = value.floatPopup;
            } else if (value.floatPopup != null) {
                listener.showBubble(value.floatPopup, value.otherPopups);
            }
            return;
        }

        // Reaching here means floatPopup is non-null, the token is empty and at least one other
        // popup is set; the float popup is stored, not shown.
        pendingConfig = value.floatPopup;

        // Shows only the first popup in the order dialog, card, bar, scene trigger, toast.
        // scenePopup is not shown in this branch.
        if (value.dialogPopup != null) {
            sessionStarted = true;
            listener.showDialog(value.dialogPopup, value.otherPopups);
        } else if (value.cardPopup != null) {
            sessionStarted = true;
            listener.showAuthDialog(value.cardPopup, value.otherPopups);
        } else if (value.barPopup != null) {
            sessionStarted = true;
            listener.showReviewDialog(value.barPopup, value.otherPopups);
        } else if (value.sceneTrigger != null) {
            sessionStarted = true;
            listener.showFvStatusDialog(value.sceneTrigger, value.otherPopups);
        } else {
            // The other four are null here and at least one of the five is set, so toastPopup is
            // non-null.
            listener.showAntiTip(value.toastPopup, value.otherPopups);
        }
        // With a toast showing, notifyDone is left for later; otherwise a wait dialog still open
        // is closed now.
        if (value.toastPopup == null) {
            notifyDone();
        }
    }

    /**
     * Sends the main heartbeat. isBackgroundRepeat marks the login request. dispatchResult lets a
     * single failure show the health dialog, but only on the failure paths, because onResponse
     * finishes with false.
     */
    private void requestHeartbeat(UserModel user, boolean useToken, final boolean isBackgroundRepeat,
                                  final boolean dispatchResult, final Callback<PopupConfig2> callback) {

        OperateConfig ac = AppConfigHolder.getInstance().getConfig();

        // fail runs before the callback field is updated, so the previous request's callback
        // receives this error.
        if (ac == null) {
            fail(dispatchResult, isBackgroundRepeat,
                    ResUtils.getStringId("m4399_ope_request_error"));
            return;
        }

        // Only the login's own request (background-repeat) marks the popups as shown at login.
        listener.setLogin(isBackgroundRepeat);

        this.user = user;
        this.useToken = useToken;
        this.callback = callback;

        RequestBuilder.newGet()
                .url("https://apps.game-platform.example/online/heartbeat")
                .param("token", useToken ? token : "")
                .param("gid", ac.getGameKey())
                .param("uid", user.uid)
                .param("duration", listener.getCountdown() + "")
                .param("version", "2")
                .param("sdk_version", DeviceManager.getSdkVersion())
                .param("ptid", sdk().getTokenManager().fcm.ptId)
                .param("rich_text_tip", "1")
                .param("device_model", DeviceManager.getInstance().getDeviceModel())
                .param("access_token", user.accessToken)
                .execute(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                        // A later beat may have replaced the field meanwhile: this answer goes to
                        // the callback of its own request (the login's one included).
                        HeartbeatManager.this.callback = callback;
                        // On an abnormal device the user gets a warning that can only quit the
                        // game, anti-cheat stops, and the request fails whatever the response
                        // holds.
                        if (DeviceInfo.isAbnormal()) {
                            new ConfirmDialog(sdk().getActivity(),
                                    new AbsDialog.Builder()
                                            .setTitleRes(ResUtils.getStringId("m4399_ope_warning"))
                                            .setPositiveButtonRes(
                                                    ResUtils.getStringId("m4399_ope_quit_game"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            AppInfo.exitApp(sdk().getActivity());
                                                        }
                                                    })
                                    , ResUtils.getStringId("m4399_ope_anti_error")
                            ).show();
                            sdk().getAntiCheat().stop();
                            fail(dispatchResult, isBackgroundRepeat,
                                    ResUtils.getStringId("m4399_ope_anti_error"));
                            return;
                        }

                        HttpResponse response = result.getData();

                        // A missing response and a body that is not JSON are both reported as a
                        // sign failure.
                        if (response == null) {
                            reportSignError(dispatchResult, isBackgroundRepeat);
                            return;
                        }

                        JSONObject json = response.getJson();

                        if (json == null) {
                            reportSignError(dispatchResult, isBackgroundRepeat);
                            return;
                        }

                        String sign = json.optString("sign");

                        // An unsigned body is accepted unless fcm.customSecret requires a
                        // signature.
                        if (TextUtils.isEmpty(sign)) {
                            if (sdk().getTokenManager().fcm.customSecret) {
                                reportSignError(dispatchResult, isBackgroundRepeat);
                                return;
                            }
                        } else {
                            // The sign is checked against the body without the sign field plus the key.
                            String content = response.getBodyString()
                                    .replaceAll("\n", "")
                                    .replaceAll("\t", "");
                            // For {"code":200,"sign":"ab12","result":{}}, the span from ,"sign to
                            // the quote after ab12 is removed, leaving {"code":200,"result":{}}.
                            // That text plus secretKey is then digested. When sign comes first,
                            // the removed span starts at 0 and includes the opening brace.
                            int index1 = content.startsWith("{\"sign") ? 0
                                    : content.indexOf(",\"sign");
                            int index2 = content.indexOf(sign + "\"") + (sign + "\"").length();

                            // Also fails when neither {"sign nor ,"sign occurs in the body with
                            // newlines and tabs removed, for example when a space stands before
                            // the key.
                            if (!(content.startsWith("{\"sign") || content.contains(",\"sign"))
                                    || !sign.equals(Crypto.digest(
                                    content.replace(content.substring(index1, index2), "")
                                            + sdk().getTokenManager().fcm.secretKey)
                            )) {
                                reportSignError(dispatchResult, isBackgroundRepeat);
                                return;
                            }
                        }

                        // The success flag comes from the transport result, while the code is read
                        // later from the JSON.
                        onResponse(result.isSuccess(), isBackgroundRepeat, json);
                    }
                });
    }

    private void reportSignError(boolean dispatchResult, boolean isBackgroundRepeat) {
        fail(dispatchResult, isBackgroundRepeat,
                ResUtils.getStringId("m4399_ope_anti_sign_validate_failure"));
    }

    /**
     * Reports code 3 with the message, restores the default interval, then goes through
     * finishRequest as unverified. Since 3 is not a success code, the retry counter and the health
     * dialog logic run.
     */
    private void fail(boolean dispatchResult, boolean isBackgroundRepeat, int message) {
        Result<PopupConfig2> result = new Result<>(3, false, message);

        if (callback != null) {
            callback.onResult(result);
        }

        interval = sdk().getTokenManager().fcm.defaultInterval;
        finishRequest(false, dispatchResult, isBackgroundRepeat, result.getCode());
    }

    private void onResponse(boolean success, boolean isBackgroundRepeat,
                            JSONObject json) {
        // Parse popup data.
        PopupConfig2 popup = new PopupConfig2();
        JSONObject resultJson = json.optJSONObject("result");
        // A missing message reads as "success" and a missing code as 3.
        String message = json.optString("message", "success");
        int code = json.optInt("code", 3);

        // Without a result object, the callback gets a failure but finishRequest is skipped. No
        // token, interval, popup or health dialog handling happens.
        if (resultJson == null) {
            Result<PopupConfig2> result = new Result<>(code, false, message);

            if (callback != null) {
                callback.onResult(result);
            }
            return;
        }

        popup.parse(resultJson);

        Result<PopupConfig2> result = new Result<>(new Result<>(code, success, message), popup);

        if (callback != null) {
            callback.onResult(result);
        }

        onHeartbeatResult(result);
        // dispatchResult is passed as false here, so a failing code shows the health dialog only
        // once retryCount reaches failTimes.
        finishRequest(popup.verified, false, isBackgroundRepeat, code);
    }

    private void maybeShowDialog(boolean verified, boolean dispatchResult, boolean isBackgroundRepeat) {
        ConfigModel.Health healthInfo = sdk().getTokenManager().health;

        // With the health feature switched off, a failure logs the account out instead of showing
        // anything.
        if (!healthInfo.switched) {
            AccountStates.logout();
            return;
        }

        if (verified) {
            return;
        }

        // retryCount stops at failTimes. With failTimes 3, the first two failures return below and
        // the third shows the dialog. Every later failure shows it again, because retryCount stays
        // 3.
        if (retryCount < sdk().getTokenManager().health.failTimes) {
            retryCount++;
        }

        if (!dispatchResult && retryCount != healthInfo.failTimes) {
            return;
        }

        // With no buttons configured, the dialog shows no labels and has no actions.
        if (healthInfo.buttons == null) {
            showDialog(dispatchResult, isBackgroundRepeat, null, null, null, null);
            return;
        }

        String right = null, left = null, leftAction = null, rightAction = null;

        // Only the first two entries are used, and an empty array shows no dialog.
        if (healthInfo.buttons.length > 1) {
            ConfigModel.Health.ButtonEntity leftBtn = healthInfo.buttons[0];
            ConfigModel.Health.ButtonEntity rightBtn = healthInfo.buttons[1];

            if (leftBtn != null) {
                left = leftBtn.name;
                leftAction = leftBtn.action;
            }
            if (rightBtn != null) {
                right = rightBtn.name;
                rightAction = rightBtn.action;
            }
        } else if (healthInfo.buttons.length > 0) {
            ConfigModel.Health.ButtonEntity leftBtn = healthInfo.buttons[0];

            if (leftBtn != null) {
                left = leftBtn.name;
                leftAction = leftBtn.action;
            }
        } else {
            return;
        }

        showDialog(dispatchResult, isBackgroundRepeat, left, right, leftAction, rightAction);
    }

    private void finishRequest(boolean verified, boolean dispatchResult, boolean isBackgroundRepeat,
                               int code) {
        // Any open health dialog is closed first. Its dismiss is delayed 800 ms, but dialogShowing
        // is cleared at once.
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }

        switch (code) {
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
                retryCount = 0;
                break;
            default:
                maybeShowDialog(verified, dispatchResult, isBackgroundRepeat);
                break;
        }
    }

    /**
     * Replaces the dialog field with a new DelayedDialog. Each button runs onDialogAction with the
     * action of the same button entry.
     */
    private void showDialog(final boolean dispatchResult, final boolean isBackgroundRepeat,
                            String left, String right, final String leftAction,
                            final String rightAction) {
        ConfigModel.Health healthInfo = sdk().getTokenManager().health;

        dialog = (new DelayedDialog(sdk().getActivity(),
                new AbsDialog.Builder()
                        .setTitle2(healthInfo.title)
                        .setNegativeButton(left, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(dispatchResult, isBackgroundRepeat, leftAction, dialog);
                            }
                        })
                        .setPositiveButton(right, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(dispatchResult, isBackgroundRepeat, rightAction, dialog);
                            }
                        }),
                healthInfo.content));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        dialog.show();
    }

    private void onDialogAction(final boolean dispatchResult, final boolean isBackgroundRepeat,
                                String action, DialogInterface dialog) {
        switch (action) {
            case "retry":
                // Retry goes through RequestThrottle and sends the last request again with its
                // stored user, token flag and callback. Denied access does nothing.
                RequestThrottle.requestAccess(new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> e) {
                        if (e.isSuccess()) {
                            requestHeartbeat(user, useToken,
                                    isBackgroundRepeat, dispatchResult, callback);
                        }
                    }
                });

                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                // Anti-cheat is stopped before the app exits.
                sdk().getAntiCheat().stop();
                AppInfo.exitApp(sdk().getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Closes the listener's tip dialog once a response needs no further waiting.
     */
    private void notifyDone() {
        listener.cancelTipDialog();
    }

    private void onHeartbeatResult(Result<PopupConfig2> result) {
        PopupConfig2 popup = result.getData();

        if (popup != null && !TextUtils.isEmpty(popup.token)) {
            // On the first token for this user, a positive stored count is reported once before
            // the token is stored, so sendHeartbeat still sends an empty token.
            int last = AntiPrefs.readCount(getUidString());

            if (TextUtils.isEmpty(this.token) && last > 0) {
                sendHeartbeat(last);
            }

            token = popup.token;
            sdk().getTokenManager().currentToken.value = token;
        }

        // A new positive interval resets the listener's counter. The log prints the interval
        // before the change.
        if (popup != null && popup.interval > 0 && popup.interval != interval) {
            Logger.log("interval update =%s", interval);
            listener.resetCounter();
            interval = popup.interval;
        }

        switch (result.getCode()) {
            // Code 100 closes the tip and also stops the anti-cheat watch; code 200 only closes
            // the tip.
            case 100:
                notifyDone();
                sdk().getAntiCheat().stopWatch();
                break;
            case 201:
                // For 201 and 203, returning without a popup also skips the reset of the stored
                // count at the end.
                if (popup == null) {
                    notifyDone();
                    return;
                }
                dispatchResult(popup);
                break;
            case 200:
                notifyDone();
                break;
            case 202:
                if (popup == null) {
                    notifyDone();
                    break;
                }

                // A blocking dialog popup stops the counting and is shown alone, even after
                // extraShown is set.
                if (popup.dialogPopup != null && popup.dialogPopup.blocking) {
                    listener.stopCounting();
                    listener.showDialog(popup.dialogPopup, popup.otherPopups);
                    sessionStarted = true;
                    notifyDone();
                    break;
                }

                // A countdown is scheduled only when both the offline popup and its config are
                // present.
                if (!extraShown) {
                    if (popup.offlinePopup != null && popup.countdownConfig != null) {
                        listener.scheduleCountdown(popup.offlinePopup, popup.otherPopups,
                                popup.countdownConfig, popup.timeRemaining);
                    }

                    dispatchResult(popup);
                    extraShown = true;
                }
                break;
            case 203:
                if (popup == null) {
                    notifyDone();
                    return;
                }
                dispatchResult(popup);

                // After dispatching, 203 also cancels the listener's bubble task.
                listener.cancelBubbleTask();
                break;
            case 402:
                // Dropping the token means later requests send it empty until a new one arrives.
                token = "";
                break;
            default:
                break;
        }

        // Every path reaches this except the early returns for 201 and 203 without a popup, and it
        // clears this uid's stored count.
        AntiPrefs.putCount(getUidString(), 0);
    }

    private DeviceManager sdk() {
        return DeviceManager.getInstance();
    }

    /**
     * Clears per-user state only; retryCount, interval, callback and user are kept.
     */
    void reset() {
        token = "";
        uid = -1;

        sessionStarted = false;
        pendingConfig = null;

        extraShown = false;
    }

    String getUidString() {
        return String.valueOf(uid);
    }

    /**
     * Returns true and drops the token when the current user's uid differs from the stored one. An
     * empty uid returns false and leaves everything as it is.
     */
    boolean checkUidChanged() {
        String newUID = sdk().getUser().uid;

        Logger.log("olduid=%s,newUID=%s", uid, newUID);

        if (TextUtils.isEmpty(newUID)) {
            return false;
        }

        long nUid = Long.parseLong(newUID);

        if (uid != nUid) {
            uid = nUid;
            token = "";

            return true;
        }

        return false;
    }

    /**
     * A repeat beat for the current user with the stored token and no callback; failures show the
     * health dialog only after failTimes.
     */
    void startHeartbeat() {
        requestHeartbeat(sdk().getUser(), true, false, false, null);
    }

    /**
     * The login request: no token, marked as login, and any failure can show the health dialog.
     */
    void startWithUser(UserModel userModel, Callback<PopupConfig2> callback) {
        requestHeartbeat(userModel, false, true, true, callback);
    }

    void startWithFlag(UserModel userModel, boolean useToken, boolean datchResult,
                       Callback<PopupConfig2> callback) {
        requestHeartbeat(userModel, useToken, false, datchResult, callback);
    }

    /**
     * Ends the session started by a dialog popup and shows any deferred float popup. It uses the
     * alerts passed here, not those of the response that carried the popup.
     */
    void flushPending(Map<String, Object> otherAlerts) {
        sessionStarted = false;

        if (pendingConfig != null) {
            listener.showBubble(pendingConfig, otherAlerts);
        }
        pendingConfig = null;
    }

    /**
     * Delays its own dismissal by 800 ms, in the same way as the wait dialog.
     */
    private static class DelayedDialog extends ConfirmDialog {

        public DelayedDialog(Activity activity, AbsDialog.Builder builder, CharSequence message) {
            super(activity, builder, message);

        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
