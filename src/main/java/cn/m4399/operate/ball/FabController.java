/*
 * Manages a floating ball overlay for the signed-in user by observing an Observable for UserModel
 * updates. When a uid first appears it creates the PopWindow, and when the uid becomes empty it
 * releases the window. Once the window is shown, loadStatus starts a red-dot fetch and a coupon
 * query; the coupon callback starts the complaint check, whose callback starts the notice fetch,
 * and each step may put up a bubble message. Three flags record independent reasons to hide the
 * ball: onEnter sets one and hides the ball, and onExit clears one and resumes only when the other
 * two are clear. A tap on the ball reaches onDismiss, which opens the user center dialog, and
 * cancelling that dialog calls onExit again.
 */
package cn.m4399.operate.ball;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.extension.index.DialogLayoutHelper;
import cn.m4399.operate.extension.index.InformationCenterDialog;
import cn.m4399.operate.extension.index.UserCenterDialog2;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.ServerApi;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FabController implements PopHelper.DismissListener, Observer {

    public enum Trigger {
        ANTI,
        FV,
        USER_CENTER,
        ASSIST_HIDE_DIALOG,
    }

    /**
     * Stays null until createPopWindow runs with the assist switch on, and becomes null again
     * after release; most methods check it before use.
     */
    private PopWindow popWindow;
    /**
     * Cached user center dialog, reused while its window is still open; it is cleared on logout
     * and replaced after a rotation change.
     */
    private UserCenterDialog2 dialog;
    /**
     * Uid of the user the window was built for; null means the next non-empty uid in update is
     * handled as a first login rather than an account switch.
     */
    private String uid;
    /**
     * Set while the FV trigger is active; showPopWindow skips attach while it is set.
     */
    private boolean fvHidden;
    private boolean userCenterShowing;
    private boolean assistHidden;
    private boolean couponShown = false;
    private boolean promptShown = false;
    /**
     * Time of the last user center cancel, or 0 before the first cancel; openUserCenter reports
     * the gap since it.
     */
    private long cancelTime;
    /**
     * Set by onCenterRequest and cleared by onDismiss; while it is set, refresh does nothing.
     */
    private boolean userCenterRequested = false;

    /**
     * Registers as an observer only; the ball itself is built later, when update first receives a
     * non-empty uid.
     */
    public FabController(Observable o) {
        o.addObserver(this);
    }

    /**
     * Shows the server's recommendation as a closable bubble whose link opens the payload's url
     * through an ACTION_VIEW intent. The link is offered only when url is non-empty.
     */
    private void loadNotice() {
        RecommendApi api = new RecommendApi();
        api.fetchRecommend(new Callback<JsonResult>() {
            @Override
            public void onResult(final Result<JsonResult> result) {
                if (!result.isSuccess()) {
                    return;
                }

                final JsonResult json = result.getValue();

                // This local is separate from the promptShown field; the bubble is skipped when
                // the prefs check returns true for the payload's time value.
                boolean promptShown = new FloatBallPrefs().checkPromptOnce(
                        json.getData().optString("time"));

                if (popWindow == null || promptShown) {
                    return;
                }

                PopHelper.PopMessage msg = new PopHelper.MessageBuilder()
                        .title(json.getData().optString("title"))
                        .content(json.getData().optString("content"))
                        .showLink(!TextUtils.isEmpty(json.getData().optString("url")))
                        .closable(true)
                        .build();
                popWindow.showWithAction(msg, new PopHelper.ActionListener() {
                    @Override
                    public void onAction() {
                        ClickEventReporter.report(4);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri uri = Uri.parse(json.getData().optString("url"));
                        intent.setData(uri);
                        Activity activity = getProvider().getActivity();

                        // The click is dropped when no current activity is available.
                        if (activity == null) {
                            return;
                        }
                        activity.startActivity(intent);
                    }
                });
            }
        });


    }

    /**
     * Shows a prompt bubble for a complaint message id that has not been acknowledged. If the
     * prompt was already shown this session, or the id was acked, it only lights the badge while
     * the click hint is still pending.
     */
    private void checkComplaint() {
        ServerApi api = new ServerApi();
        api.fetchComplaintUrl(new Callback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {

                // Runs before any checks, so the notice is fetched even when this request failed
                // or there is no window.
                loadNotice();

                if (popWindow == null) {
                    return;
                }

                if (!result.isSuccess()) {
                    return;
                }

                // Yields an empty string when the payload has no id, and that empty id is then
                // checked and saved like any other.
                final String id = result.getValue().getData().optString("id");

                if (!promptShown
                        && !new FloatBallPrefs().isNewMsgAcked(id)) {
                    PopHelper.PopMessage pop = new PopHelper.MessageBuilder()
                            .content(ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_msg_prompt")))
                            .showLink(true)
                            .closable(true)
                            .build();
                    popWindow.showWithAction(pop, new PopHelper.ActionListener() {
                        @Override
                        public void onAction() {
                            ClickEventReporter.report(3);
                            openComplaint(id);
                        }
                    });

                    popWindow.setActive(true);
                    // Keeps the prompt to once per login; update resets it when a new window is
                    // created.
                    promptShown = true;

                } else if (new FloatBallPrefs().shouldShowClickHint()) {
                    popWindow.setActive(true);
                }
            }
        });
    }

    /**
     * Runs after a 100 ms delay on the calling thread's Looper. It builds the user center dialog
     * with its decor invisible, shows it, and after another 100 ms dismisses it, makes the decor
     * visible again and calls showPopWindow. The ball therefore appears about 200 ms after login.
     * This is the only place the dialog is built with the fourth argument set to true.
     */
    private void showTemporaryDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog = new UserCenterDialog2(getProvider().getActivity(),
                        getProvider().getTokenManager().assist.enterUrl, "", true,
                        DialogLayoutHelper.checkRotationChanged());

                try {
                    dialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    dialog.show();
                } catch (Throwable ignore) {
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may have been cleared by a logout in update between the two
                        // posts, and the activity may have died.
                        if (!ActivityUtils.isAlive(getProvider().getActivity())
                                || dialog == null) {
                            return;
                        }

                        try {
                            dialog.dismiss();
                            dialog.getWindow().getDecorView().setVisibility(View.VISIBLE);

                            showPopWindow();
                        } catch (Throwable ignore) {
                        }
                    }
                }, 100);
            }
        }, 100);
    }

    private DeviceManager getProvider() {
        return DeviceManager.getInstance();
    }

    /**
     * Brings the ball back only when it is not already visible, the assist switch is on and a
     * window exists. The final setFabVisible(false, false) closes any timing begun by onTap and
     * markTracking, which reports how long the user center stayed open.
     */
    private void resumeFloating() {
        if (isShowing() || !getProvider().getTokenManager().assist.switched
                || popWindow == null) {
            return;
        }

        popWindow.attach();

        popWindow.showAll();

        popWindow.setFabVisible(false, false);
    }

    /**
     * A rotation change drops the cached dialog so it is rebuilt for the new layout. A dialog
     * whose window is no longer marked open is also rebuilt. Opening hides the ball through
     * onEnter(USER_CENTER) and starts visible-time tracking; the cancel listener undoes both
     * through onExit.
     */
    private void openUserCenter() {
        ClickEventReporter.report(5);

        boolean rotationChanged = DialogLayoutHelper.checkRotationChanged();
        if (rotationChanged) {
            dialog = null;
        }
        if (dialog == null || !dialog.isWindowOpened()) {
            dialog = new UserCenterDialog2(getProvider().getActivity(),
                    getProvider().getTokenManager().assist.enterUrl, "", false, rotationChanged);
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTime = System.currentTimeMillis();
                onExit(Trigger.USER_CENTER);
            }
        });
        dialog.setFirstWindow(false);
        dialog.show();

        if (popWindow != null) {
            popWindow.setActive(false);

            onEnter(Trigger.USER_CENTER);

            popWindow.markTracking();
        }

        // cancelTime is 0 until the first cancel, so nothing is reported on the first opening. On
        // later openings it reports now minus the previous cancel time, for example 12000 when the
        // dialog reopens 12 s after it was cancelled.
        if (cancelTime > 800) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("duration", String.valueOf((System.currentTimeMillis() - cancelTime)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClickEventReporter.reportWithExtra(97, extra.toString());
        }
    }

    /**
     * Looks up the complaint list url. On success it opens the information center, records the
     * click hint as shown and the message id as acked, so checkComplaint will not prompt for that
     * id again, and clears the badge. On failure it shows a network toast.
     */
    private void openComplaint(final String id) {
        ServerApi api = new ServerApi();
        api.fetchGameUrl("complaintList", new Callback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.isSuccess()) {
                    InformationCenterDialog dialog = new InformationCenterDialog(getProvider().getActivity(),
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_uc_information_center")),
                            result.getValue().getData().optString("url"));
                    dialog.show();

                    new FloatBallPrefs().markClickHintShown();
                    new FloatBallPrefs().saveNewMsg(id);

                    if (popWindow != null) {
                        popWindow.setActive(false);
                    }
                } else {
                    Navigator.showToast(ResUtils.getStringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    /**
     * Called only from inside showPopWindow's try block. The hint shows only when
     * consumeFirstCreate returns true.
     */
    private void showCloseHint() {
        if (new FloatBallPrefs().consumeFirstCreate()) {
            popWindow.show(new PopHelper.MessageBuilder()
                    .title(ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_close_prompt")))
                    .content(ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_close_prompt_content")))
                    .build());
        }
    }

    private void rebuild() {
        createPopWindow();

        showPopWindow();
    }

    /**
     * Does nothing when the assist switch is off, which leaves any existing window in place.
     * Otherwise it destroys the old window first, so its views and layout watcher are removed
     * before the new one is built from the configured style ordinal and position.
     */
    private void createPopWindow() {
        if (!getProvider().getTokenManager().assist.switched) {
            return;
        }

        if (popWindow != null) {
            popWindow.destroy();
        }

        PopHelper.PopBuilder builder = PopHelper.create(getProvider().getActivity())
                .style(AppConfigHolder.getInstance().getConfig().getFabStyle().ordinal())
                .position(AppConfigHolder.getInstance().getConfig().getFabPosition());
        popWindow = new PopWindow(builder);
    }

    /**
     * Attaching is skipped while fvHidden is set; resumeFloating attaches the ball later. Any
     * exception, including a null popWindow, is reported as an event and swallowed, so the status
     * checks in loadStatus are then skipped too.
     */
    private void showPopWindow() {
        try {
            if (!fvHidden) {
                popWindow.attach();
            }

            popWindow.setDismissListener(this);

            showCloseHint();

            loadStatus();
        } catch (Exception e) {
            new EventReporter().event("operate.popwindow.create")
                    .error(e)
                    .report();
            e.printStackTrace();
        }
    }

    /**
     * Shows the coupon bubble at most once per login, and only when the response code is 200.
     * couponShown is set before the window check, so a coupon that arrives with no window is not
     * shown for this login.
     */
    private void checkCoupon() {
        getProvider().getCoupon().query(new Callback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                if (result.getValue() != null
                        && result.getValue().getJson() != null
                        && result.getValue().getJson().optInt("code", 0) == 200
                        && !couponShown) {
                    couponShown = true;
                    int delay = getProvider().getCoupon().getDelay();

                    // Returning here also skips the complaint check at the end of this callback.
                    if (popWindow == null) {
                        return;
                    }

                    // The delay is divided into whole minutes with a floor of 1. For example, 150
                    // gives 2, and 90 or 30 give 1. A delay of exactly 0 uses the ready-to-receive
                    // text instead.
                    int minutes = delay / 60;
                    minutes = minutes == 0 ? 1 : minutes;
                    String msg = delay == 0 ? ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_delay_coupon_receive")) :
                            ResUtils.formatString(ResUtils.getStringId("m4399_ope_fab_delay_prompt"), minutes);
                    popWindow.showWithAction(new PopHelper.MessageBuilder()
                                    .content(msg)
                                    .showLink(true)
                                    .build(),
                            new PopHelper.ActionListener() {
                                @Override
                                public void onAction() {
                                    // Opens a separate dialog on the coupon entry url; this one is
                                    // not cached in the dialog field.
                                    UserCenterDialog2 dialog = new UserCenterDialog2(
                                            getProvider().getActivity(),
                                            getProvider().getTokenManager().coupon.myEnterUrlV2,
                                            "",
                                            false,
                                            DialogLayoutHelper.checkRotationChanged());
                                    dialog.show();
                                }
                            });
                }

                checkComplaint();
            }
        });
    }

    /**
     * The red-dot result only lights the badge. checkCoupon starts immediately and does not wait
     * for the red-dot callback.
     */
    private void loadStatus() {
        RedDotApi api = new RedDotApi();
        api.fetchRedDot(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (popWindow != null && result.isSuccess()) {
                    popWindow.setActive(true);
                }
            }
        });

        checkCoupon();
    }

    /**
     * False when there is no window; otherwise true only if the ball is attached and its view is
     * VISIBLE.
     */
    public boolean isShowing() {
        if (popWindow != null) {
            return popWindow.isPanelVisible();
        } else {
            return false;
        }
    }

    /**
     * Ignored when the ball is not visible. Setting userCenterRequested blocks refresh until
     * onDismiss clears it.
     */
    public void onCenterRequest() {
        if (!isShowing()) {
            return;
        }

        userCenterRequested = true;
        openUserCenter();
    }

    /**
     * The paused mark changes how the next setFabVisible(false, true) call treats the current
     * timing span.
     */
    public void onPause() {
        if (popWindow != null) {
            popWindow.markPaused();
        }
    }

    public void onResume() {
        if (popWindow != null) {
            //重置 fab 的响应状态
            popWindow.setTouchable(false);
        }
    }

    /**
     * PopWindow calls this from onTap. It counts as the user clicking the ball, so the click hint
     * is recorded before the user center opens.
     */
    @Override
    public void onDismiss() {
        userCenterRequested = false;

        new FloatBallPrefs().markClickHintShown();

        openUserCenter();
    }

    public void onTouch(MotionEvent event) {
        if (popWindow != null) {
            popWindow.handleTouch(event);
        }
    }

    /**
     * Like recordTouch below, this only forwards to onTouch.
     */
    public void onTouchEvent(MotionEvent event) {
        onTouch(event);
    }

    public void recordTouch(MotionEvent event) {
        onTouch(event);
    }

    /**
     * Each flag is set even when there is no window, so a later onExit still sees the reason. FV
     * and USER_CENTER hide the ball without saving its position. ASSIST_HIDE_DIALOG saves the
     * position and starts the tilt detector through hide(true). ANTI has no effect here.
     */
    public void onEnter(Trigger t) {
        switch (t) {
            case FV:
                fvHidden = true;

                if (popWindow == null) {
                    return;
                }
                popWindow.hide(false);
                break;
            case USER_CENTER:
                userCenterShowing = true;

                if (popWindow == null) {
                    return;
                }
                popWindow.hide(false);
                break;
            case ASSIST_HIDE_DIALOG:
                assistHidden = true;

                if (popWindow != null) {
                    popWindow.hide(true);
                }

                ClickEventReporter.report(2);
                break;
            default:
                break;
        }
    }

    /**
     * Alias of onEnter.
     */
    public void suspend(Trigger t) {
        onEnter(t);
    }

    /**
     * Hides the ball's window, e.g. when the player presses outside the user center's panel.
     */
    public void hide() {
        if (popWindow != null) {
            popWindow.hide(false);
        }
    }

    /**
     * With again=true it only resets the bubble; otherwise it reruns the complaint check. Both are
     * skipped when there is no window or while a user center request is pending.
     */
    public void refresh(boolean again) {
        if (popWindow == null || userCenterRequested) {
            return;
        }

        if (again) {
            popWindow.refresh();
        } else {
            checkComplaint();
        }
    }

    /**
     * Each case clears only its own flag and resumes only if the other two flags are clear. For
     * example, after entering FV and then USER_CENTER, exiting FV keeps the ball hidden until
     * USER_CENTER exits. The assist case uses restore, which re-places the saved position; the
     * other cases use resumeFloating.
     */
    public void onExit(Trigger t) {
        switch (t) {
            case FV:
                fvHidden = false;

                if (userCenterShowing || assistHidden) {
                    break;
                }
                resumeFloating();
                break;
            case USER_CENTER:
                userCenterShowing = false;

                if (fvHidden || assistHidden) {
                    break;
                }
                resumeFloating();
                break;
            case ASSIST_HIDE_DIALOG:
                assistHidden = false;

                if (fvHidden || userCenterShowing) {
                    break;
                }

                if (popWindow != null) {
                    popWindow.restore();
                }
                break;
            case ANTI:

                // Checks the top activity of the top running task. If another activity is in front
                // of the current one, the ball stays hidden and dragging stays as it was.
                ActivityManager am = (ActivityManager) getProvider().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                String className = cn.getClassName();
                if (!className.equals(getProvider().getActivity().getClass().getName())) {
                    return;
                }

                if (popWindow != null) {
                    popWindow.setTouchable(true);
                }
                resumeFloating();
                break;
            default:
                break;
        }
    }

    /**
     * resume, trigger, onTrigger and start all forward to onExit unchanged.
     */
    public void resume(Trigger t) {
        onExit(t);
    }

    public void trigger(Trigger t) {
        onExit(t);
    }

    public void onTrigger(Trigger t) {
        onExit(t);
    }

    public void start(Trigger t) {
        onExit(t);
    }

    /**
     * While any hide flag is set, it builds a fresh window with its listener but does not attach
     * it, so the ball stays hidden until an onExit resumes it. Otherwise it rebuilds and shows the
     * window through createPopWindow and showPopWindow.
     */
    public void restore() {
        if (fvHidden || userCenterShowing || assistHidden) {
            PopHelper.PopBuilder builder = PopHelper.create(getProvider().getActivity())
                    .style(AppConfigHolder.getInstance().getConfig().getFabStyle().ordinal())
                    .position(AppConfigHolder.getInstance().getConfig().getFabPosition());
            popWindow = new PopWindow(builder);

            popWindow.setDismissListener(this);
        } else {
            rebuild();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;

            // An empty uid means logout: the cached dialog is blanked and dropped, the window is
            // released, and all hide flags are reset so the next login starts visible.
            if (TextUtils.isEmpty(user.uid)) {
                //clean
                if (dialog != null) {
                    dialog.showBlankPage();
                    dialog = null;
                }

                release();

                fvHidden = false;
                userCenterShowing = false;
                assistHidden = false;
            } else {
                // First login: the window is built and shown through showTemporaryDialog, and the
                // once-per-login bubble flags are reset. On an account switch the window is kept,
                // and the dialog is only marked not open, so openUserCenter builds a new one for
                // the new account. The same uid again changes nothing here.
                if (uid == null) {
                    //create
                    uid = user.uid;

                    createPopWindow();

                    showTemporaryDialog();

                    couponShown = false;
                    promptShown = false;
                } else if (!TextUtils.equals(user.uid, uid)) {
                    //switch account

                    uid = user.uid;

                    if (dialog != null) {
                        dialog.setWindowOpened(false);
                    }
                }
            }

            // Runs after every UserModel update, whichever branch ran; dragging is turned on again
            // by handleTouch or onExit(ANTI).
            if (popWindow != null) {
                popWindow.setTouchable(false);
            }
        }
    }

    /**
     * Clears uid even when there is no window, so the next non-empty uid creates one. The dismiss
     * listener is removed so later taps on the old window do not reopen the user center.
     */
    public void release() {
        uid = null;
        if (popWindow == null) {
            return;
        }

        popWindow.destroy();

        popWindow.setDismissListener(null);
        popWindow = null;
    }

}
