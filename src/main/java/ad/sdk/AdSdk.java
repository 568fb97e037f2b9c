/*
 * Validates the init arguments, stores the application context and debug flag globally, and
 * prepares storage, logging and networking. It then starts the position-config request chain and
 * registers the hosting Application with the event tracker. hasAdPosition can only return true
 * after that chain has applied a server config.
 */
package ad.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import ad.core.net.NetClient;
import ad.core.storage.ObjectStore;
import ad.core.util.Checks;
import ad.util.Log2;
import ad.sdk.config.GlobalConfig;
import ad.sdk.listener.InitListener;
import ad.sdk.position.PositionManager;
import ad.sdk.report.EventTracker;

/**
 * SDK 主入口类，负责初始化、配置和基本信息获取。
 */
public class AdSdk {

    /**
     * Resolves the Application from an Application, Activity or Service context; any other Context
     * type is not registered with the tracker.
     */
    private static void bindApplication(Context context) {
        if (context instanceof Application) {
            EventTracker.getInstance().register((Application) context);
        } else if (context instanceof Activity) {
            EventTracker.getInstance().register(((Activity) context).getApplication());
        } else if (context instanceof Service) {
            EventTracker.getInstance().register(((Service) context).getApplication());
        }
    }

    /**
     * 初始化 SDK
     *
     * @param context  应用的上下文，不可为 null。
     * @param appKey   应用的唯一标识，不可为空。
     * @param isDebug  是否开启调试模式。
     * @param listener 初始化过程中的回调监听器。
     */
    public static void init(Context context, String appKey, boolean isDebug, InitListener listener) {
        Checks.checkNotNull(context, "The context cannot be null");
        // A null or empty app key is rejected here, before any global state is written.
        Checks.checkArgument(appKey != null && appKey.length() > 0, "The AppId cannot be empty");

        // 获取 ApplicationContext
        Context appContext = context.getApplicationContext();
        // Stored first because the config requests later read the package name and the files
        // directory from this context.
        GlobalConfig.setContext(appContext);

        // 1. 初始化核心依赖
        ObjectStore.init(appContext);

        // 2. 设置调试模式
        GlobalConfig.setDebug(isDebug);
        setDebugMode(isDebug);

        // 3. 初始化网络库
        NetClient.getInstance().init(context);

        // 4. 绑定生命周期 & 加载广告位配置
        // PositionManager 会处理 Channel 的初始化
        PositionManager.loadPositions(appKey, listener);

        // Uses the caller's original context, not appContext, so the instanceof checks can still
        // tell an Activity or Service apart.
        bindApplication(context);
    }

    // ================= 内部实现 =================

    private static void setDebugMode(boolean debug) {
        Log2.setDebug(debug);
        Log2.init();
    }

    /**
     * 根据广告位ID判断是否存在对应的广告位信息
     *
     * @param adPosId 广告位ID
     * @return 是否存在
     */
    public static boolean hasAdPosition(String adPosId) {
        // Checks only the in-memory map filled by the last applied server config, never the disk
        // cache, so it is false until a config load succeeds in this process.
        return PositionManager.hasPosition(adPosId);
    }
}
