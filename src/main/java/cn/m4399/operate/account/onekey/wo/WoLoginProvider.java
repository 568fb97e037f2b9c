/*
 * Implements LoginImpl on top of the UniAccountHelper SDK. login checks the key, secret and API
 * settings, starts the SDK and runs a pre-login. launch makes sure a valid pre-login exists,
 * records authId and opens WoLoginActivity. From there WoLoginCallback and WoLoginCallbackTask
 * take over and call TokenExchanger. The package-private fields (accessToken, config, listener,
 * authId) are this shared state; the activity and callback task read and write them directly.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.ResultListener3;
import cn.m4399.operate.account.login.provider.Carrier;
import cn.m4399.operate.account.login.provider.ClientConfig;
import cn.m4399.operate.account.login.provider.LoginImpl;
import cn.m4399.operate.account.login.provider.LoginManager;
import cn.m4399.operate.account.login.provider.ServerEnv;
import cn.m4399.operate.account.login.provider.TokenExchanger;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class WoLoginProvider implements LoginImpl {

    final WoPreLogin preLogin = new WoPreLogin();
    final TokenExchanger sdk = new TokenExchanger("wo", "5.2.2", "unicom");

    /**
     * Set by WoLoginCallbackTask from the login screen's access code, then read by buildParams.
     */
    String accessToken;

    ConfigProvider config;
    Callback<String> listener;
    String authId;
    private boolean initialized;

    /**
     * Fills the given map in place and returns it. verify is empty for the first exchange and the
     * game code for updateToken. The sign covers the token, channel, package, carrier name and
     * verify in that order.
     */
    final Map<String, String> buildParams(String verify, Map<String, String> params) {
        params.put("accessToken", this.accessToken);
        String channel = LoginManager.getInstance().getChannel();
        params.put("clientId", channel);
        String pkg = ServerEnv.getPackageName2();
        params.put("packageName", pkg);
        String codename = Carrier.getCarrierName();
        params.put("service", codename);
        params.put("username", verify);
        params.put("sign", ServerEnv.sign(this.accessToken,
                channel,
                pkg,
                codename,
                verify));
        return params;
    }

    @Override
    public void login(ClientConfig clientConfig, ResultListener3 resultListener) {
        // If any of the three settings is empty, the login fails with code 180 before the SDK is
        // started.
        if (TextUtils.isEmpty(clientConfig.getWoKey())
                || TextUtils.isEmpty(clientConfig.getWoSecret())
                || TextUtils.isEmpty(clientConfig.getWoApi())) {
            resultListener.onResult(180, ResUtils.getString(ResUtils.stringId("m4399_login_error_config_miss")));
            return;
        }

        initSdk(clientConfig);
        preLogin.prepare(clientConfig.getWoKey(), resultListener);
        sdk.setAuthCode(clientConfig.getWoKey());
    }

    private void startLoginActivity(Activity activity, ConfigProvider config, Negotiation negotiation) {
        // A null config falls back to a default ConfigProvider, so the activity and finish()
        // always have one.
        this.config = config == null ? new ConfigProvider() : config;
        LoadCallback listener = LoginManager.getInstance().getListener();
        this.listener = new WoLoginCallback(this, activity, listener, negotiation);

        Logger.debug("====== 3.2 Login-Wo start activity...");

        Carrier.logLoginInfo(activity, ResUtils.stringId("m4399_login_3rd_wo"));

        Intent intent = new Intent(activity, WoLoginActivity.class);
        // The extras are empty strings when no pre-login status exists yet; the activity then
        // shows its default phone label.
        intent.putExtra("WoLoginActivity.KEY_DESENSITISED_PHONE_NO", preLogin.getMobile());
        intent.putExtra("WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLogin.getAccessCode());
        activity.startActivity(intent);
        activity.overridePendingTransition(this.config.getStartEnterAnim(), this.config.getStartExitAnim());
    }

    @Override
    public void updateToken(String gamecode) {
        // Reuses the current accessToken and authId, sending the game code as the username field.
        sdk.exchangeMultiLogin(this.authId,
                this.buildParams(gamecode, new HashMap<String, String>()),
                LoginManager.getInstance().getListener());
    }

    @Override
    public void launch(final Activity activity,
                       final ClientConfig clientConfig,
                       final ConfigProvider config,
                       final LoadCallback listener,
                       final Negotiation negotiation) {
        // Starts the SDK here when login was never called or stopped at the config check.
        if (!initialized) {
            initSdk(clientConfig);
            Logger.info("====== 3.1 Login-Wo: 3rd service OK: %s", initialized);
        }

        preLogin.ensurePreLogin(new Callback<WoPreLoginStatus>() {
            @Override
            public void onResult(Result<WoPreLoginStatus> status) {
                if (status.isSuccess()) {
                    // authId is set only after a successful pre-login, just before the screen
                    // opens.
                    WoLoginProvider.this.authId = clientConfig.getWoApi();
                    startLoginActivity(activity, config, negotiation);
                } else {
                    LoginManager.finishLogin(listener, status.code(), status.message());
                }
            }
        });
    }

    private void initSdk(ClientConfig clientConfig) {
        getSdk().init(AppContext.getContext(), clientConfig.getWoKey(), clientConfig.getWoSecret());
        initialized = true;
        Logger.info("====== 1.2 Init 3rd service: %s, %s ", getName2(), isInitialized());
    }

    static UniAccountHelper getSdk() {
        return UniAccountHelper.getInstance();
    }

    @Override
    public String getName2() {
        return "WoUnicom";
    }

    @Override
    public void checkSupport(final ResultListener3 listener) {
        // Reports 80103 when the SDK was never started by login or launch.
        if (!isInitialized()) {
            listener.onResult(
                    80103L,
                    ResUtils.getString(ResUtils.stringId("m4399_login_error_not_init"))
            );
            return;
        }

        preLogin.ensurePreLogin(new Callback<WoPreLoginStatus>() {
            @Override
            public void onResult(Result<WoPreLoginStatus> status) {
                listener.onResult(status.code(), status.message());
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    ConfigProvider getConfig() {
        return config;
    }

    Callback<String> getListener() {
        return listener;
    }
}
