/*
 * Process-wide static holder for the context, app key, debug flag and environment channel. The
 * init path writes these values and the config requests read them. The channel starts as "1" and
 * only setChannelIfFileExists changes it.
 */
package ad.sdk.config;

import android.content.Context;

import java.io.File;

/**
 * 全局变量配置类
 * 用于存放SDK的一些全局信息
 */
public class GlobalConfig {

    private static Context context;

    private static String appKey;

    /**
     * 是否开启调试
     */
    private static boolean debug = false;

    //========SDK参数=============
    private static String channel = "1"; // 默认环境

    public static String getAppKey() {
        return appKey;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getPackageName() {
        // Returns an empty string when no context has been set, so the request URL can still be
        // formatted.
        return context == null ? "" : context.getPackageName();
    }

    public static String getSdkVersion() {
        return "1.5.5.0";
    }

    //  ============== 内部调用==================
    public static void setContext(Context context) {
        GlobalConfig.context = context;
    }

    public static void setAppKey(String appKey) {
        GlobalConfig.appKey = appKey;
    }

    public static void setDebug(boolean debug) {
        GlobalConfig.debug = debug;
    }

    /**
     * 如果包含指定文件则修改指定的信息
     *
     * @param whichFile 被检查的文件名
     * @param channel   当前渠道
     * @return 是否修改渠道:
     * true: 返回文件存在, 并且执行修改成功了
     * false: 返回文件不存在, 或者未执行修改渠道信息
     */
    public static boolean setChannelIfFileExists(String whichFile, String channel) {
        // Needs setContext to have run, because the file is looked up under the context's internal
        // files directory; a condition "a.flag" is checked as filesDir/a.flag.
        File rom = new File(context.getFilesDir(), whichFile);
        boolean exists = rom.exists();
        if (exists) {
            // Only an existing file changes the channel; a missing file leaves the previous value
            // in place.
            GlobalConfig.channel = channel;
        }
        return exists;
    }
}
