/*
 * Signs a user in through the external game box app. startGameBoxOauth launches the app with the
 * client, game, device and current-user extras under request code 520. onActivityResult then takes
 * the returned udid, uid, refresh token and account type, and handleOauthData passes them to
 * refreshUser. A successful refresh goes to verifyOrFinish, which may ask for a captcha and
 * refresh again through refreshWithCaptcha; that can repeat while the server keeps asking for
 * verification. Every outcome ends in finishWithResult, which gives the result to
 * LoginManager.handleLoginResult and finishes the activity that hosts the flow.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

/** 游戏盒 oauth 登录 */
class GameBoxOauth {
    /**
     * Called with the result of the activity started by startGameBoxOauth. Three outcomes are
     * handled: success with data, user cancel, and anything else. Each outcome either starts the
     * refresh or ends the login.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 只记录 extras 的键，避免 refresh token 写入日志
        Logger.info("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode,
                resultCode,
                data == null ? "empty intent"
                        : String.valueOf(data.getExtras() == null ? null : data.getExtras().keySet()));

        // 520 is the request code startGameBoxOauth uses, so results from other launches are left
        // for their own handlers.
        if (requestCode != 520) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            // 使用游戏盒返回的设备 udid
            final DeviceManager dm = DeviceManager.getInstance();
            // Set before handleOauthData starts the refresh, so DeviceManager already holds the
            // game box udid when login and getDeviceInfoJson run.
            dm.setUdid(data.getStringExtra("udid"));
            handleOauthData(activity, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // resultCode 为 0 表示用户取消
            finishWithResult(activity,
                    new Result<OauthModel>(18,
                            false,
                            ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        } else {
            // Any other outcome, such as RESULT_OK with a null Intent or a custom result code, is
            // reported, and the login ends with it.
            new EventReporter().event("login.auth.refresh_token")
                    .intent(data)
                    .resultCode(resultCode)
                    .param("game_box_version", AppInfo.getVersion())
                    .param("stage", "parse")
                    .report();
            // The raw result code becomes the login code. For example, RESULT_OK (-1) with a null
            // Intent gives -1, which is not among the codes notifyLoginResult keeps, so the game
            // sees 25.
            finishWithResult(activity, new Result<OauthModel>(resultCode, false,
                    ResUtils.getStringId("m4399_ope_game_box_start_error")));
        }
    }

    /**
     * 解析游戏盒回调的用户信息
     *
     * @param data 返回的 Intent
     */
    private void handleOauthData(Activity activity, Intent data) {
        // 用刷新令牌刷新用户
        String uidStr = "";
        // The uid may arrive as a String or as a long extra. getStringExtra returns null for a long
        // value, so the fallback reads it as a long, with 0 when absent. If there is no uid extra,
        // an empty string is sent.
        if (data.hasExtra("uid")) {
            try {
                uidStr = data.getStringExtra("uid");
                if (uidStr == null) {
                    uidStr = String.valueOf(data.getLongExtra("uid", 0));
                }
            } catch (Exception ex) {
                uidStr = String.valueOf(data.getLongExtra("uid", 0));
            }
        }

        // May be null when the app returns no token. It is passed on unchecked and reused by
        // refreshWithCaptcha if a captcha is required.
        String refreshToken = data.getStringExtra("refresh_token");
        String uid = uidStr;

        // This value is what LoginManager.isQuickLoginEnabled reads later: "phone" or "quick"
        // there turns quick login on whatever its stored flag says.
        Preferences.putString("key_login_type", data.getStringExtra("account_type"));

        refreshUser(activity, refreshToken, uid);
    }

    /**
     * Shared tail of both refresh paths, called only with a successful result. Because
     * refreshWithCaptcha returns here, a server that asks for verification again shows the dialog
     * again with the same token and uid.
     */
    private void verifyOrFinish(final Activity activity,
                                final Result<OauthModel> refreshedToken,
                                final String refreshToken,
                                final String uid) {
        OauthModel oauthModel = refreshedToken.getData();
        if (oauthModel.isNeedVerify()) {
            // 接口要求弹出验证码
            new VerifyDialogLauncher().showVerifyDialog(activity,
                    oauthModel.verifyModel,
                    uid, new Callback<VerifyResult>() {
                        @Override
                        public void onResult(Result<VerifyResult> res) {
                            if (res.isSuccess()) {
                                // 带上验证码重新刷新
                                refreshWithCaptcha(activity,
                                        refreshToken,
                                        uid,
                                        res.getData());
                            } else {
                                // 验证未通过，结束登录。
                                finishWithResult(activity,
                                        new Result<OauthModel>(res));
                            }
                        }
                    });
        } else {
            // handleLoginResult then runs onLoginSuccess if the returned user is valid, or logs
            // out and fails if it is not.
            finishWithResult(activity, refreshedToken);
        }
    }

    /**
     * 刷新 Token，获取用户信息
     *
     * @param refreshToken — 获取用户的凭证
     */
    private void refreshUser(final Activity activity, final String refreshToken, final String uid) {
        // DeviceManager performs the refresh. Only the branch taken is decided here: success goes
        // to verification, failure is reported and ends the login.
        DeviceManager.getInstance().login(refreshToken, uid, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> refreshedToken) {
                if (refreshedToken.isSuccess()) {
                    verifyOrFinish(activity, refreshedToken, refreshToken, uid);
                } else {
                    reportRefreshFailure(activity, refreshedToken);
                }
            }
        });
    }

    /**
     * 刷新 Token，并带上验证码
     *
     * @param activity     当前 Activity
     * @param refreshToken 游戏盒返回的刷新 token
     * @param uid          帐号 uid
     * @param captcha      验证码
     */
    private void refreshWithCaptcha(final Activity activity,
                                    final String refreshToken,
                                    final String uid,
                                    VerifyResult captcha) {
        // The device info is built for the game box uid, so the retried request describes the same
        // account as the first refresh.
        ChainedMap<String, String> params = new ChainedMap<String, String>()
                .with("captcha", captcha.getCaptcha())
                .with("refresh_token", refreshToken)
                .with("device", DeviceManager.getInstance().getDeviceInfoJson(uid));
        // Answers to this request are typed as OauthModel and handled exactly like refreshUser's
        // result, so the verify-and-finish rules stay the same on both paths.
        RequestBuilder.newPost().setUrl("https://m.gameapi.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .enqueueTyped(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> refreshedToken) {
                        if (refreshedToken.isSuccess()) {
                            verifyOrFinish(activity, refreshedToken, refreshToken, uid);
                        } else {
                            reportRefreshFailure(activity, refreshedToken);
                        }
                    }
                });
    }

    /**
     * Tagged stage "refresh" to tell it apart from the "parse" report that onActivityResult sends
     * when the app's answer is unusable. The failed result itself becomes the login result.
     */
    private void reportRefreshFailure(Activity activity, Result<OauthModel> refreshedToken) {
        // 从游戏盒刷新用户的 oauth 失败。
        new EventReporter().event("login.auth.refresh_token")
                .activity(activity)
                .resultCode(refreshedToken.getCode())
                .message(refreshedToken.getMessage())
                .param("game_box_version", AppInfo.getVersion())
                .param("stage", "refresh")
                .report();

        finishWithResult(activity, refreshedToken);
    }

    /**
     * The single exit of every path. Because it finishes the given activity, callers must pass the
     * activity that hosts the flow, not the game's.
     */
    private void finishWithResult(Activity activity, Result<OauthModel> result) {
        LoginManager.getInstance().handleLoginResult(result);
        activity.finish();
    }

    /**
     * The action tells the game box whether to sign in or switch users; LoginManager passes it
     * through the GameBoxFragment arguments.
     */
    void startGameBoxOauth(Fragment fragment, String action) {
        Intent intent = new Intent(action);
        // Pinning the package means a missing game box makes startActivityForResult throw, which
        // lands in the catch below instead of offering another app.
        intent.setPackage("com.m4399.gamecenter");

        final DeviceManager dm = DeviceManager.getInstance();
        // 添加游戏盒的参数。
        intent.putExtra("client_id",
                dm.getTokenManager().basic.clientId);
        intent.putExtra("game_id",
                dm.getTokenManager().gamebox.boxId);
        intent.putExtra("device_id",
                dm.getUdid());
        intent.putExtra("game_key",
                AppConfigHolder.getInstance().getGameConfig().getGameKey());
        intent.putExtra("channel", dm.getChannel());
        // 当前操作的帐号
        intent.putExtra("uid", dm.getUser().uid);

        Activity activity = fragment.getActivity();
        // 只记录 extras 的键，避免 game key 写入日志
        Logger.info("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(),
                intent.getExtras().keySet());

        // If the activity is gone, nothing is launched and no result is delivered, so the caller's
        // login callback is not called from here.
        if (ActivityUtils.isAlive(activity)) {
            try {
                // Started from the fragment so the result comes back to it with request code 520,
                // which onActivityResult checks for.
                fragment.startActivityForResult(intent, 520);
                // 设置转场动画
                AppContext.AnimationConfig slide = AppContext.getAnimationConfig();
                // Applied only after a successful start, so a failed launch leaves the current
                // transition untouched.
                activity.overridePendingTransition(slide.enterAnim, slide.exitAnim);
            } catch (Exception e) {
                Navigator.showToast(ResUtils.getStringId("m4399_ope_game_box_start_error"));
                e.printStackTrace();
                new EventReporter().event("operate.gamebox.launch_app").intent(intent)
                        .exception(e)
                        .className(activity.getClass().getSimpleName())
                        .report();
                // The viewless relay has nothing else to offer, so its login ends with the error;
                // the login page stays open for another way in.
                if (fragment instanceof GameBoxFragment) {
                    // Code 1 is not among the codes notifyLoginResult keeps, so the game receives
                    // 25 with this message.
                    finishWithResult(activity, new Result<OauthModel>(1, false,
                            ResUtils.getStringId("m4399_ope_game_box_start_error")));
                }
            }
        } else {
            Logger.error("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }
}
