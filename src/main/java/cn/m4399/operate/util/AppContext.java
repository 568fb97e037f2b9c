/*
 * Holds the SDK's start options in one static field and hands out the context stored in them, plus
 * helpers built on it. init must run first: before it, getContext and getApplication return null
 * and isDebug is false. The many getters returning the same AnimationConfig are aliases of
 * options(). AnimationConfig carries the names, theme, animation resources and folder names the
 * rest of the SDK reads. For example, AppInfo.installApk builds its FileProvider authority from
 * suffix.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.RequestHeaders;

/**
 * The application context and the options the SDK was started with.
 */
public class AppContext {
    private static AnimationConfig options;

    /**
     * Must run before any other call here; the SDK's start does it.
     */
    public static void init(AnimationConfig config) {
        options = config;
        // Built from sdkName and sdkVersion as they are at init, so setters called afterwards do
        // not change it. The defaults give "operate/".
        config.userAgentSuffix = config.sdkName + "/" + config.sdkVersion;
        // Runs after options is assigned and the suffix is set.
        config.userAgent = RequestHeaders.getUserAgent();
    }

    public static Context getContext() {
        // This is the context kept by AnimationConfig's constructor, normally the application
        // context.
        return options == null ? null : options.context;
    }

    public static Context get() {
        return getContext();
    }

    public static Application getApplication() {
        Context context = getContext();
        // Null before init, or when the stored context is not an Application.
        return context instanceof Application ? (Application) context : null;
    }

    public static AnimationConfig options() {
        return options;
    }

    public static AnimationConfig getOptions() {
        return options();
    }

    public static AnimationConfig getConfig() {
        return options();
    }

    public static AnimationConfig getAnimationConfig() {
        return options();
    }

    public static AnimationConfig getInfo() {
        return options();
    }

    public static AnimationConfig getInstance() {
        return options();
    }

    public static AnimationConfig getProviderInfo() {
        return options();
    }

    public static boolean isDebug() {
        return options != null && options.debug;
    }

    public static View inflate(int layoutRes) {
        // With a null root, the layout_* attributes of the inflated layout's root view are not
        // applied, so callers set layout params themselves.
        return LayoutInflater.from(getContext()).inflate(layoutRes, null);
    }

    public static NetworkImageLoader imageLoader() {
        return NetworkImageLoader.getInstance();
    }

    /**
     * @return the view with this id in the game's current activity, or null
     */
    public static View findView(int id) {
        Activity activity = DeviceManager.getInstance().getActivity();
        // Null when DeviceManager currently has no activity.
        return activity == null ? null : activity.findViewById(id);
    }

    /**
     * @return who is signed in now; blank fields when nobody is
     */
    public static UserInfo getUserInfo() {
        UserModel user = DeviceManager.getInstance().getUser();
        return new UserInfo(user.uid, user.name, user.state);
    }

    public static class UserInfo {
        private final String uid;
        private final String name;
        private final String state;

        UserInfo(String uid, String name, String state) {
            this.uid = uid;
            this.name = name;
            this.state = state;
        }

        public String getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public String getState() {
            return state;
        }
    }

    /**
     * What the game and the SDK set at start: names, the page transitions and the work folders.
     */
    public static class AnimationConfig {
        /**
         * Set once in the constructor; AppContext.getContext and the two folder getters read it.
         */
        final Context context;
        public String gameKey;
        public String sdkName = "operate";
        public String sdkVersion = "";
        public String title;
        public String channel;
        /**
         * Goes into the FileProvider authority used by AppInfo.installApk: package name + "." +
         * suffix + ".FileProvider", e.g. "com.example.game.operate.FileProvider". It must match
         * the provider the app declares.
         */
        public String suffix = "operate";
        public int themeRes;
        public int enterAnim;
        public int exitAnim;
        public int popEnterAnim;
        public int popExitAnim;
        public int styleRes;
        public boolean compatNotch;
        public boolean showAnimation;
        public boolean debug;
        public String userAgentSuffix;
        public String userAgent;
        /**
         * The two folder names are read on every getRootDir or getDownloadDir call, so changing
         * them later changes the returned paths.
         */
        public String workDirName = "m4399_operate";
        public String downloadDirName = "m4399_download";

        public AnimationConfig(Context context) {
            // Keeps the application context when there is one, so an activity passed in is not
            // held for the SDK's lifetime.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public String getRootDir() {
            // Gives the work folder under the app's internal files directory.
            return context.getFilesDir().getAbsolutePath() + File.separator + workDirName;
        }

        /**
         * The folder DownloadManager writes into: {@link #downloadDirName} in the external files dir.
         */
        public String getDownloadDir() {
            File external = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is not available, so the
            // internal files directory is used instead.
            File base = external != null ? external : context.getFilesDir();
            return base.getAbsolutePath() + File.separator + downloadDirName;
        }

        public AnimationConfig setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public AnimationConfig setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public AnimationConfig setTitle(String title) {
            this.title = title;
            return this;
        }

        public AnimationConfig setVersion(String version) {
            this.sdkVersion = version;
            return this;
        }

        public AnimationConfig setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public AnimationConfig setTag(String tag) {
            this.suffix = tag;
            return this;
        }

        public AnimationConfig setThemeRes(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public AnimationConfig setEnterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public AnimationConfig setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public AnimationConfig setPopEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public AnimationConfig setPopExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public AnimationConfig setStyleRes(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        public AnimationConfig setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public AnimationConfig setShowAnimation(boolean showAnimation) {
            this.showAnimation = showAnimation;
            return this;
        }

        public AnimationConfig setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }
}
