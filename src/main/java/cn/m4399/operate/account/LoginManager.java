/*
 * Runs account login for the whole process as a single shared Observable. Each entry point
 * overwrites the shared fields with its activity, mode, title and callbacks, then picks a route:
 * the game box relay, the quick-login chain, or the web login page. Routes come back through
 * handleLoginResult or onLoginSuccess, which save the user and load the anti-cheat state. A
 * logged-in result then runs phone binding and authorization before onAuthorized delivers the
 * pending result. notifyLoginResult maps the code, calls the stored callback once, clears it and
 * notifies observers.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.AuthGate;
import cn.m4399.operate.DataCleaner;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.LoginStateNotifier;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.User;
import cn.m4399.operate.account.popup.PopupHelper;
import cn.m4399.operate.component.FloatTip;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.util.dialog.FragmentLauncher;
import cn.m4399.operate.util.dialog.LoadingDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.RequestBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class LoginManager extends Observable {
    /**
     * Created eagerly, so every caller shares the same fields. Starting a new login while one is
     * running replaces the earlier attempt's callback and mode.
     */
    private static final LoginManager sInstance = new LoginManager();

    /**
     * Weak, so a finished activity can be collected. get() may then return null, which
     * checkBindPhone passes on and requestBindPhoneVerification filters out with isAlive.
     */
    private WeakReference<Activity> mActivityRef;
    /**
     * Compared in onAuthorized against 21 to 25 to decide whether the previous account is logged
     * out and the login reported.
     */
    private int mLoginMode;
    /**
     * String resource id used as the web login page title; reloginWithModel leaves the previous
     * value in place.
     */
    private int mTitle;
    /**
     * Cleared by notifyLoginResult before it is invoked, so each stored callback receives at most
     * one result.
     */
    private Callback<UserModel> mCallback;
    /**
     * Only switchUser sets this to a callback and login clears it. switchAccountNoCallback and
     * reloginWithModel keep whatever value it already had.
     */
    private Callback<Void> mSwitchCallback;
    // Login successfully, saving result.
    private Result<UserModel> mPendingResult;
    // The user signed in before this login saved its own.
    private UserModel mPreviousUser;
    // The flag for the result has been returned.
    private boolean mResultDelivered;

    static LoginManager getInstance() {
        return sInstance;
    }

    /**
     * 检测绑定手机
     */
    void checkBindPhone() {
        // For example, after a reloginWithModel failure has already reached the game, a late
        // anti-cheat answer would otherwise open the bind screen.
        if (mResultDelivered) {
            return;
        }
        Callback<Void> bindPhoneCallback = new Callback<Void>() {

            @Override
            public void onResult(Result<Void> bindPhoneResult) {
                // Only a successful result with code 0 continues to authorization. Any other
                // result, a refused bind or a refused authorization, ends the login with it.
                if (bindPhoneResult.isSuccess() && bindPhoneResult.getCode() == 0) {
                    requestBindPhoneVerification(new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> verificationResult) {
                            if (verificationResult.isSuccess()) {
                                onAuthorized();
                            } else {
                                notifyLoginResult(new Result<UserModel>(verificationResult, new UserModel()));
                            }
                        }
                    });
                } else {
                    notifyLoginResult(new Result<UserModel>(bindPhoneResult, new UserModel()));
                }
            }
        };
        // Both bind and authorization outcomes end the login through notifyLoginResult or
        // onAuthorized, so one result is delivered whichever way this goes.
        LoginBindPhone.launchBindPhone(mActivityRef.get(), bindPhoneCallback);
    }

    /**
     * The activation gate let the signed-in user on: the front counts it as the game's user, the
     * game is told of it, and the pending result is delivered.
     */
    void onAuthorized() {
        // Update user info.
        UserModel userModel = DeviceManager.getInstance().getUser();
        // The user is read back from DeviceManager, where saveUser stored it in onLoginSuccess.
        AppConfigHolder.getInstance().setDeliveredUser(userModel);
        LoginStateNotifier.onUserChanged(userModel.isValid(), userModel.toUser());

        // Report the login event
        if (mLoginMode == 24 ||
                mLoginMode == 22 ||
                mLoginMode == 21 ||
                mLoginMode == 23 ||
                mLoginMode == 25) {
            // For these login modes the account that was signed in before the switch is
            // logged out on the server, then the login is reported.
            LogoutHelper.logout(mPreviousUser, false);

            AppConfigHolder.getInstance()
                    .getLoginReporter()
                    .reportLogin(mLoginMode == 22, userModel.toUser());
        }
        DeviceManager.getInstance().getVerifyManager().refresh(false);
        // The game receives the result before the greeting, popups and checks start, so a failure
        // in those cannot hold back the login result.
        notifyLoginResult(mPendingResult);
        showGreeting(userModel);
        PopupHelper.getInstance().show();
        DeviceManager.getInstance().reporter.startCheck();
    }

    /**
     * 展示问候语
     */
    private void showGreeting(UserModel userModel) {
        try {
            final TextView greetingView = (TextView) AppContext.findView(
                    ResUtils.getViewId
                            ("m4399_ope_banner_login_greeting"));
            // Lookup and cast come first, so a missing view throws into the catch below even when
            // the greeting is empty.
            if (TextUtils.isEmpty(userModel.greeting)) {
                return;
            }

            greetingView.setText(userModel.greeting);
            greetingView.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            // Removed on first use so the gravity check runs once. Returning false
                            // skips that frame, so the text is redrawn with its final alignment.
                            greetingView.getViewTreeObserver().removeOnPreDrawListener(this);

                            // Greetings that wrap are left-aligned; single lines keep the layout's
                            // gravity.
                            if (greetingView.getLineCount() > 1) {
                                greetingView.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    });

            final FloatTip tip = FloatTip.create()
                    .anchor(greetingView)
                    .gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .animation(android.R.style.Animation_Toast)
                    .width(ResUtils.getResources().getDimensionPixelSize(ResUtils.getDimenId
                            ("m4399_ope_login_banner_width")))
                    .showDelay(1000L);

            // The tip is shown one second after the greeting text is set.
            greetingView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    tip.show(3000L);
                }
            }, 1000L);
        } catch (Throwable e) {
            // Ignore this hint when error occurs.
        }
    }

    /**
     * Quick login is on when the last login type was "phone" or "quick", or otherwise when the
     * stored flag allows it (true if never written). For example, type "4399" after
     * disableQuickLogin gives false, while type "phone" still gives true.
     */
    boolean isQuickLoginEnabled() {
        final String loginType = Preferences.getString("key_login_type", "4399");

        return ("phone".equals(loginType)
                || "quick".equals(loginType)
                || Preferences.getBoolean("Login.KEY_USE_QUICK_LOGIN", true));
    }

    void disableQuickLogin() {
        Preferences.putBoolean("Login.KEY_USE_QUICK_LOGIN", false);
    }

    /**
     * 登录用户，登录用户入口
     *
     * @param activity      当前attached的Activity
     * @param loginMode     登录模式
     * @param loginCallback 登录结果回调
     */
    void login(final Activity activity, int loginMode, final Callback<UserModel> loginCallback) {
        // Each attempt starts fresh. mSwitchCallback is cleared so a callback from an earlier
        // switch is not run by this plain login.
        mResultDelivered = false;
        mActivityRef = new WeakReference<>(activity);
        mLoginMode = loginMode;
        mTitle = ResUtils.getStringId("m4399_ope_account_login");
        mCallback = loginCallback;
        mSwitchCallback = null;
        // Closed by whichever branch ends the attempt. The quick and web routes take the dialog
        // along and close it themselves.
        final Dialog dialog = LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
        final OAuthClient client = new OAuthClient();
        client.loadLoginWeb(true, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                if (!result.isSuccess()) {
                    notifyLoginResult(new Result<UserModel>(result));
                    dismissDialog(activity, dialog);
                    return;
                }

                final OauthModel oauthModel = result.getData();
                if (oauthModel.isLoginSuccess()) {
                    // The server already reports a signed-in user, so the model goes straight to
                    // handleLoginResult under code 20, with no login page.
                    handleLoginResult(new Result<OauthModel>(20, result.isSuccess(), result.getMessage(), result.getData()));
                } else if (DeviceManager.getInstance().getTokenManager().login.onlyAuthLogin) {
                    // 始终使用游戏盒授权
                    if (!ActivityUtils.isGameBoxInstalled()) {
                        // In the game-box-only case with no game box installed, only a download
                        // prompt is shown and the login callback is not called on this path.
                        new DownloadHelper().downloadFromUrl(activity,
                                DownloadHelper.getConfig().loginTip,
                                false);
                    } else {
                        launchOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                    }
                } else if (!ActivityUtils.isGameBoxInstalled()
                        || !DeviceManager.getInstance().getTokenManager().login.authLogin) {
                    if (isQuickLoginEnabled()) {
                        verifyThenLogin(activity, dialog, client, oauthModel);
                    } else {
                        loginWithCredentials(activity, dialog, oauthModel.webMainUrl, oauthModel.webBackupUrl, client);
                    }
                    // Returns before the dismissal below, because verifyThenLogin and
                    // loginWithCredentials close the dialog when their own requests finish.
                    return;
                } else {
                    launchOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                }

                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Same routing as switchUser except that the switch callback is neither set nor cleared, so a
     * previously stored one may still run in onLoginSuccess.
     */
    void switchAccountNoCallback(Activity activity, int loginMode, Callback<UserModel> loginCallback) {
        mResultDelivered = false;

        mActivityRef = new WeakReference<>(activity);
        mLoginMode = loginMode;
        mTitle = ResUtils.getStringId("m4399_ope_account_switch");
        mCallback = loginCallback;

        // Unlike login, there is no first request for an already signed-in user, so the loading
        // dialog appears only on the non-game-box route.
        if (DeviceManager.getInstance().getTokenManager().login.onlyAuthLogin) {
            // 始终使用游戏盒授权
            if (!ActivityUtils.isGameBoxInstalled()) {
                new DownloadHelper().downloadFromUrl(activity,
                        DownloadHelper.getConfig().switchTip,
                        false);
            } else {
                launchOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
        } else if (!ActivityUtils.isGameBoxInstalled()
                || !DeviceManager.getInstance().getTokenManager().login.authLogin) {
            // 不使用游戏盒授权
            final Dialog dialog = LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
            final OAuthClient client = new OAuthClient();
            client.loadLoginWeb(false, new Callback<OauthModel>() {

                @Override
                public void onResult(Result<OauthModel> result) {
                    if (result.isSuccess()) {
                        final OauthModel oauthModel = result.getData();
                        if (isQuickLoginEnabled()) {
                            verifyThenLogin(activity, dialog, client, oauthModel);
                        } else {
                            loginWithCredentials(activity, dialog, oauthModel.webMainUrl, oauthModel.webBackupUrl, client);
                        }
                    } else {
                        notifyLoginResult(new Result<UserModel>(result));
                        dismissDialog(activity, dialog);
                    }
                }
            });
            return;
        } else {
            launchOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        }
    }

    /**
     * 切换帐号，切换帐号入口
     *
     * @param activity       当前attached的Activity
     * @param loginMode      切换模式
     * @param loginCallback  登录结果回调
     * @param switchCallback 切换结果的补充回调
     */
    void switchUser(final Activity activity,
                    int loginMode,
                    Callback<UserModel> loginCallback,
                    Callback<Void> switchCallback) {
        mResultDelivered = false;

        mActivityRef = new WeakReference<>(activity);
        mLoginMode = loginMode;
        mTitle = ResUtils.getStringId("m4399_ope_account_switch");
        mCallback = loginCallback;
        mSwitchCallback = switchCallback;

        if (DeviceManager.getInstance().getTokenManager().login.onlyAuthLogin) {
            // 始终使用游戏盒授权
            if (!ActivityUtils.isGameBoxInstalled()) {
                new DownloadHelper().downloadFromUrl(activity,
                        DownloadHelper.getConfig().switchTip,
                        false);
            } else {
                launchOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
        } else if (!ActivityUtils.isGameBoxInstalled()
                || !DeviceManager.getInstance().getTokenManager().login.authLogin) {
            // 不使用游戏盒授权
            final Dialog dialog = LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
            final OAuthClient client = new OAuthClient();
            client.loadLoginWeb(false, new Callback<OauthModel>() {
                @Override
                public void onResult(Result<OauthModel> result) {
                    if (result.isSuccess()) {
                        final OauthModel oauthModel = result.getData();
                        if (isQuickLoginEnabled()) {
                            verifyThenLogin(activity, dialog, client, oauthModel);
                        } else {
                            loginWithCredentials(activity, dialog, oauthModel.webMainUrl, oauthModel.webBackupUrl, client);
                        }
                    } else {
                        notifyLoginResult(new Result<UserModel>(result));
                        dismissDialog(activity, dialog);
                    }
                }
            });
            return;
        } else {
            launchOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        }
    }

    /**
     * 展示登录窗
     *
     * @param activity 当前attached的Activity，用于获取必要的资源
     */
    private void verifyThenLogin(final Activity activity,
                                 final Dialog progress,
                                 final OAuthClient oauthClient,
                                 final OauthModel oauthModel) {
        mResultDelivered = false;

        final QuickLoginFlow quickLoginFlow = new QuickLoginFlow();
        // The callback carries the dialog, client and model so that either outcome of the switch
        // check can continue without returning here.
        AuthCallback callback = new AuthCallback(this, quickLoginFlow, activity, progress, oauthModel, oauthClient);
        quickLoginFlow.checkQuickLoginSwitch(callback);
    }

    /**
     * 使用已保存的用户信息重新登录
     *
     * @param activity 当前attached的Activity，用于获取必要的资源
     */
    void reloginWithModel(final Activity activity, final UserModel userModel, int loginMode, final Callback<UserModel> loginCallback) {
        // The activity is stored even when the model is invalid and the method returns early.
        mResultDelivered = false;

        mActivityRef = new WeakReference<>(activity);
        if (!userModel.isValid()) {
            // Goes straight to the given callback, not through notifyLoginResult: mCallback is
            // untouched and observers are not notified.
            loginCallback.onResult(new Result<UserModel>(Result.FAILURE, userModel));
            return;
        }

        mLoginMode = loginMode;
        mCallback = loginCallback;
        final OAuthClient client = new OAuthClient();
        client.fetchOAuthToken(userModel, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                final OauthModel oauthModel = result.getData();
                // A missing model or an invalid user means the saved session cannot be restored;
                // the device user is logged out before the failure is reported.
                if (oauthModel == null || !oauthModel.user.isValid()) {
                    // Auto login failed.
                    LogoutHelper.logout(DeviceManager.getInstance().getUser(), true);
                    notifyLoginResult(new Result<UserModel>(result, new UserModel()));
                    return;
                }
                ProtocolHelper.checkProtocol(activity, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            onLoginSuccess(oauthModel);
                        } else if (result.getCode() == 5) {
                            AppInfo.quit(DeviceManager.getInstance().getActivity());
                        } else {
                            // Any other refusal clears the game's user and shows the intercept
                            // popup; the login callback gets no result on this path.
                            LoginStateNotifier.onUserChanged(false, new User());
                            LogoutHelper.logout(oauthModel.user, true);
                            LoginIntercept.showInterceptPopup(DeviceManager.getInstance().getActivity());
                        }
                    }
                });
            }
        });
    }

    void fetchLoginLabels(Callback<AgreementData> labelsCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_login_window");

        // The answer is handed unchanged to the caller's callback, so this method changes none of
        // the manager's fields.
        RequestBuilder.newPost().setUrl("https://m.gameapi.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .enqueueTyped(AgreementData.class, labelsCallback);
    }

    // -- Private
    private void onLoginSuccess(OauthModel oauthModel) {
        UserModel userModel = oauthModel.user;
        // The result is stored now but delivered only after the anti-cheat answer, binding and
        // authorization.
        mPendingResult = new Result<UserModel>(Result.SUCCESS, oauthModel.user);
        // Must run before saveUser, which replaces the device user; otherwise onAuthorized would
        // log out the new account instead of the previous one.
        mPreviousUser = DeviceManager.getInstance().getUser();
        saveUser(userModel);

        ProtocolHelper.retryUpload();

        // Cleaning data
        DataCleaner.clear();

        DeviceManager.getInstance().getAntiCheat().setSkipTicks(false);
        DeviceManager.getInstance().getAntiCheat().loadUser(userModel, new Callback<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {

                // An auth error only shows its message and returns, so no result reaches mCallback
                // from here.
                if (AccountStates.isAuthError(result)) {
                    Navigator.showMessage(result.getMessage());
                    return;
                }

                // 登录成功
                if (AccountStates.isLoggedInCode(result)) {
                    // 弹框接口已返回附加数据时，不再检测绑手机。
                    if (!AccountStates.hasExtraData(result)) {
                        checkBindPhone();
                    }
                    // Runs right after checkBindPhone returns, so the switch callback may fire
                    // before the login callback receives its result.
                    if (mSwitchCallback != null) {
                        mSwitchCallback.onResult(Result.SUCCESS);
                    }
                } else if (AccountStates.isAccountFrozen(result) && mSwitchCallback != null) {
                    mSwitchCallback.onResult(Result.SUCCESS);
                }
            }
        });
    }

    /**
     * 保存已登录用户信息至本地
     */
    private void saveUser(UserModel userModel) {
        DeviceManager.getInstance().setUser(userModel);
        // Moves this name to the front of the saved history list.
        AccountHistory.saveHistoryAccount(userModel.name);
    }

    /**
     * @param loginResult 登录结果
     */
    private void notifyLoginResult(Result<UserModel> loginResult) {
        if (mCallback != null) {
            mResultDelivered = true;
            final UserModel uModel = loginResult.getData();
            final int code = loginResult.getCode();
            // Success codes 0, 200 and 100 become 16. Codes 22, 18, 20, 23, 26, 607 and 608 pass
            // through, and anything else becomes 25. For example, 500 gives 25 and 200 gives 16.
            final int actual = (code == 0 || code == 200 || code == 100) ? 16
                    : (code == 22 || code == 18 || code == 20 || code == 23 || code == 26 ||
                    code == 607 || code == 608) ? loginResult.getCode() : 25;
            final Callback<UserModel> cb = mCallback;

            // Cleared before the call, so a login started from inside the callback keeps its own
            // callback, and a second delivery for this one only logs a warning.
            mCallback = null;
            cb.onResult(new Result<UserModel>(actual,
                    (actual == 607 || actual == 608 ||
                            !loginResult.isSuccess()) ? false : true, loginResult.getMessage(),
                    uModel));
            // Observable only notifies after setChanged, so observers receive the user model of
            // every delivered result, including the empty model of a failure.
            setChanged();
            notifyObservers(uModel);
        } else {
            Logger.warn("WARNING: Login callback is NULL!");
        }
    }

    /**
     * A valid user continues to onLoginSuccess. An invalid user logs out the current device user,
     * and a missing model does not; both of those cases then end the login with an empty user
     * model.
     */
    void handleLoginResult(Result<OauthModel> result) {
        Result<UserModel> resultModel;

        OauthModel oauthModel = result.getData();
        if (oauthModel != null) {
            if (oauthModel.user.isValid()) {
                onLoginSuccess(oauthModel);
                return;
            }

            LogoutHelper.logout(DeviceManager.getInstance().getUser(), false);
            resultModel = new Result<UserModel>(result, new UserModel());
        } else {
            // oauthModel 为空时回调空的用户信息。
            resultModel = new Result<UserModel>(result, new UserModel());
        }
        notifyLoginResult(resultModel);
    }

    /**
     * The title comes from whichever entry point last set mTitle.
     */
    final void openLoginWeb(Activity activity, final String url) {
        FragmentLauncher.builder().fragment(LoginWebFragment.class)
                .title(mTitle)
                .url(url)
                .start(activity, OperateActivity.class);
    }

    final void loginWithCredentials(final Activity activity, final Dialog dialog, final String webMainUrl, final String webBackupUrl, OAuthClient oAuthClient) {
        // Only one URL comes back. If neither address can be used, the login ends with the failure
        // and no page opens.
        oAuthClient.validateAccountUrls(webMainUrl, webBackupUrl, new Callback<String>() {
            @Override
            public void onResult(Result<String> validUrl) {
                if (validUrl.isSuccess()) {
                    openLoginWeb(activity, validUrl.getData());
                } else {
                    notifyLoginResult(new Result<UserModel>(validUrl));
                }

                dismissDialog(activity, dialog);
            }
        });
    }

    final void dismissDialog(Activity activity, Dialog progress) {
        // The dialog may be null or belong to a finished activity. In that case it is left alone,
        // and a failing dismiss is logged rather than thrown.
        if (ActivityUtils.isAlive(activity) && progress != null) {
            try {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void launchOauthActivity(Activity activity, String action) {
        // GameBoxFragment reads the action argument and relays it to
        // GameBoxOauth.startGameBoxOauth; the translucent theme keeps the game visible behind it.
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .argument("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .theme(ResUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    private void requestBindPhoneVerification(Callback<Void> result) {
        Activity activity = mActivityRef.get();
        // With no live activity the callback is never called, so the pending result is not
        // delivered.
        if (ActivityUtils.isAlive(activity)) {
            AuthGate.getInstance().checkAuthorization(activity, result);
        }
    }
}
