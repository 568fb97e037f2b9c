/*
 * Shows and routes the anti-addiction and face-verification popups. A tip object looked up by key
 * in the shared extras map decides which dialog or bubble is built. Each button on a popup names
 * an action string, and handleAction turns it into another popup, dismissals, an account switch,
 * an exit or a face check. One dialog is tracked in currentDialog and one bubble in bubble, and
 * each dialog show method first calls dismissCurrent. Actions get the clicked dialog as topDialog
 * and the one beneath as bottomDialog, which lets pop_back return to the lower dialog.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.LoginStateNotifier;
import cn.m4399.operate.AlertInfo;
import cn.m4399.operate.AntiDialogInfo;
import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.FaceVerifyQuery;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.PopupAction;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.PopupNotice;
import cn.m4399.operate.RealNamePopup;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.ball.FabController;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.BubblePopup;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.faceverify.ButtonInfo;
import cn.m4399.operate.faceverify.FaceVerifyBubble;
import cn.m4399.operate.faceverify.FaceVerifyHelper;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.FaceVerifyNarrativeDialog;
import cn.m4399.operate.faceverify.FaceVerifyStatusDialog;
import cn.m4399.operate.faceverify.NarrativePopupInfo;
import cn.m4399.operate.faceverify.StatusPopupInfo;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.dialog.LoadingDialog;

import java.util.Map;

class AntiAddictionPopups {
    /**
     * Receives the tips that dispatchPopup forwards, and the extras updates made by the exit
     * actions.
     */
    private final AntiCallback handler;
    /**
     * Loading dialog for the exit popup. It is rebuilt only when the owner activity changes.
     */
    private LoadingDialog loadingDialog;
    /**
     * Package-visible so BubbleLoadCallback can pass the current bubble to the click dispatcher.
     * Each bubble show hides the old bubble and then replaces this field.
     */
    BubblePopup bubble;
    /**
     * Chooses between the login scene and the play scene passed to face verification; it is set
     * through setLogin.
     */
    private boolean isLogin;
    /**
     * Bubble size in pixels, computed once in dismissCurrent from 100 dp; zero means it has not
     * been computed yet.
     */
    private int bubbleSize;
    /**
     * Loading dialog shown while a face-verify order is queried. It is rebuilt only when the
     * activity changes.
     */
    private LoadingDialog verifyLoadingDialog;
    /**
     * The one tracked dialog. Listeners that read this field get its value at click time, not the
     * dialog it held when the listener was created.
     */
    private Dialog currentDialog;
    /**
     * Wait dialog. While it is non-null, showTipDialog creates no other; dismissTipDialog sets it
     * back to null.
     */
    private AntiWaitDialog tipDialog;

    AntiAddictionPopups(AntiCallback handler) {
        this.handler = handler;
    }

    /**
     * Forwards the tip stored under key to the handler's matching show method instead of showing
     * it here, except for visitor notices. Real-name, visitor, dialog and manual-check tips first
     * set anti-cheat to skip ticks; bubbles do not. A null map, a missing key or any other tip
     * type does nothing.
     */
    private void dispatchPopup(Map<String, Object> extras, String key) {
        // Fetched before the null check, but only the visitor branch uses it.
        Activity activity = DeviceManager.getInstance().getActivity();
        if (extras == null || !extras.containsKey(key)) {
            return;
        }
        Object tip = extras.get(key);
        if (tip instanceof RealNamePopup) {
            DeviceManager.getInstance().getAntiCheat().setSkipTicks(true);
            handler.showAuthDialog((RealNamePopup) tip, extras);
        } else if (tip instanceof AlertInfo) {
            handler.showBubble((AlertInfo) tip, extras);
        } else if (tip instanceof PopupNotice) {
            DeviceManager.getInstance().getAntiCheat().setSkipTicks(true);
            // No dialog lies beneath a visitor notice shown from here, so pop_back from it only
            // closes it.
            showVisitorDialog(activity, null, extras, (PopupNotice) tip);
        } else if (tip instanceof AntiDialogInfo) {
            DeviceManager.getInstance().getAntiCheat().setSkipTicks(true);
            handler.showDialog((AntiDialogInfo) tip, extras);
        } else if (tip instanceof ManualCheckPopup) {
            DeviceManager.getInstance().getAntiCheat().setSkipTicks(true);
            handler.showReviewDialog((ManualCheckPopup) tip, extras);
        }
    }

    /**
     * Hides the tracked dialog and bubble before a new dialog is built; the caller then overwrites
     * currentDialog. The one-time size is 100 dp scaled by density, e.g. 200 px at density 2.0.
     */
    private void dismissCurrent() {
        if (bubbleSize <= 0) {
            bubbleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    ResUtils.displayMetrics());
        }
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (bubble != null) {
            bubble.hide();
        }
    }

    /**
     * If dismiss throws, the exception is printed and swallowed and tipDialog keeps its value,
     * because the assignment that clears it is skipped.
     */
    private void dismissTipDialog() {
        try {
            if (tipDialog != null) {
                tipDialog.dismiss();
                tipDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any receiver listening for ClosableDialog.closeAction gets the chance to close before a
     * notice dialog appears.
     */
    private void sendBroadcastAction(Activity activity) {
        activity.sendBroadcast(new Intent(ClosableDialog.closeAction));
    }

    /**
     * Reports an empty User as logged out before the dialogs close and anti-cheat stops. The
     * process keeps running, unlike with kill_process.
     */
    private void exitGame(Activity activity, Dialog topDialog, Dialog bottomDialog) {
        LoginStateNotifier.onUserChanged(false, new User());
        AppConfigHolder.getInstance().reset();
        dismissDialogs(topDialog, bottomDialog);
        DeviceManager.getInstance().getAntiCheat().stop();
        HtmlDialogHelper.closeHtmlDialog(activity);
    }

    /**
     * from is the login origin: 23 for tip actions, 25 for face-verify buttons. A successful login
     * closes both dialogs and resumes the face-verify trigger. Success in the second callback only
     * resumes the trigger and leaves the dialogs open.
     */
    private void switchAccount(final Activity activity, final Dialog topDialog, final Dialog bottomDialog, int from) {
        AccountManager.loginWithAgreement(activity, from, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.success()) {
                    dismissDialogs(topDialog, bottomDialog);
                    DeviceManager.getInstance().getVerifyManager().resume(FabController.Trigger.FV);
                }
            }
        }, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.success()) {
                    DeviceManager.getInstance().getVerifyManager().resume(FabController.Trigger.FV);
                }
            }
        });
    }

    private void handleButtonAction(final Activity activity, final Dialog topDialog,
                                    final Dialog bottomDialog, ButtonInfo button, final Map<String, Object> extras) {
        // Face-verify buttons carry an order number and use origin 25.
        handleAction(activity, topDialog, bottomDialog, button.func, button.popupId, button.orderNo,
                extras, 25);
    }

    /**
     * Handle the action of a tip button.
     *
     * @param activity     Current activity.
     * @param action       Action to take.
     * @param topDialog    The dialog the action was taken from.
     * @param bottomDialog The dialog beneath the top dialog.
     * @param extras       Tips waiting to be displayed.
     */
    private void handleTipAction(final Activity activity, final Dialog topDialog,
                                 final Dialog bottomDialog, PopupAction action, final Map<String, Object> extras) {
        // Tip actions have no order number, so face_detect from a tip always takes the maintain
        // branch in checkFaceDetect.
        handleAction(activity, topDialog, bottomDialog, action.func, action.popupId, null, extras,
                23);
    }

    /**
     * Unknown action strings reach the default branch and do nothing. actionType must be non-null,
     * because a switch on a null String throws NullPointerException.
     */
    private void handleAction(final Activity activity, final Dialog topDialog, final Dialog bottomDialog,
                              String actionType, String popupId, String orderNo, final Map<String, Object> extras, int from) {
        switch (actionType) {
            case "new_popups":
                // The next popup is built before both dialogs close, and it keeps topDialog as its
                // own lower dialog. A later pop_back from it can therefore show that dismissed
                // dialog again.
                showPopupsByKey(activity, topDialog, extras, popupId);
                dismissDialogs(topDialog, bottomDialog);
                break;
            case "pop_back":
                // Closes the clicked dialog and reshows the one beneath it, if any.
                if (topDialog != null) {
                    topDialog.dismiss();
                }

                if (bottomDialog != null) {
                    bottomDialog.show();
                }
                break;
            case "switch_account":
                switchAccount(activity, topDialog, bottomDialog, from);
                break;
            case "exit_game":
                exitGame(activity, topDialog, bottomDialog);
                break;
            case "exit_popup":
                showExitPopup(activity, topDialog, bottomDialog, extras);
                break;
            case "go_to_gamebox":
                // Uses the activity from DeviceManager, not the activity parameter.
                new GameBoxLauncher().toGameForum().show3(DeviceManager.getInstance().getActivity());
                break;
            case "wssfxx":
                RealNameEntry.show(activity);
                break;
            case "kill_process":
                // Anti-cheat is stopped before the process is killed.
                DeviceManager.getInstance().getAntiCheat().stop();
                AppInfo.killProcess(DeviceManager.getInstance().getActivity());
                break;
            case "face_detect":
                // The clicked dialog is passed through to FaceVerifyHelper. An empty orderNo
                // requests a maintain-status verify.
                checkFaceDetect(topDialog, orderNo, extras);
                break;
            case "fv_exit_popup":
                // Logs out directly, without the server refresh that exit_popup performs first.
                handler.updateExtras(extras);
                dismissDialogs(topDialog, bottomDialog);
                AccountStates.logout();
                DeviceManager.getInstance().getVerifyManager().resume(FabController.Trigger.FV);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes user info through anti-cheat behind a loading dialog and closes the popups only
     * when the result arrives. On an auth error, a toast appears and the dialogs stay up.
     * Otherwise extras are updated, both dialogs close, a logged-in result code triggers logout,
     * and anti-cheat and the face-verify trigger resume.
     */
    private void showExitPopup(final Activity activity, final Dialog topDialog, final Dialog bottomDialog,
                               final Map<String, Object> extras) {
        // One loading dialog is created lazily and reused for exit popups shown on the same activity.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() != activity) {
            loadingDialog = new LoadingDialog(activity, ResUtils.string("m4399_ope_loading"));
        }
        loadingDialog.show();
        DeviceManager.getInstance().getAntiCheat().refreshUserInfo(DeviceManager.getInstance().getUser(), true,
                false, new Callback<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {
                // Dismissed before any branch, so the loading dialog closes on every result.
                loadingDialog.dismiss();
                if (AccountStates.isAuthError(result)) {
                    Navigator.toast(result.message());
                    return;
                }
                handler.updateExtras(extras);
                dismissDialogs(topDialog, bottomDialog);
                if (AccountStates.isLoggedInCode(result)) {
                    AccountStates.logout();
                }
                DeviceManager.getInstance().getAntiCheat().resume();
                DeviceManager.getInstance().getVerifyManager().resume(FabController.Trigger.FV);
            }
        });
    }

    private void showVisitorDialog(final Activity activity, final Dialog topDialog, final Map<String, Object> extras,
                                   final PopupNotice notice) {
        // Not stored in currentDialog, so dismissCurrent does not hide this dialog. topDialog
        // becomes the lower dialog for both button actions.
        final NoticeDialog dialog = new NoticeDialog(activity, notice,
                new AbsDialog.Builder()
                        .setLayout(ResUtils.layout("m4399_ope_aga_visitor_dialog"))
                        .setWidth(ResUtils.dimen("m4399_ope_dialog_width_big"))
                        .setNegativeButton(notice.getNegativeText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The clicked dialog becomes the top dialog, and the caller's
                                // topDialog lies beneath it.
                                handleTipAction(activity, (NoticeDialog) dialog, topDialog, notice.getNegativeAction(), extras);
                            }
                        })
                        .setPositiveButton(notice.getPositiveText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleTipAction(activity, (NoticeDialog) dialog, topDialog, notice.getPositiveAction(), extras);
                            }
                        })
        );
        dialog.show();
    }

    /**
     * Show new popups in |extras| according to the |key|.
     *
     * @param key Key of the new popups to show.
     */
    private void showPopupsByKey(Activity activity, Dialog topDialog, Map<String, Object> extras, String key) {
        if (extras == null || !extras.containsKey(key)) {
            return;
        }

        // Unlike dispatchPopup, each tip is shown by a local method rather than by the handler,
        // and the two face-verify info types are accepted as well.
        Object tip = extras.get(key);
        if (tip instanceof RealNamePopup) {
            showFloatPopup((RealNamePopup) tip, extras, topDialog);
        } else if (tip instanceof AlertInfo) {
            // Show bubble.
            showBubbleInUI((AlertInfo) tip, extras);
        } else if (tip instanceof PopupNotice) {
            showVisitorDialog(activity, topDialog, extras, (PopupNotice) tip);
        } else if (tip instanceof AntiDialogInfo) {
            // Show notice dialog.
            showNoticeDialog((AntiDialogInfo) tip, extras);
        } else if (tip instanceof ManualCheckPopup) {
            // Show the manual check progress popup.
            showProgressPopup((ManualCheckPopup) tip, extras, topDialog);
        } else if (tip instanceof FaceVerifyInfo) {
            // Show status popup.
            showCardDialog((FaceVerifyInfo) tip, extras);
        } else if (tip instanceof NarrativePopupInfo) {
            showAlertDialog((NarrativePopupInfo) tip, extras, topDialog);
        }
    }

    /**
     * Opens linked content. A dead activity or a null entity only logs a warning. Callers are the
     * notice dialog's detail view and, through BubbleDismissCallback, bubble clicks.
     */
    final void openGameEntity(Activity activity, final LinkInfo entity) {
        if (!ActivityUtils.isAlive(activity)) {
            Logger.warn("WARNING:  error for activity is null");
            return;
        } else if (entity == null) {
            Logger.warn("WARNING:  error for entity is null");
            return;
        }

        // The game center route is used only when that app can handle the router action and postId
        // is non-zero. A postId of 0 always falls back to the url in a BBSFragment.
        if (ActivityUtils.canHandle("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")
                && entity.postId != 0) {
            // Route through the game center app when it can handle it.
            new GameBoxLauncher().toPostDetail(entity.postId, entity.forumId, "extra_main_anti").show3(activity);
        } else {
            CustomerServiceLauncher.newCustomerServiceRoute().fragment(BBSFragment.class)
                    .title(entity.title).withMode(1)
                    .url(entity.url)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * Either argument may be null. The top dialog is dismissed before the bottom one.
     */
    private void dismissDialogs(Dialog topDialog, Dialog bottomDialog) {
        if (topDialog != null) {
            topDialog.dismiss();
        }

        if (bottomDialog != null) {
            bottomDialog.dismiss();
        }
    }

    /**
     * With no order number, asks FaceVerifyHelper for the maintain status and shows the returned
     * info as a card. With one, queries that order behind a loading dialog, maps the error
     * callback's code to a status, then takes the same verify-and-show step. isLogin picks the
     * login or play scene.
     */
    private void checkFaceDetect(final DialogInterface dialogInterface, final String orderNo, final Map<String, Object> extras) {
        if (TextUtils.isEmpty(orderNo)) {
            FaceVerifyHelper.verify(dialogInterface, FaceVerifyHelper.VerifyStatus.maintain.name(),
                    isLogin ? FaceVerifyHelper.ActionScene.login.value :
                            FaceVerifyHelper.ActionScene.play.value, new Callback<FaceVerifyInfo>() {
                        @Override
                        public void onResult(Result<FaceVerifyInfo> result) {
                            showCardDialog(result.data(), extras);
                        }
                    });
        } else {
            // Taken from DeviceManager, because the dialog interface parameter does not give an
            // activity.
            final Activity activity = DeviceManager.getInstance().getActivity();
            // One verify loading dialog is created lazily and reused while the activity stays the
            // same. It is dismissed only on the error callback; the shown code never dismisses it
            // on a success result.
            if (verifyLoadingDialog == null || verifyLoadingDialog.getOwnerActivity() != activity) {
                verifyLoadingDialog = new LoadingDialog(activity, ResUtils.string("m4399_ope_loading"));
            }
            verifyLoadingDialog.show();
            FaceVerifyQuery.query(activity, DeviceManager.getInstance().getTokenManager().appId,
                    DeviceManager.getInstance().getUser().uid,
                    orderNo, new ResultCallback4() {
                        @Override
                        public void onError(int code, String message, String extra) {
                            verifyLoadingDialog.dismiss();
                            // Code 184 only shows the message as a toast; no status card follows.
                            if (code == 184) {
                                Navigator.toast(message);
                                return;
                            }
                            // Any code other than 200 or 201, e.g. 500, falls to fail. All three
                            // statuses lead to the same verify call with the status name.
                            FaceVerifyHelper.VerifyStatus status;
                            if (code == 200) {
                                //认证成功
                                status = FaceVerifyHelper.VerifyStatus.success;
                            } else if (code == 201) {
                                //达上限
                                status = FaceVerifyHelper.VerifyStatus.limit;
                            } else {
                                status = FaceVerifyHelper.VerifyStatus.fail;//认证失败
                            }
                            FaceVerifyHelper.verify(dialogInterface, status.name(),
                                    isLogin ? FaceVerifyHelper.ActionScene.login.value :
                                            FaceVerifyHelper.ActionScene.play.value, new Callback<FaceVerifyInfo>() {
                                        @Override
                                        public void onResult(Result<FaceVerifyInfo> result) {
                                            showCardDialog(result.data(), extras);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Narrative dialog with two buttons. Each button action gets this dialog as the top dialog and
     * the caller's topDialog beneath it. Nothing is shown if the activity is not alive.
     */
    private void showAlertDialog(final NarrativePopupInfo info, final Map<String, Object> extras, final Dialog topDialog) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (ActivityUtils.isAlive(activity)) {
            dismissCurrent();
            currentDialog = new FaceVerifyNarrativeDialog(activity, info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleButtonAction(activity, (FaceVerifyNarrativeDialog) dialog, topDialog, info.firstButton, extras);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleButtonAction(activity, (FaceVerifyNarrativeDialog) dialog, topDialog, info.secondButton, extras);
                        }
                    });
            currentDialog.show();
        }
    }

    /**
     * Manual-check dialog whose close and account buttons run the popup's tip actions, with
     * topDialog beneath. The listeners read currentDialog at click time; if another dialog has
     * replaced it by then, that dialog is passed as the top dialog.
     */
    public void showProgressPopup(final ManualCheckPopup popup, final Map<String, Object> extras,
                                  final Dialog topDialog) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (ActivityUtils.isAlive(activity)) {
            dismissCurrent();
            currentDialog = new ManualCheckDialog(activity, popup)
                    .setCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTipAction(activity, currentDialog, topDialog, popup.closeAction, extras);
                        }
                    })
                    .setAccountClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTipAction(activity, currentDialog, topDialog, popup.accountAction, extras);
                        }
                    });
            currentDialog.show();
        }
    }

    /**
     * Affects only face checks started after this call.
     */
    void setLogin(boolean login) {
        isLogin = login;
    }

    /**
     * Tears down every popup. The bubble is destroyed rather than hidden. An exception stops the
     * remaining steps and is printed, so release itself does not throw.
     */
    public void release() {
        try {
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            if (bubble != null) {
                bubble.destroy();
            }
            dismissTipDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public entry point for closing the wait dialog without dispatching its follow-up tip.
     */
    public void cancelTipDialog() {
        dismissTipDialog();
    }

    /**
     * Face-verify bubble. An action is attached only when the button's func is non-empty. The
     * action runs with no dialogs, so pop_back from it does nothing, and then it hides the bubble.
     */
    public void showBubbleDialog(final StatusPopupInfo info, final Map<String, Object> extras) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (ActivityUtils.isAlive(activity)) {
            if (null != bubble) {
                bubble.hide();
            }
            bubble = new FaceVerifyBubble().createBubble(activity, info);
            final ButtonInfo button = info.button;
            if (!TextUtils.isEmpty(button.func)) {
                bubble.setAction(Html.fromHtml(button.name), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonAction(activity, null, null, button, extras);
                        // Reads the field at click time, so it hides whichever bubble is current
                        // then.
                        bubble.hide();
                    }
                });
            }
        }
    }


    /**
     * Face-verify status card. The primary, secondary, account and close buttons run button
     * actions with this dialog on top and nothing beneath. The doubt link opens customer service
     * at info.link.url. Skip ticks are set before the card is built.
     */
    public void showCardDialog(final FaceVerifyInfo info, final Map<String, Object> extras) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (ActivityUtils.isAlive(activity)) {
            dismissCurrent();
            DeviceManager.getInstance().getAntiCheat().setSkipTicks(true);
            currentDialog = new FaceVerifyStatusDialog(activity, info,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleButtonAction(activity, (FaceVerifyStatusDialog) dialog, null, info.primaryButton, extras);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleButtonAction(activity, (FaceVerifyStatusDialog) dialog, null, info.secondaryButton, extras);
                        }
                    })
                    .setAccountListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads currentDialog at click time rather than the card built here.
                            handleButtonAction(activity, currentDialog, null, info.changeAccountButton, extras);
                        }
                    })
                    .setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleButtonAction(activity, currentDialog, null, info.closeButton, extras);
                        }
                    })
                    .setDoubtListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomerServiceLauncher.newCustomerServiceRoute()
                                    .fragment(CustomerServiceFragment.class)
                                    .title(ResUtils.string("m4399_ope_index_customer_service_web_title"))
                                    .url(info.link.url)
                                    .start(activity, OperateActivity.class);

                        }
                    });
            // The face-verify trigger is suspended only once the card actually appears. It is
            // resumed on the switch_account, exit_popup and fv_exit_popup paths.
            currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    DeviceManager.getInstance().getVerifyManager().suspend(FabController.Trigger.FV);
                }
            });
            currentDialog.show();
        }
    }

    /**
     * Anti-addiction notice. Before it is built, the tracked dialog and bubble are hidden and the
     * close broadcast is sent. The detail view opens notice.detail, and both buttons run tip
     * actions with no lower dialog. If the activity is not alive, an error is logged instead.
     */
    public void showNoticeDialog(final AntiDialogInfo notice, final Map<String, Object> extras) {
        Logger.debug("showDialogInUI->%s", notice);
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (ActivityUtils.isAlive(activity)) {
            dismissCurrent();
            sendBroadcastAction(activity);

            currentDialog = new AntiAddictionDialog(activity, notice,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openGameEntity(activity, notice.detail);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleTipAction(activity, (AntiAddictionDialog) dialog, null, notice.getNegativeAction(), extras);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleTipAction(activity, (AntiAddictionDialog) dialog, null, notice.getPositiveAction(), extras);
                        }
                    });

            currentDialog.show();
        } else {
            Logger.error("activity is null or isFinishing");
        }
    }

    /**
     * Real-name dialog. Close runs closeAction and the account button runs confirmAction, both
     * with topDialog beneath. Both listeners read currentDialog at click time.
     */
    public void showFloatPopup(final RealNamePopup info, final Map<String, Object> extras,
                               final Dialog topDialog) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (ActivityUtils.isAlive(activity)) {
            dismissCurrent();
            currentDialog = new RealNameDialog(activity, info)
                    .setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTipAction(activity, currentDialog, topDialog, info.closeAction, extras);
                        }
                    })
                    .setAccountListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTipAction(activity, currentDialog, topDialog, info.confirmAction, extras);
                        }
                    });
            currentDialog.show();
        }
    }

    /**
     * Banner bubble for an alert. BubbleLoadCallback receives this instance, so a loaded click can
     * end in openGameEntity with alert.link. An action button is added only when alert.buttons has
     * a non-empty func.
     */
    public void showBubbleInUI(final AlertInfo alert, final Map<String, Object> extras) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (ActivityUtils.isAlive(activity)) {
            Logger.debug("showBubbleInUI->%s", alert);
            if (null != bubble) {
                bubble.hide();
            }
            bubble = BannerFactory.createBanner(activity, alert,
                    new BubbleLoadCallback(this, activity, alert));
            final PopupAction action = alert.buttons;
            if (!TextUtils.isEmpty(action.func)) {
                bubble.setAction(Html.fromHtml(action.name), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleTipAction(activity, null, null, action, extras);
                        bubble.hide();
                    }
                });
            }
        }
    }

    /**
     * A call made while a wait dialog exists is ignored, along with its config and extras.
     */
    public void showTipDialog(final PopupConfig config, final Map<String, Object> extras) {
        if (tipDialog == null) {
            tipDialog = new AntiWaitDialog(DeviceManager.getInstance().getActivity(), config,
                    new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            // On finish, the wait dialog is cleared first and then the tip stored
                            // under popupId is dispatched. That tip may itself open a new wait
                            // dialog.
                            dismissTipDialog();
                            // The wait dialog is cleared first, so the tip dispatched here can
                            // open a new wait dialog.
                            dispatchPopup(extras, config.popupId);
                        }
                    });
            tipDialog.show();
        }
    }
}
