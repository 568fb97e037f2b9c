/*
 * Implements one-click login through the telecom auth SDK (CtAuth). login checks the client
 * config, stores the app id, initializes the SDK and starts a pre-login. launch waits for the
 * pre-login status, then opens the SDK's auth page with a lifecycle hook that customizes it. On a
 * successful page result, the parsed access and auth codes are kept in loginResult and exchanged
 * through tianyiApi for a platform login; on failure, the login ends with the SDK's code.
 * updateToken reuses the stored codes, so it depends on an earlier successful auth.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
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
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * 天翼电信登录实现
 */
public class TianyiLoginProvider implements LoginImpl {
    private final CtPreLoginManager sessionManager;
    private final TokenExchanger tianyiApi;
    private final String appKey;
    private boolean initialized;
    private String appId;
    /**
     * Filled from the client config's CT API value when launch gets a successful pre-login status.
     * It is the first argument of both token exchanges.
     */
    private String pendingToken;
    /**
     * Set only from a successful auth page result. buildParams dereferences it, so both exchanges
     * require a prior success.
     */
    private CtLoginResult loginResult;
    private Application.ActivityLifecycleCallbacks authPageHook;

    public TianyiLoginProvider(String appKey) {
        this.appKey = appKey;
        sessionManager = new CtPreLoginManager();
        tianyiApi = new TokenExchanger("tianyi", "3.8.12", appKey);
    }

    /**
     * Writes into and returns the given map: the two codes from loginResult, the channel, the
     * package name, the carrier name, the token as username, and a sign.
     */
    private Map<String, String> buildParams(String token, Map<String, String> params) {
        params.put("accessCode", this.loginResult.accessToken);
        params.put("authCode", this.loginResult.authCode);

        String clientId = LoginManager.getInstance().getChannel();
        params.put("clientId", clientId);
        String pkgName = ServerEnv.getPackageName2();
        params.put("packageName", pkgName);
        String service = Carrier.getCarrierName();
        params.put("service", service);
        params.put("username", token);

        // 对上述参数签名
        params.put("sign", ServerEnv.sign(new String[]{loginResult.accessToken, loginResult.authCode,
                clientId, pkgName, service, token}));

        return params;
    }

    /**
     * The report carries the SDK version string, the SIM operator and the app id that login
     * stored.
     */
    private void reportFailure(int code, CtLoginResult result) {
        TraceReportRequest.reportErrors(new JsonPayloadBuilder()
                .putSubject("3rd_login")
                .putResult(new Result<>(code, false, "3rd login failure", result))
                .putP3rdInfo("tianyi", "3.8.12", Carrier.getSimOperator(), appId)
                .build());
    }

    /**
     * The hook is registered on every startAuth call and replaces the one from the previous launch,
     * so only one hook is active.
     */
    private void registerAuthPageHook(Activity activity, final ConfigProvider cfg) {
        Application application = activity.getApplication();
        if (authPageHook != null) {
            application.unregisterActivityLifecycleCallbacks(authPageHook);
        }
        authPageHook = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Lifecycle callbacks fire for every resumed activity of the app, so everything
                // except the SDK's AuthActivity is ignored. Each resume of that page reapplies the
                // extra views, labels and checkbox state.
                if (!activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    return;
                }

                ExtendViewBinder.bindExtendViews(activity, cfg.getExtendViews());
                LoginManager.getInstance().getServiceRegistry().bindLabels(activity);

                // 根据配置设置隐私协议勾选框的状态
                CheckBox checkBox = activity.findViewById(ResUtils.getId("ct_auth_privacy_checkbox"));
                if (checkBox != null) {
                    checkBox.setChecked(cfg.isPrivacyChecked());
                }
            }
        };
        application.registerActivityLifecycleCallbacks(authPageHook);
    }

    private void startAuth(final Activity activity, final ConfigProvider cfg, Negotiation probe) {
        // Both the token exchange and the failure path report to the LoginManager listener read
        // here.
        LoadCallback callback = LoginManager.getInstance().getListener();

        AuthConfigFactory factory = new AuthConfigFactory(activity.getLayoutInflater());

        Logger.print("====== 3.2 CtUnion use 3rd service...");
        Carrier.logLoginInfo(activity, ResUtils.getStringId("m4399_login_3rd_ct"));
        registerAuthPageHook(activity, cfg);

        AuthViewConfig viewConfig = factory.buildViewConfig(cfg);
        CtAuth.getInstance().openAuthActivity(activity, factory.buildAuthPageConfig(cfg),
                viewConfig, new ResultListener() {
                    @Override
                    public void onResult(String ret) {
                        CtLoginResult login = CtLoginResult.parse(ret);
                        Logger.printf("====== 3.3 CtUnion callback: %s", login.isSuccess());
                        Logger.trace("****** 3.3 CtUnion callback: %s", login.getCode());

                        if (login.isSuccess()) {
                            CtAuth.getInstance().finishAuthActivity();
                            loginResult = login;
                            // The extra params are copied into a new map, so buildParams adds its
                            // keys without altering cfg's map. The username is empty here, unlike
                            // in updateToken.
                            tianyiApi.exchangeLogin(pendingToken, buildParams("", new HashMap<>(cfg.getExtraParams())),
                                    callback, probe);
                        } else {
                            int code = login.getCode();
                            // Codes 80200 and 80201 count as user cancellation: the page is closed
                            // and nothing is reported. Other failures close the page only when
                            // auto-finish is on and no alternate login entry is shown, and they
                            // are reported. In both cases the login then finishes with the SDK
                            // code.
                            boolean canceled = code == 80200 || code == 80201;
                            if (canceled || (cfg.isAutoFinish() && !factory.otherLoginWayVisible)) {
                                CtAuth.getInstance().finishAuthActivity();
                            }
                            if (!canceled) {
                                reportFailure(code, login);
                            }
                            LoginManager.finishLogin(callback, code, login.getMessage());
                        }
                        // The pre-login state is reset after every page result, whether success or
                        // failure.
                        sessionManager.resetPreLoginStatus();
                    }
                });
    }

    private void initSdk(ClientConfig config) {
        // Uses the appId stored by login; initSdk itself does not set it.
        CtAuth.getInstance().init(AppContext.getApplication(),
                appId, config.getCtSecret(), AppContext.getOptions().debug);
        initialized = true;
        Logger.printf("====== 1.2 Init 3rd service: %s ======", getName2() + ", " + isInitialized());
    }

    /**
     * 预取号
     *
     * @param config   天翼电信开发者信息
     * @param listener 预取号结果回调
     */
    @Override
    public void login(ClientConfig config, ResultListener3 listener) {
        // Missing config is reported with code 180 and ends here, so the listener is called once.
        if (TextUtils.isEmpty(config.getCtKey())
                || TextUtils.isEmpty(config.getCtSecret())
                || TextUtils.isEmpty(config.getCtApi())) {
            listener.onResult(180L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_config_miss")));
            return;
        }
        appId = config.getCtKey();
        initSdk(config);
        sessionManager.preLoginWithAccess(appId, listener);
        tianyiApi.setAuthCode(appId);
    }

    @Override
    public void updateToken(String token) {
        // Sends the new token as username, together with the codes from the last successful auth,
        // through a multi-login exchange.
        tianyiApi.exchangeMultiLogin(pendingToken, buildParams(token, new HashMap<String, String>()),
                LoginManager.getInstance().getListener());
    }

    /**
     * 启动一键登录界面
     *
     * @param activity 一键登录界面的容器
     * @param config   天翼电信开发者信息
     * @param cfg      定制的配置
     * @param callback 一键登录结果回调
     */
    @Override
    public void launch(final Activity activity, final ClientConfig config, final ConfigProvider cfg,
                       final LoadCallback callback, final Negotiation probe) {
        // The SDK is initialized here only if login has not already done so, and it uses whatever
        // appId login last stored.
        if (!initialized) {
            initSdk(config);
            Logger.printf("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }

        sessionManager.getPreLoginStatus(new Callback<CtPreLoginStatus>() {
            @Override
            public void onResult(Result<CtPreLoginStatus> result) {
                // pendingToken is set before the page opens, so the exchange in the result
                // callback has it.
                if (result.isSuccess()) {
                    pendingToken = config.getCtApi();
                    startAuth(activity, cfg, probe);
                } else {
                    // On a failed status the page never opens, and the pre-login code and message
                    // end the login through launch's callback.
                    LoginManager.finishLogin(callback, result.getCode(),
                            result.getMessage());
                }
            }
        });
    }

    @Override
    public String getName2() {
        return appKey;
    }

    @Override
    public void checkSupport(final ResultListener3 listener) {
        // Before initialization the listener gets 80103 without querying pre-login. Afterwards it
        // receives the pre-login status code and message directly.
        if (isInitialized()) {
            sessionManager.getPreLoginStatus(new Callback<CtPreLoginStatus>() {
                @Override
                public void onResult(Result<CtPreLoginStatus> result) {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            });
        } else {
            listener.onResult(80103L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
