/*
 * Gates an authorization step on remote config. The lazily created singleton reads the token
 * manager's config and either hands the activity and callback to VerifyGate or reports success at
 * once.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 认证流程入口，根据配置决定是否执行认证。
 */
public class AuthGate {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean running = new AtomicBoolean(false);

    static class InstanceHolder {
        private static final AuthGate INSTANCE = new AuthGate();
    }

    public static AuthGate getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns false unless the config, its dujia section and the switched flag are all present and
     * true, so a missing config skips verification entirely.
     */
    private boolean isEnabled() {
        ConfigModel c = DeviceManager.getInstance().getTokenManager();
        return c != null && c.dujia != null && c.dujia.switched;
    }

    /**
     * 检查认证流程，未开启时直接回调成功。
     *
     * @param activity 当前页面
     * @param callback 结果回调
     */
    public void checkAuthorization(Activity activity, Callback<Void> callback) {
        if (isEnabled()) {
            VerifyGate.checkAndRun(activity, callback);
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }
}
