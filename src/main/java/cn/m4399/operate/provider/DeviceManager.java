/*
 * Process-wide singleton that holds the SDK's shared state and hands it out through getters.
 * start() stores the game activity, resolves the channel, restores the saved user and registers a
 * lifecycle listener. That listener keeps the current activity and the float ball in step with the
 * game's foreground activity. The user lives in a UserProvider whose observers hear each change,
 * and setConfig replaces the server config as a whole. The anti-addiction and coupon parts are
 * built lazily on first request, and several getters are aliases that return the same object or
 * value.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.aga.anti.AntiManager;
import cn.m4399.operate.ball.FabController;
import cn.m4399.operate.comment.CommentManager;
import cn.m4399.operate.coupon.CouponCache;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's hub: the signed-in user, the server config, the device identity, the current game
 * activity and the parts that live as long as the SDK (float ball, anti-addiction, coupons, the
 * review prompt).
 */
public class DeviceManager {
    /**
     * Sent as "sdk_name" in the device JSON.
     */
    public static final String sdkName = "operate";
    private static final String SDK_VERSION_NAME = "1.0.0";
    private static final int SDK_VERSION_CODE = 100;
    /**
     * Preferences key under which the generated or handed-over device id persists across launches.
     */
    private static final String KEY_UDID = "key_operate_udid";

    /**
     * Built eagerly when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final DeviceManager instance = new DeviceManager();

    private final UserProvider userProvider = new UserProvider();
    /**
     * The float ball shares the same UserProvider, so it sees the same user that getUser returns.
     */
    private final FabController fabController = new FabController(userProvider);
    /**
     * The review prompt; it watches the user itself while it counts down.
     */
    public final CommentManager reporter = new CommentManager();
    /**
     * Set by the review dialog before it opens the game box; told once the player is back.
     */
    public Callback<Void> pendingCallback;
    public final AgreeFlag agreeFlag = new AgreeFlag();

    /**
     * Starts as an empty ConfigModel rather than null, so callers can read its sections (null
     * until loaded) without checking the model itself.
     */
    private ConfigModel config = new ConfigModel();
    private AntiManager antiManager;
    private CouponCache coupon;
    /**
     * Starts holding null, so getActivity returns null before start or setActivity is called.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private String udid;
    private ResultCallback gameBinding;
    private Callback<Void> authListener;

    /**
     * Follows the game's activities (not the SDK's own pages): the one in front is the current
     * activity, and the float ball is told when it pauses and resumes.
     */
    private final ActivityLifecycleAdapter gameActivities = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
            // SDK pages extend AbsActivity and are skipped. An SDK page therefore never becomes
            // the current activity, and the float ball only follows the game's own activities.
            if (!(activity instanceof AbsActivity)) {
                setActivity(activity);
                fabController.onResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!(activity instanceof AbsActivity)) {
                fabController.onPause();
            }
        }
    };

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION_NAME;
    }

    public static int getSdkVersionCode() {
        return SDK_VERSION_CODE;
    }

    // the game's activity

    /**
     * The start sets the game's current activity, then each game activity that comes to the front;
     * only a weak reference is kept.
     */
    public void setActivity(Activity activity) {
        // Each call replaces the reference. Passing null is allowed and makes getActivity return
        // null.
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The SDK's start: the game's activity (followed from then on), the distribution channel (looked
     * up once) and the user of the last session.
     */
    public void start(Activity activity) {
        setActivity(activity);
        new ChannelResolver().resolveChannel();
        userProvider.restore();
        // Unregistering first means repeated start calls never register the listener twice, so
        // each resume and pause is handled once.
        activity.getApplication().unregisterActivityLifecycleCallbacks(gameActivities);
        activity.getApplication().registerActivityLifecycleCallbacks(gameActivities);
    }

    /**
     * @return the game's current activity, or null when none is set or it is gone
     */
    public Activity getActivity() {
        return activityRef.get();
    }

    public Activity activity() {
        return getActivity();
    }

    /**
     * @return false when the process runs without the SDK having been started
     */
    public boolean hasAppContext() {
        return AppContext.getContext() != null;
    }

    // device identity

    /**
     * The device's id for the SDK's servers: made once and kept in the preferences, unless the
     * game box handed its own over through {@link #setUdid}.
     */
    public String getUdid() {
        // Lookup order: memory, then preferences, then a new random id. A UUID without its four
        // dashes is 32 lowercase hex characters. Once stored, the id is reused by later calls and
        // later launches.
        if (TextUtils.isEmpty(udid)) {
            udid = Preferences.getString(KEY_UDID, "");
            if (TextUtils.isEmpty(udid)) {
                udid = UUID.randomUUID().toString().replace("-", "");
                Preferences.putString(KEY_UDID, udid);
            }
        }
        return udid;
    }

    /**
     * This getter and the next two all return the same id as getUdid.
     */
    public String getRemoteUdid() {
        return getUdid();
    }

    public String getUniqueDeviceId() {
        return getUdid();
    }

    public String getDeviceId() {
        return getUdid();
    }

    /**
     * Replaces the device id with the one the game box uses, so both report the same device. An
     * empty id is ignored.
     */
    public void setUdid(String udid) {
        // Both memory and preferences are overwritten, so the handed-over id also wins on later
        // launches.
        if (!TextUtils.isEmpty(udid)) {
            this.udid = udid;
            Preferences.putString(KEY_UDID, udid);
        }
    }

    public String getDeviceModel() {
        return DeviceInfo.model;
    }

    /**
     * @return the distribution channel, "" until the start has found it
     */
    public String getChannel() {
        // Reads the saved channel on each call through a new ChannelResolver; nothing is cached
        // here.
        return new ChannelResolver().loadSavedChannel();
    }

    /**
     * The device and the game as the servers want them in the "device" parameter: a JSON object.
     */
    public String getDeviceInfo() {
        return deviceJson().toString();
    }

    /**
     * The same JSON as {@link #getDeviceInfo()}, naming also the account the request is about.
     */
    public String getDeviceInfoJson(String uid) {
        JSONObject json = deviceJson();
        try {
            // A null uid is sent as an empty string, so the "uid" key is always present.
            json.put("uid", uid == null ? "" : uid);
        } catch (JSONException e) {
            Logger.error(e);
        }
        return json.toString();
    }

    private JSONObject deviceJson() {
        JSONObject json = new JSONObject();
        // A missing game config still yields the JSON, with app_game_key empty.
        OperateConfig game = AppConfigHolder.getInstance().getConfig();
        try {
            json.put("udid", getUdid())
                    .put("device_model", DeviceInfo.model)
                    .put("device_model_version", DeviceInfo.osVersion)
                    .put("device_api_level", DeviceInfo.apiLevel)
                    .put("device_platform_type", "Android")
                    .put("device_network_type", DeviceInfo.getNetworkType())
                    .put("app_game_key", game == null ? "" : game.getGameKey())
                    .put("app_pkg_name", AppInfo.packageName())
                    .put("app_version", AppInfo.getVersionName())
                    .put("app_version_code", AppInfo.getVersionCode())
                    .put("sdk_name", sdkName)
                    .put("sdk_version", SDK_VERSION_NAME)
                    .put("channel", getChannel());
        } catch (JSONException e) {
            Logger.error(e);
        }
        return json;
    }

    // the user

    /**
     * @return the signed-in user, or a blank one (not valid) when nobody is signed in
     */
    public UserModel getUser() {
        // A null user is replaced by a blank UserModel, so callers never get null. This direct
        // field write does not go through updateUser.
        if (userProvider.user == null) {
            userProvider.user = new UserModel();
        }
        return userProvider.user;
    }

    /**
     * Stores the user and tells the observers.
     */
    public void setUser(UserModel user) {
        userProvider.updateUser(user);
    }

    /**
     * Forgets the user and tells the observers, with a blank user.
     */
    public void clearUser() {
        userProvider.clearUser();
    }

    public boolean isLoggedIn() {
        return getUser().isValid();
    }

    /**
     * The play session has lapsed: nobody is signed in, or the game has left the foreground.
     */
    public boolean isSessionExpired() {
        // For example, a signed-in player whose game is in the background counts as expired.
        return !isLoggedIn() || !AppInfo.isAppForeground();
    }

    /**
     * Asks the server for the signed-in user's current data; fails at once when nobody is signed
     * in.
     */
    public void fetchUser(Callback<UserModel> callback) {
        // Makes sure the provider holds at least a blank user before the refresh starts.
        getUser();
        userProvider.refreshUser(callback);
    }

    /**
     * Signs in with a refresh token, for the account uid.
     */
    public void login(String refreshToken, String uid, Callback<OauthModel> callback) {
        userProvider.fetchUserByRefreshToken(refreshToken, uid, callback);
    }

    /**
     * Signs the user of the last session in again.
     */
    public void login(Activity activity, Callback<UserModel> callback) {
        userProvider.login(activity, callback);
    }

    /**
     * The observer is told of every change of user, with the new UserModel.
     */
    public void addObserver(Observer observer) {
        userProvider.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    // the server config

    /**
     * @return the server config; an empty one, whose sections are null, until it has loaded
     */
    public ConfigModel getTokenManager() {
        // Returns the same ConfigModel as getOnlineConfig and getGameConfig.
        return config;
    }

    public ConfigModel getOnlineConfig() {
        return getTokenManager();
    }

    public ConfigModel getGameConfig() {
        return getTokenManager();
    }

    /**
     * Whoever loads the server config hands it over here.
     */
    public void setConfig(ConfigModel config) {
        // Replaces the whole model. getAntiCheat keeps a manager only once the current model's fcm
        // section is non-null.
        this.config = config;
    }

    // the parts

    public FabController getVerifyManager() {
        // Returns the float ball controller built in the field initializer.
        return fabController;
    }

    /**
     * Anti-addiction; made and started on first use once the config has loaded, as its heartbeat
     * starts from the config's interval. Before that a manager that was never started stands in
     * (its stop does nothing) and is not kept.
     */
    public AntiManager getAntiCheat() {
        if (antiManager == null) {
            // Only the fcm section is checked. Once a manager has been kept, later config changes
            // do not rebuild or re-init it.
            if (config.fcm == null) {
                return new AntiManager();
            }
            antiManager = new AntiManager();
            antiManager.init();
        }
        return antiManager;
    }

    public CouponCache getCoupon() {
        // Created on first use and kept for the life of the process.
        if (coupon == null) {
            coupon = new CouponCache();
        }
        return coupon;
    }

    /**
     * @return the game's callback for the phone binding it asked for
     */
    public ResultCallback getGameBinding() {
        return gameBinding;
    }

    public void setGameBinding(ResultCallback gameBinding) {
        this.gameBinding = gameBinding;
    }

    /**
     * @return who waits for the real-name page to finish, or null
     */
    public Callback<Void> getAuthListener() {
        return authListener;
    }

    public void setAuthListener(Callback<Void> authListener) {
        this.authListener = authListener;
    }

    /**
     * Whether a minor's real-name entry still has to show the confirm notice first; it is
     * cleared once that notice has been shown.
     */
    public static class AgreeFlag {
        /**
         * Starts as true.
         */
        private boolean agreed = true;

        public boolean isAgreed() {
            return agreed;
        }

        public void setAgreed(boolean agreed) {
            this.agreed = agreed;
        }
    }
}
