package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.provider.ConfigFetcher;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.NetworkManager;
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
     * Starts the SDK for the game: its context and network, the hub with the game's activity and
     * the user of the last session, then the server config (with a retry dialog on a network
     * error). The listener hears whether the config came.
     */
    public void init(Activity activity, OperateConfig config, final ResultListener listener) {
        this.config = config;
        Context context = activity.getApplicationContext();
        initAppContext(context, config);
        NetworkManager.init(context);
        DeviceManager.getInstance().start(activity);
        new ConfigFetcher().loadConfig(activity, new Callback<ConfigModel>() {
            @Override
            public void onResult(Result<ConfigModel> result) {
                if (result.isSuccess()) {
                    DeviceManager.getInstance().setConfig(result.getData());
                }
                listener.onFinished(result.isSuccess(), result.getCode(), result.getMessage());
            }
        });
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
     * Forgets the game's listeners, as the player leaves the game: it is told nothing more. The
     * config stays, as the pages closed after it are named by the game's key.
     */
    public void reset() {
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
