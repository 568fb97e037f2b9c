/*
 * Process-wide entry point for carrier login. init stores the channel holder and loads the config,
 * installing a default provider; login validates its arguments, loads the current config and hands
 * off through LoginStartCallback and LoginImplCallback to launch the selected provider, while
 * startLogin runs selection with per-provider fallback through ServiceCallback. The selector, the
 * config loader and the pending listener are shared: LoginImplCallback sets the listener before
 * launch, handleNegotiation reports into it and finishLogin clears it. init must run before login
 * or startLogin, which otherwise fail early.
 */
package cn.m4399.operate.account.login.provider;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.Crypto;
import cn.m4399.operate.InitConfig;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.ResultListener3;
import cn.m4399.operate.ValueHolder;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

public class LoginManager {
    /**
     * Computed once, when the singleton is first created, from the current time in milliseconds;
     * it stays the same for every login in the process.
     */
    private final String sessionId =
            Crypto.digest(String.valueOf(System.currentTimeMillis())).toUpperCase();
    private ValueHolder initConfig;
    private final ConfigLoader loginExecutor = new ConfigLoader();
    final ServiceSelector serviceSelector = new ServiceSelector();
    /**
     * Listener of the login in progress; set by LoginImplCallback just before launch and set back
     * to null by finishLogin.
     */
    LoadCallback listener;
    private final QuickLoginLabels serviceRegistry = new QuickLoginLabels();

    private LoginManager() {
    }

    /**
     * The holder class is loaded only on the first getInstance call, so creation is lazy and
     * thread-safe without locking.
     */
    private static final class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final LoginManager instance = new LoginManager();
    }

    public static LoginManager getInstance() {
        return LoginManager.SingletonHolder.instance;
    }

    public static String getSdkVersion() {
        return "2.5.0+70";
    }

    /**
     * Valid only after init; before it the holder is null.
     */
    public String getChannel() {
        return initConfig.getValue();
    }

    /**
     * Forwards the uid of the account the user picked to the current provider as its new token.
     * With no provider installed, the pending listener is finished with an error instead.
     */
    public void handleNegotiation(AccountInfo info) {
        Logger.debug("======= Account Negotiation: %s", info);

        if (serviceSelector.getCurrentImpl() == null) {
            finishLogin(listener,
                    100002L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_object_dead")));
            return;
        }
        serviceSelector.getCurrentImpl().updateToken(info.getUid());
    }

    public void startLogin(final ResultListener3 listener) {
        if (listener == null) {
            Logger.error("OnResultListener invalid, error code: %s", 2);
            return;
        }

        if (!isInitialized()) {
            listener.onResult(80103L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return;
        }

        loginExecutor.loadCurrentConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(final Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    ClientConfig config = result.getData();
                    // Each startLogin begins from the config's first provider, since an earlier
                    // run may have advanced it during fallback.
                    config.resetProviderIndex();
                    selectService(config, listener);
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Init sdk, load p3rd config.
     *
     * @param listener result
     */
    public void init(InitConfig config, ValueHolder holder, final ResultListener3 listener) {
        // Stored before the config loads, so isInitialized reports true as soon as an app context
        // exists, even if the load later fails.
        initConfig = holder;
        Logger.notice("====== 1.0 Init SDK: %s, %s, %s", getSdkVersion(),
                config.getName(), initConfig.getValue());
        loginExecutor.loadConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    // Init default impl.
                    serviceSelector.initService(result.getData(),
                            new ServiceSelector.SelectCallback() {
                                @Override
                                public void onSelected(long code,
                                                       String message,
                                                       LoginImpl ignore) {
                                    // The installed provider is not passed on; the caller only
                                    // learns the code and message.
                                    listener.onResult(code, message);
                                }
                            });
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    public synchronized void clearListener() {
        listener = null;
    }

    /**
     * Open the login ui, and trigger the callback listener when the result is ready.
     *
     * @param activity current activity
     * @param listener the callback interface to get the result
     * @param negotiation handles the account selection
     * @param provider provides the privacy settings
     */
    public void login(final Activity activity,
                      LoadCallback listener,
                      Negotiation negotiation,
                      ConfigProvider provider) {
        if (!checkLoginArgs(activity, listener, negotiation, provider)) {
            return;
        }

        loginExecutor.loadCurrentConfig(
                new LoginStartCallback(this, listener, activity, provider, negotiation));
    }

    private boolean checkLoginArgs(Activity activity,
                                   LoadCallback listener,
                                   Negotiation negotiation,
                                   ConfigProvider provider) {
        // Checks run in this order: a missing listener is only logged, since nothing can be
        // notified, and each later failure is reported to it with its own code, 4 for no
        // negotiation, 1 for an invalid activity, 80103 when not initialized, then 5 for a privacy
        // problem.
        if (listener == null) {
            Logger.error("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        }

        if (negotiation == null) {
            finishLogin(listener,
                    4L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_invalid_negotiation")));
            return false;
        }

        if (!ActivityUtils.isValid(activity)) {
            finishLogin(listener, 1L, "'activity invalid: " +
                    "null or is finishing");
            return false;
        }

        if (!isInitialized()) {
            finishLogin(listener,
                    80103L,
                    activity.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return false;
        }

        // A non-zero value is used as a string resource id and resolved through the activity for
        // the message.
        int message = provider.getPrivacyGroup().checkOperatorPrivacy();
        if (message != 0) {
            finishLogin(listener, 5L
                    , activity.getString(message));
            return false;
        }

        Logger.info("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * Delivers a final result with no account data, then clears the singleton's pending listener
     * whichever listener was passed. Every code except 80200 and 80201 also resets the config
     * loader.
     */
    public static void finishLogin(LoadCallback listener, long code, String message) {
        if (listener != null) {
            listener.onEvent(code, message, null);
            LoginManager manager = LoginManager.getInstance();
            manager.clearListener();
            if (code != 80200L
                    && code != 80201L) {
                manager.loginExecutor.reset();
            }
        } else {
            Logger.verbose("OnLoginFinishedListener invalid, maybe disposed, " +
                    "error code: %s", code);
        }
    }

    public QuickLoginLabels getServiceRegistry() {
        return serviceRegistry;
    }

    final void selectService(final ClientConfig config, final ResultListener3 callback) {
        serviceSelector.initService(config, new ServiceCallback(this, config, callback));
    }

    /**
     * Requires both that init has run and that an application context is available.
     */
    public boolean isInitialized() {
        return initConfig != null && AppContext.getContext() != null;
    }

    public LoginImpl getCurrentService() {
        return serviceSelector.getCurrentImpl();
    }

    public LoadCallback getListener() {
        return listener;
    }

    public String getSessionId() {
        return sessionId;
    }
}
