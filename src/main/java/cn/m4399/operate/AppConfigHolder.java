package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.flow.GameBoxLauncher;
import cn.m4399.operate.provider.ConfigFetcher;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.upgrade.UpgradeManager;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

/**
 * The SDK's front: holds what the game handed over at start, its config and its listeners.
 * Before the start, and after {@link #reset()}, the config is null.
 */
public class AppConfigHolder {
    private static final AppConfigHolder instance = new AppConfigHolder();

    private OperateConfig config;
    private LoginReporter loginReporter;
    private LoginSettings loginSettings;
    private UserListener userListener;
    /**
     * The user the login chain last delivered to the game, or null.
     */
    private UserModel deliveredUser;
    /**
     * Whether the paid-game gate has let the game on since the start.
     */
    private boolean started;

    private AppConfigHolder() {
        resetListeners();
    }

    public static AppConfigHolder getInstance() {
        return instance;
    }

    public static AppConfigHolder get() {
        return getInstance();
    }

    public static AppConfigHolder instance() {
        return getInstance();
    }

    /**
     * Starts the SDK for the game: its context, crash capture and network, the hub with the game's
     * activity and the user of the last session, then the server config (with a retry dialog on a
     * network error), the upgrade check where the config turns it on and the paid-game gate. The
     * listener hears whether the config came; for a paid game, each answer of the gate that stops
     * the start, and OK once it lets the game on.
     */
    public void init(final Activity activity, OperateConfig config, final ResultListener listener) {
        this.config = config;
        deliveredUser = null;
        started = false;
        Context context = activity.getApplicationContext();
        initAppContext(context, config);
        CrashHandler.install();
        NetworkManager.init(context);
        DeviceManager.getInstance().start(activity);
        new ConfigFetcher().loadConfig(activity, new Callback<ConfigModel>() {
            @Override
            public void onResult(Result<ConfigModel> result) {
                if (!result.isSuccess()) {
                    listener.onFinished(false, result.getCode(), result.getMessage());
                    return;
                }
                DeviceManager.getInstance().setConfig(result.getData());
                if (result.getData().update.switched) {
                    UpgradeManager.checkForUpdate();
                }
                GameBoxLauncher.launch(activity, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> gate) {
                        started = gate.isSuccess();
                        listener.onFinished(gate.isSuccess(), gate.getCode(), gate.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Signs the player in: the user of the last session again when there is one, else through the
     * login page. The listener hears the login's code and, on success, the user.
     */
    public void login(Activity activity, Callback<User> listener) {
        if (isStarted(listener)) {
            if (DeviceManager.getInstance().isLoggedIn()) {
                DeviceManager.getInstance().login(activity, delivering(listener));
            } else {
                AccountManager.login(activity, 0, delivering(listener));
            }
        }
    }

    /**
     * Signs another account in, through the login page; the listener hears it as for a login.
     */
    public void switchAccount(Activity activity, Callback<User> listener) {
        if (isStarted(listener)) {
            AccountManager.loginWithAgreement(activity, 21, delivering(listener), null);
        }
    }

    /**
     * Signs the player out; the game hears it through its {@link UserListener} and
     * {@link LoginSettings}, and the login-intercept popup shows where the config turns it on.
     * Before the start has let the game on nobody is signed in, and nothing is done.
     *
     * @param showLoginOnExit handed on to the game's {@link LoginSettings#onLogout}
     */
    public void logout(boolean showLoginOnExit) {
        if (isStarted(null)) {
            AccountManager.exitLogin(showLoginOnExit);
        }
    }

    /**
     * @return whether the user in the SDK is the one the login chain delivered to the game
     */
    public boolean isLoggedIn() {
        UserModel user = DeviceManager.getInstance().getUser();
        return deliveredUser != null && DeviceManager.getInstance().isLoggedIn()
                && user.uid.equals(deliveredUser.uid) && user.state.equals(deliveredUser.state);
    }

    /**
     * @return the signed-in user, or a blank one when the game has been given none
     */
    public User getUser() {
        return isLoggedIn() ? AccountManager.getUser() : new User();
    }

    /**
     * The login chain delivered this user past the activation gate, whoever started the login: the
     * game's signed-in user from now on.
     */
    public void setDeliveredUser(UserModel user) {
        deliveredUser = user;
    }

    /**
     * A call before the paid-game gate has let the game on is answered as one before the config
     * has loaded, with code 5.
     */
    private boolean isStarted(Callback<User> listener) {
        if (started) {
            return true;
        }
        Logger.warn("The SDK has not started");
        if (listener != null) {
            listener.onResult(new Result<>(5, false, ResUtils.getString("m4399_error_broken_state"), new User()));
        }
        return false;
    }

    /**
     * Hands the login chain's result to the game as a User.
     */
    private Callback<UserModel> delivering(final Callback<User> listener) {
        return new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                UserModel user = result.getData();
                listener.onResult(new Result<>(result, user == null ? new User() : user.toUser()));
            }
        };
    }

    /**
     * Sets the SDK's app context for the game: names, version, page theme and transitions. A page
     * that finds its process restored without a start rebuilds it too, with whatever config it has.
     */
    public static void initAppContext(Context context, OperateConfig config) {
        AppContext.AnimationConfig options = new AppContext.AnimationConfig(context)
                .setGameKey(config == null ? null : config.getGameKey())
                .setSdkName(DeviceManager.sdkName)
                .setVersion(DeviceManager.getSdkVersion())
                .setChannel("release")
                .setTag("operate")
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setCompatNotch(config != null && config.isCompatNotch())
                .setDebug(config != null && config.isDebugEnabled())
                .setShowAnimation(true);
        // The resources are found through the app context, so they are read once it is set.
        AppContext.init(options);
        options.setTitle(ResUtils.getString("m4399_ope_init_prompt_sdk_name"))
                .setEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_right"))
                .setExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_left"))
                .setPopEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_left"))
                .setPopExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_right"))
                .setStyleRes(ResUtils.getStyleId("m4399.Anim.Slide"));
    }

    /**
     * @return the game's config, or null before the start
     */
    public OperateConfig getConfig() {
        return config;
    }

    public OperateConfig config() {
        return getConfig();
    }

    public OperateConfig getGameConfig() {
        return getConfig();
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public LoginReporter getLoginReporter() {
        return loginReporter;
    }

    /**
     * @param loginReporter the game's listener; null puts back the one that only logs
     */
    public void setLoginReporter(LoginReporter loginReporter) {
        this.loginReporter = loginReporter == null ? new LoggingListener() : loginReporter;
    }

    public LoginSettings getLoginSettings() {
        return loginSettings;
    }

    /**
     * @param loginSettings the game's listener; null puts back the one that only logs
     */
    public void setLoginSettings(LoginSettings loginSettings) {
        this.loginSettings = loginSettings == null ? new LoggingListener() : loginSettings;
    }

    public UserListener getUserListener() {
        return userListener;
    }

    /**
     * @param userListener the game's listener; null puts back the one that only logs
     */
    public void setUserListener(UserListener userListener) {
        this.userListener = userListener == null ? new LoggingListener() : userListener;
    }

    /**
     * Recharges the game's order: opens the recharge page for the signed-in player. The listener
     * hears how it ended: code 0 paid, 1 cancelled, any other code failed (9 when the game has been
     * given no signed-in user; 5 before the start has let the game on).
     */
    public void recharge(Activity activity, RechargeOrder order, ResultListener listener) {
        if (!isStarted(null)) {
            listener.onFinished(false, 5, ResUtils.getString("m4399_error_broken_state"));
        } else if (!isLoggedIn()) {
            listener.onFinished(false, 9, ResUtils.getString("m4399_ope_pay_status_failed_details_null"));
        } else {
            cn.m4399.operate.recharge.RechargeManager.getInstance().recharge(activity, order, listener);
        }
    }

    /**
     * Forgets the game's listeners and the user delivered to it, as the player leaves the game: it
     * is told nothing more. The config stays, as the pages closed after it are named by the game's
     * key.
     */
    public void reset() {
        deliveredUser = null;
        resetListeners();
    }

    /**
     * The player chose to leave the game from one of the SDK's pages.
     */
    public void onExitGame() {
        reset();
    }

    private void resetListeners() {
        LoggingListener listener = new LoggingListener();
        loginReporter = listener;
        loginSettings = listener;
        userListener = listener;
    }

    /**
     * Told when the player has signed in again, e.g. after switching accounts.
     */
    public interface LoginReporter {
        /**
         * @param fromUserCenter true when the switch was made from the user center
         */
        void reportLogin(boolean fromUserCenter, User user);
    }

    /**
     * Told when the player has signed out.
     */
    public interface LoginSettings {
        /**
         * @param showLoginOnExit whether the SDK shows the sign-in page again
         */
        void onLogout(boolean showLoginOnExit);
    }

    /**
     * Told whenever the signed-in user changes.
     */
    public interface UserListener {
        /**
         * @param valid true for a signed-in user, false after a sign-out (the user is then blank)
         */
        void onUserChanged(boolean valid, User user);
    }

    /**
     * The outcome of the start or of a recharge, for the game.
     */
    public interface ResultListener {
        void onFinished(boolean ok, int code, String msg);
    }

    /**
     * Stands while the game has set no listener of its own: it writes the event to the log.
     */
    private static class LoggingListener implements LoginReporter, LoginSettings, UserListener {
        @Override
        public void reportLogin(boolean fromUserCenter, User user) {
            Logger.info("login reported, from user center: %s, user: %s", fromUserCenter, user);
        }

        @Override
        public void onLogout(boolean showLoginOnExit) {
            Logger.info("logout reported, show login on exit: %s", showLoginOnExit);
        }

        @Override
        public void onUserChanged(boolean valid, User user) {
            Logger.info("user changed reported, valid: %s, user: %s", valid, user);
        }
    }
}
