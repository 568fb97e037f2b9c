/*
 * Exposes native account, device, dialog and face-verification actions to the user-center web page
 * as JavaScript bridge methods. The WebView calls these methods on a background thread. Methods
 * that return a String build their JSON right away on that thread. Methods that show UI post their
 * work to the activity's UI thread and, where needed, report back by calling named JavaScript
 * functions through the stored web view. The face-verify flow chains faceVerify, then the query
 * result, then fVStatusHandle, then a status dialog whose buttons reach setOnClick, which can
 * restart faceVerify or refresh the page.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.FaceVerifyQuery;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.LoginStateNotifier;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.User;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.ImageViewDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponCache;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.SecurityCheckDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.faceverify.FaceVerifyHelper;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.FaceVerifyStatusDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.util.dialog.LoadingDialog;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@Keep
public class UserCenterJsInterface {
    /**
     * Passed to the page unchanged as the "cid" field of sdk().
     */
    private final String cid;
    /**
     * The hosting dialog: used to gate openNewWindow, to hide the placeholder, and to read window
     * dimensions in sdk(). It can be null.
     */
    private final Dialog dialog;
    private final Activity activity;
    /**
     * Notified with SUCCESS each time the page calls hidePlaceholder().
     */
    private final Callback<Void> listener;
    private final AlWebView alWebView;

    public UserCenterJsInterface(Activity activity, AlWebView alWebView, Dialog dialog, String cid, Callback<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void authenticate(final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AuthManager().start(activity, new ResultCallback() {
                    @Override
                    public void onResult(int code, String message) {
                        alWebView.callJsWithResult(callback, code, message);
                    }
                });
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bindIdCardClick(final String title, final String desc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewBindIdCardFragment.start(activity, title, desc, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bindPhone(String json) throws JSONException {
        final JSONObject config = new JSONObject(json);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = config.optString("title");
                // The close button is shown whenever a "btn_x" object is present, whatever it
                // contains.
                boolean btnX = config.optJSONObject("btn_x") != null;
                String content = config.optString("content");
                String btnName = "";
                String urlValue = "";
                JSONArray buttons = config.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject firstButton = buttons.optJSONObject(0);
                    if (firstButton != null) {
                        btnName = firstButton.optString("name");
                        JSONArray url = firstButton.optJSONArray("url");
                        if (url != null) {
                            JSONObject firstUrl = url.optJSONObject(0);
                            if (firstUrl != null) {
                                urlValue = firstUrl.optString("value");
                            }
                        }
                    }
                }
                new CouponVerifyDialog(activity, title, content, btnName, urlValue, btnX, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        // Success is reported to the page inside the "couponIframe" frame, not to
                        // the top-level page.
                        alWebView.loadJs("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()");
                    }
                }).show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bindPhoneClick(final String phone, final String title, final boolean closable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog dlg = new BindPhoneDialog(activity, title, phone, closable);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Only result codes 1 and 2 refresh the page; any other code closes the
                        // dialog without a refresh.
                        if (dlg.resultCode == 1 || dlg.resultCode == 2) {
                            alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });
                dlg.show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void cancelAccountClick(final String title, String content, final boolean closable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CancelAccountHtmlDialog(activity, title, content, closable).show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void changePasswordClick(final String url, final String title, final boolean closable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SecurityCheckDialog(activity, title, url, closable).show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogLayoutHelper.closeViceDialog(activity);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(DeviceInfo.version)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(DeviceInfo.networkType())
                .endObject().toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void faceVerify(final String type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is dismissed only inside onError, which is where the query
                // delivers every result code.
                final Dialog loading = LoadingDialog.showLoading(activity, ResUtils.stringId("m4399_ope_loading"));

                FaceVerifyQuery.query(activity, DeviceManager.getInstance().getTokenManager().appId,
                        DeviceManager.getInstance().getUser().uid, type,
                        new ResultCallback4() {
                            @Override
                            public void onError(int code, String message, String data) {
                                loading.dismiss();
                                // Code 184 only shows its message as a toast. Otherwise 200 maps
                                // to "success", 201 to "limit", and every other code to "fail";
                                // the enum name string is passed on.
                                if (code == 184)
                                    Navigator.toast(message);
                                else {
                                    String result = (code == 200 ? FaceVerifyHelper.VerifyStatus.success
                                            : (code == 201 ? FaceVerifyHelper.VerifyStatus.limit
                                            : FaceVerifyHelper.VerifyStatus.fail)).name();
                                    fVStatusHandle(result);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Resolves the status name for the setting scene into a FaceVerifyInfo and shows a status
     * dialog. Its primary, secondary and change-account buttons each send their configured func
     * and orderNo to setOnClick, and the doubt link opens customer service at info.link.url.
     */
    private void fVStatusHandle(String result) {
        FaceVerifyHelper.verify(null, result, FaceVerifyHelper.ActionScene.setting.value,
                new Callback<FaceVerifyInfo>() {
                    @Override
                    public void onResult(Result<FaceVerifyInfo> v) {
                        final FaceVerifyInfo info = v.getData();
                        final FaceVerifyStatusDialog statusDialog = new FaceVerifyStatusDialog(
                                activity, info,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The callback receives the status dialog itself, so it is
                                        // cast back so that setOnClick can dismiss it.
                                        setOnClick(activity, (FaceVerifyStatusDialog) dialogInterface,
                                                info.primaryButton.func, info.primaryButton.orderNo);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        setOnClick(activity, (FaceVerifyStatusDialog) dialogInterface,
                                                info.secondaryButton.func, info.secondaryButton.orderNo);
                                    }
                                });
                        statusDialog
                                .setAccountListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        setOnClick(activity, statusDialog,
                                                info.changeAccountButton.func, info.changeAccountButton.orderNo);
                                    }
                                })
                                .setDoubtListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        CustomerServiceLauncher.newCustomerServiceRoute()
                                                .fragment(CustomerServiceFragment.class)
                                                .title(ResUtils.stringId("m4399_ope_index_customer_service_web_title"))
                                                .url(info.link.url)
                                                .start(activity, OperateActivity.class);
                                    }
                                });
                        statusDialog.show();
                    }
                });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String game() throws JSONException {
        final PayConfig payConfig = RechargeManager.getInstance().getAccountInfo();
        return new JSONStringer().object()
                .key("union").value(payConfig == null ? "" : payConfig.gameUnion)
                .key("key").value(AppConfigHolder.getInstance().getConfig().getGameKey())
                .key("pkgName").value(AppContext.getContext().getPackageName())
                .key("clientId").value(DeviceManager.getInstance().getTokenManager().basic.clientId)
                .key("boxId").value(DeviceManager.getInstance().getTokenManager().gamebox.boxId)
                .key("forumId").value(DeviceManager.getInstance().getTokenManager().gamebox.forumsId)
                .key("circleId").value(DeviceManager.getInstance().getTokenManager().gamebox.circleId)
                .key("orientation").value(AppConfigHolder.getInstance().getConfig().getOrientation())
                .key("team").value(DeviceManager.getInstance().getTokenManager().basic.team)
                .endObject()
                .toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer().object()
                .key("installed").value(ActivityUtils.isGameBoxInstalled())
                .key("udid").value(DeviceManager.getInstance().getRemoteUdid())
                .key("versionName").value(AppInfo.gameBoxVersionName())
                .key("versionCode").value(AppInfo.gameBoxVersionCode())
                .endObject()
                .toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The owner is notified first, then the placeholder's parent view is hidden with
                // GONE.
                listener.onResult(Result.SUCCESS);
                DialogLayoutHelper.setPlaceholderParentVisibility(dialog, View.GONE);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogLayoutHelper.hideWindow(activity);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void kickOut(String json) throws JSONException {
        final JSONObject config = new JSONObject(json);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountManager.handleErrorCode(DeviceManager.getInstance().getActivity(),
                        606,
                        config.optString("toast"));
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void log(String tag, String content) {
        // Writes the tag and content at debug level on the bridge thread, with no UI-thread post.
        Logger.debug("%s, %s", tag, content);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog dlg = new ConfirmDialog(activity, new AbsDialog.Builder()
                        .positive(ResUtils.stringId("m4399_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AccountManager.exitLogin(true);
                                dialogInterface.dismiss();
                                DialogLayoutHelper.hideWindow(activity);
                            }
                        })
                        .message(ResUtils.stringId("m4399_ope_uc_logout_warning_msg"))
                        .negative(ResUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }));
                dlg.show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openFullscreenImg(final String imgUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current page URL is passed along with the image URL.
                ImageViewDialog dlg = new ImageViewDialog(activity, alWebView.getUrl(), imgUrl);
                dlg.show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openFullscreenVideo(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Plays the video in a VideoFragment hosted by OperateActivity, with the URL
                // passed as the VIDEO_URL extra.
                AbsActivity.builder(activity, OperateActivity.class)
                        .fragment(VideoFragment.class)
                        .extra("VIDEO_URL", url)
                        .start();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openNewWindow(String json) throws JSONException {
        final JSONObject config = new JSONObject(json);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // New windows are ignored unless the hosting dialog exists and is still showing.
                if (dialog == null || !dialog.isShowing())
                    return;
                String title = config.optString("title");
                String url = config.optString("url");
                // "showNavigationBar" picks the constructor that takes a titled builder;
                // "closeVisibility" controls the close button. Both default to false.
                boolean closeNative = config.optBoolean("showNavigationBar");
                boolean btnX = config.optBoolean("closeVisibility");
                // Any open vice dialog is closed first, so only one is ever shown from here.
                DialogLayoutHelper.closeViceDialog(activity);
                Dialog vice = closeNative ?
                        new ViceDialog(activity, url, new AbsDialog.Builder().title(title), btnX) :
                        new ViceDialog(activity, url, btnX);
                vice.show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void performAction(String json) throws JSONException {
        // Parsing happens on the bridge thread; only the launch is posted to the UI thread.
        JSONObject response = new JSONObject(json);
        final ActionLauncher.ActionResponse action = new ActionLauncher.ActionResponse();
        action.parse(response);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionLauncher.launch(activity, action);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recording only starts on API 21 and above, the same bound that sdk() uses for
                // "screenRecordSupport".
                if (Build.VERSION.SDK_INT >= 21) {
                    ScreenRecorder.start(activity);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String sdk() {
        try {
            boolean isPortrait = AppConfigHolder.getInstance().getConfig().isPortrait();

            // The side strip is 16dp in portrait and 64dp in landscape, and the close area uses
            // the same width. Its height is 48dp in portrait and 20dp in landscape.
            int navigatorWidth = ResUtils.dpToPx(isPortrait ? 16 : 64);

            int closeWidth = navigatorWidth;
            int closeHeight = ResUtils.dpToPx(isPortrait ? 48 : 20);
            JSONStringer s = new JSONStringer()
                    .object()
                    .key("isPortrait").value(isPortrait)
                    .key("device").value(DeviceManager.getInstance().getDeviceInfo())
                    .key("versionName").value(AppInfo.sdkVersionName())
                    .key("versionCode").value(AppInfo.sdkVersionCode())
                    .key("ua").value(AppContext.getInfo().userAgent)

                    .key("screenRecordSupport")
                    .value(Build.VERSION.SDK_INT >= 21 && ScreenRecorder.isSupported())
                    .key("cid").value(cid);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The close width is taken off width and viceWidth after conversion. For example,
                // a 300px window width with an 80px close width gives pxToDp(600) minus
                // pxToDp(160).
                s.key("width").value(ResUtils.pxToDp(DialogLayoutHelper.getDimension(dialog.getWindow(), "width") * 2) - ResUtils.pxToDp(closeWidth * 2))
                        .key("height").value(ResUtils.pxToDp(DialogLayoutHelper.getDimension(dialog.getWindow(), "height") * 2))
                        .key("mainWidth").value(ResUtils.pxToDp(DialogLayoutHelper.getDimension(dialog.getWindow(), "left") * 2))
                        .key("viceWidth").value(ResUtils.pxToDp(DialogLayoutHelper.getDimension(dialog.getWindow(), "viceWidth") * 2) - ResUtils.pxToDp(closeWidth * 2))

                        .key("closeWidth").value(ResUtils.pxToDp(closeWidth * 2))
                        .key("closeHeight").value(ResUtils.pxToDp(closeHeight * 2))
                ;
            }
            // Returned only on success; every failure falls through to the empty string below.
            return s.endObject().toString();
        } catch (Throwable t) {
            // On any failure the hosting UserCenterDialog2, if that is the dialog, shows a load
            // error for the assist entry URL with the standard network-error text.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog instanceof UserCenterDialog2) {
                        ((UserCenterDialog2) dialog).onLoadError(
                                DeviceManager.getInstance().getTokenManager().assist.enterUrl,
                                ResUtils.getString(ResUtils.stringId("m4399_network_error_normal"))
                        );
                    }
                }
            });
        }
        return "";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void serviceClick(String json) throws JSONException {
        final JSONObject config = new JSONObject(json);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CustomerServiceLauncher()
                        .openCustomerService(activity, config.optString("serviceUrl"),
                                config.optJSONObject("config")
                        );
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void switchAccount() {
        // With the game box absent and the token's gamebox.switched flag set, the page gets a
        // game-box download instead of account switching.
        if (!ActivityUtils.isGameBoxInstalled() && DeviceManager.getInstance().getTokenManager().gamebox.switched) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new DownloadHelper().downloadDefault(activity, false);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Login-only flow with source code 22; its result is ignored here and the page
                    // is not refreshed.
                    AccountManager.loginOnly(activity,
                            22,
                            new Callback<UserModel>() {
                                @Override
                                public void onResult(Result<UserModel> result) {
                                }
                            }
                    );
                }
            });
        }
    }

    /**
     * Dispatches a face-verify status button by its func string. Unrecognised values do nothing
     * and leave the dialog open.
     */
    private void setOnClick(Activity activity, final Dialog dialog, final String func, final String orderNo) {
        switch (func) {
            case "go_to_gamebox":
                new GameBoxLauncher().toGameForum().show3(DeviceManager.getInstance().getActivity());
                break;
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "exit_game":
                // Exit order: report the user as logged out with an empty User, tell the config
                // holder, close the dialog, stop anti-cheat, then close the user-center dialog.
                LoginStateNotifier.onUserChanged(false, new User());
                AppConfigHolder.getInstance().onExitGame();
                dialog.dismiss();
                DeviceManager.getInstance().getAntiCheat().stop();
                HtmlDialogHelper.closeHtmlDialog(activity);
                break;
            case "kill_process":
                // The dialog is closed and anti-cheat stopped before the process is killed,
                // through DeviceManager's activity.
                dialog.dismiss();
                DeviceManager.getInstance().getAntiCheat().stop();
                AppInfo.killProcess(DeviceManager.getInstance().getActivity());
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            case "face_detect":
                // Restarts verification, passing the button's order number as the type argument,
                // then closes the current status dialog.
                faceVerify(orderNo);
                dialog.dismiss();
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                // Closing this popup always refreshes the page's settings layout.
                alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                break;
        }
    }

    /**
     * Login-only flow with source code 25; the status dialog closes and the page refreshes only on
     * success, so a failed switch leaves it open.
     */
    private void switchAccount(Activity activity, final DialogInterface dialog) {
        AccountManager.loginOnly(activity, 25, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> v) {
                if (v.isSuccess()) {
                    dialog.dismiss();
                    alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                }
            }
        });
    }

    /**
     * Runs an anti-cheat check for the current user behind a loading dialog. An auth error only
     * shows a toast and keeps the status dialog. Any other result closes it, refreshes the page,
     * logs out when the result carries a logged-in code, and resumes anti-cheat.
     */
    private void exitPopupHandle(final Activity activity, final DialogInterface dialog) {
        final LoadingDialog loading = LoadingDialog.showLoading(activity, ResUtils.stringId("m4399_ope_loading"));
        DeviceManager.getInstance().getAntiCheat()
                .check(DeviceManager.getInstance().getUser(),
                        true, false,
                        new Callback<PopupConfig2>() {
                            @Override
                            public void onResult(Result<PopupConfig2> v) {
                                loading.dismiss();
                                if (AccountStates.isAuthError(v)) {
                                    Navigator.toast(v.getMessage());
                                    return;
                                }

                                dialog.dismiss();
                                alWebView.callJs("opeApi.personalSettingLayoutRefresh");

                                if (AccountStates.isLoggedInCode(v)) {
                                    AccountStates.logout();
                                }
                                DeviceManager.getInstance().getAntiCheat().resume();
                            }
                        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String sync(String json) throws JSONException {
        CouponCache coupon = DeviceManager.getInstance().getCoupon();
        JSONObject couponJson = new JSONObject(json);
        Iterator<String> keys = couponJson.keys();
        while (keys.hasNext()) {
            String coupon_id = keys.next();
            coupon.getData().put(
                    DeviceManager.getInstance().getUser().uid + "-" + coupon_id,
                    couponJson.getInt(coupon_id)
            );
            // The cache is saved after every key, so a later failure does not lose entries already
            // merged.
            coupon.save();
        }
        // Entries of other users keep their uid prefix in the returned string, since only this
        // user's prefix is removed.
        return coupon.getData().toString().replaceAll(DeviceManager.getInstance().getUser().uid + "-", "");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String user() throws JSONException {
        UserModel user = DeviceManager.getInstance().getUser();
        return new JSONStringer().object()
                .key("uid").value(user.uid)
                .key("accessToken").value(user.accessToken)
                .key("state").value(user.state)
                .key("avatar").value(user.avatar)
                .key("nick").value(user.nick)
                .key("name").value(user.name)
                .key("server").value(user.server)
                .key("accountType").value(Preferences.getString("key_login_type", "4399"))
                .key("vipLevel").value(user.level)
                .endObject()
                .toString();
    }
}
