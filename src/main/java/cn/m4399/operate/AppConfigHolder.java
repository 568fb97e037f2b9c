package cn.m4399.operate;

import cn.m4399.operate.util.Logger;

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
     * Forgets the game's config and listeners: the SDK counts as not started until the game starts
     * it again.
     */
    public void reset() {
        config = null;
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
     * The outcome of a recharge, for the game.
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
