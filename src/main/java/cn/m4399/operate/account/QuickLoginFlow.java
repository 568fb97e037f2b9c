/*
 * Drives the one-tap login flow built on QuickLoginSdk. prepareQuickLogin and
 * checkQuickLoginSwitch each end by initialising the SDK and checking device support.
 * showQuickLogin then opens the SDK's authorisation page with a privacy notice and two extra
 * buttons built from the service registry labels. A successful authorisation logs in by refresh
 * token through DeviceManager and may detour through a verification dialog. Each outcome, success
 * or failure, is finally handed to LoginManager.handleLoginResult.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.AccountJson;
import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.InitConfig;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.QuickLoginSdk;
import cn.m4399.operate.ResultListener3;
import cn.m4399.operate.ValueHolder;
import cn.m4399.operate.account.login.provider.QuickLoginLabels;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class QuickLoginFlow {

    private LoginManager accountManager() {
        return LoginManager.getInstance();
    }

    private ConfigProvider buildAuthPageConfig(final View.OnClickListener onLogin,
                                               final View.OnClickListener onFallback) {
        // The registry labels supply both the privacy entries and whether the privacy notice is
        // shown at all.
        QuickLoginLabels labels = cn.m4399.operate.account.login.provider.LoginManager.getInstance()
                .getServiceRegistry();
        JSONArray authorities = labels.getPrivacies();
        int count = authorities.length();
        StringBuilder privacy = new StringBuilder(ResUtils.getString(ResUtils.getStringId("m4399_login_account_privacy_basic")));

        // Operators.
        PrivacyGroup.Privacy[] ps = new PrivacyGroup.Privacy[count + 1];
        ps[0] = new PrivacyGroup.OperatorPrivacy(ResUtils.getColorId("m4399_ope_color_666666"));

        // Authorities.
        if (count > 0) {
            privacy.append(ResUtils.getString(ResUtils.getStringId("m4399_ope_quick_auth_and")));
        }
        for (int i = 0; i < count; i++) {
            JSONObject authority = authorities.optJSONObject(i);
            if (null != authority) {
                // Placeholders are numbered i + 2 so each format argument lines up with array slot
                // i + 1 when arguments are counted from 1. For example, two authorities append
                // 《%2$s》、《%3$s》 after the connecting text, and ps holds operator, first and
                // second. A null entry adds no placeholder and leaves its slot null.
                privacy.append(0 == i ? "《%" : "、《%").append(i + 2).append("$s》");
                ps[i + 1] = new PrivacyGroup.NamedPrivacy(authority.optString("name"),
                        ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_666666")),
                        authority.optString("url"));
            }
        }

        ConfigProvider.ButtonSpec login = new ConfigProvider.
                ButtonSpec(ResUtils.getId("m4399_ope_extra_login_left"), onLogin);
        ConfigProvider.ButtonSpec fallback = new ConfigProvider
                .ButtonSpec(ResUtils.getId("m4399_ope_extra_login_right"), onFallback);
        return new ConfigProvider()
                .setShowPrivacy(labels.hasPrivacy())
                .setPrivacy(new PrivacyGroup(privacy.toString(), ps))
                .setButtons(login, fallback);

    }

    /**
     * Reports the failed result as an event with its code and message, then forwards it unchanged
     * to LoginManager; both login paths below use this for their failure branch.
     */
    private void refreshToken(Activity ctx, Result<OauthModel> hrCode) {
        new EventReporter().event("login.auth.refresh_token")
                .context(ctx)
                .code(hrCode.code())
                .message(hrCode.message())
                .report();

        accountManager().handleLoginResult(hrCode);
    }

    private void handleLoginResult(final Activity ctx, final Result<OauthModel> hrCode,
                                   final String code, final String preAccount) {
        OauthModel oauth = hrCode.data();
        // When the server asks for verification, the user solves it in a dialog and the login is
        // retried with the captcha through loginByRefreshToken. That retry comes back here on
        // success, so a further verification request shows the dialog again.
        if (oauth.isNeedVerify()) {
            new VerifyDialogLauncher()
                    .showVerifyDialog(ctx, oauth.verifyModel, preAccount, new Callback<VerifyResult>() {
                        @Override
                        public void onResult(Result<VerifyResult> hrVerify) {
                            if (hrVerify.isSuccess()) {
                                loginByRefreshToken(ctx, code, preAccount, hrVerify.data());
                            } else {
                                // A failed or abandoned verification turns quick login off before
                                // the verification result is handed on.
                                accountManager().disableQuickLogin();
                                accountManager().handleLoginResult(new Result(hrVerify));
                            }
                        }
                    });
        } else {
            accountManager().handleLoginResult(hrCode);
        }
    }

    private void loginByAccount(final Activity ctx, final String token, final String preAccount) {
        // preAccount is the uid returned by the SDK. It travels with the token so device info and
        // any verification refer to the same account.
        DeviceManager.getInstance().login(token, preAccount, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> hr) {
                if (hr.isSuccess()) {
                    handleLoginResult(ctx, hr, token, preAccount);
                } else {
                    refreshToken(ctx, hr);
                }
            }
        });
    }

    private void loginByRefreshToken(final Activity ctx, final String token, final String preAccount,
                                     VerifyResult verified) {
        // The captcha from the verification dialog is sent with the same refresh token and the
        // device info built for preAccount.
        ChainedMap<String, String> params = new ChainedMap<String, String>()
                .add("captcha", verified.getCaptcha())
                .add("refresh_token", token)
                .add("device", DeviceManager.getInstance().getDeviceInfoJson(preAccount));
        RequestBuilder.newPost()
                .setUrl("https://api.sdk.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .enqueueTyped(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> hr) {
                        if (hr.isSuccess()) {
                            handleLoginResult(ctx, hr, token, preAccount);
                        } else {
                            refreshToken(ctx, hr);
                        }
                    }
                });
    }

    private void initQuickLogin(final Callback<Void> callback) {
        // The SDK is initialised with the application context and the client id from the token
        // manager, with debug off.
        QuickLoginSdk.init(new InitConfig().setDebug(false)
                        .setContext(AppContext.getContext()),
                new ValueHolder().setValue(DeviceManager.getInstance().getTokenManager().basic.clientId),
                new ResultListener3() {
                    @Override
                    public void onResult(long code, String message) {
                        Logger.logf("QuickLogin init: %s, %s", code, message);
                        // Support is checked whatever the init code was. Only the support check
                        // decides the result: code 0 is success, and the code and message are
                        // passed through either way.
                        QuickLoginSdk.checkSupport(new ResultListener3() {
                            @Override
                            public void onResult(long code, String message) {
                                Logger.info("QuickLogin canSupport?:" + code);
                                callback.onResult(new Result<Void>((int) code, code == 0, message));
                            }
                        });
                    }
                });
    }

    void prepareQuickLogin(final Callback<QuickLoginLabels.Entry> callback) {
        cn.m4399.operate.account.login.provider.LoginManager.getInstance().getServiceRegistry()
                .fetchLabels(new Callback<QuickLoginLabels.Entry>() {
                    @Override
                    public void onResult(final Result<QuickLoginLabels.Entry> hr1) {
                        // If the labels cannot be fetched the SDK is not initialised, and the
                        // label failure is returned as it is.
                        if (!hr1.isSuccess()) {
                            callback.onResult(hr1);
                            return;
                        }

                        initQuickLogin(new Callback<Void>() {
                            @Override
                            public void onResult(Result<Void> hr2) {
                                // The returned result takes its status from the SDK support check
                                // and its data from the fetched label entry.
                                callback.onResult(new Result(hr2, hr1.data()));
                            }
                        });
                    }
                });
    }

    void showQuickLogin(final Activity ctx, final View.OnClickListener onLogin,
                        final View.OnClickListener onFallback) {
        QuickLoginSdk.authorize(ctx, new LoadCallback() {
                    @Override
                    public void onEvent(long what, String message, AccountJson result) {
                        // what 0 means the user authorised; the SDK result supplies the refresh
                        // token and uid used to log in.
                        if (what == 0) {
                            // Record the login type.
                            Preferences.putString("key_login_type", "quick");
                            // Storing quick under key_login_type makes later OAuth token requests
                            // send quick as their source.
                            loginByAccount(ctx, result.getRefreshToken(), result.getUid());
                        } else {
                            // Code 102 also turns quick login off before the failure is reported.
                            if (what == 102) {
                                accountManager().disableQuickLogin();
                            }

                            // 80200 is forwarded as code 1 and every other nonzero event as code
                            // 22, keeping the SDK message.
                            int code = what == 80200 ? 1 : 22;
                            accountManager().handleLoginResult(new Result<>(code, false, message));
                        }
                    }
                },
                new Negotiation() {
                    @Override
                    public void negotiate(String title, final List<AccountInfo> accounts) {
                        // Used when the SDK hands over a list of accounts. The dialog's login
                        // buttons call the chosen account's login, while closing it cancels the
                        // dialog and reports code 18 below.
                        QuickLoginDialog dlg = new QuickLoginDialog(ctx, title, accounts);
                        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                int code = 18; // 18: user cancelled.
                                accountManager().handleLoginResult(new Result<>(code, false,
                                        ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
                            }
                        });
                        dlg.show();
                    }
                },
                buildAuthPageConfig(onLogin, onFallback));
    }

    void checkQuickLoginSwitch(final Callback<Void> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        // The key names the switch to read; the response JSON must carry func_switch equal to 1
        // for quick login to be initialised.
        params.put("key", "sdk_third_login_swith");
        RequestBuilder.newPost()
                .setUrl("https://api.sdk.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> hr) {
                        boolean canSupport = hr.isSuccess() &&
                                hr.data().getJson().optInt("func_switch") == 1;
                        if (canSupport) {
                            initQuickLogin(callback);
                            return;
                        }
                        // A 200 response with the switch off is reported as code 188 with the
                        // server message, so callers can tell a disabled switch apart from a
                        // failed request, which gets the generic FAILURE.
                        if (hr.code() == 200) {
                            callback.onResult(new Result<Void>(188, false, hr.message()));
                        } else {
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });
    }
}
