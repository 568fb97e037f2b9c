/*
 * Keeps the installed apk's model in a static field that fromSource sets and check reads, so
 * extraction must succeed before any check. check fails at once through the callback, with code 3,
 * when that model or the app config is missing. Otherwise it posts device, user state, game key,
 * version and the apk's MD5 to the check endpoint and parses the answer as an UpgradeModel. A
 * successful model is tied to the installed one before the caller sees it.
 */
package cn.m4399.operate.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server whether the game has an upgrade. The installed apk must be known first
 * ({@link #fromSource}, run by {@link SourceExtractTask}): its MD5 lets the server offer a patch
 * against it.
 */
class UpgradeChecker {
    private static final String CHECK_URL = "https://m.sdk-api.example/openapiv2/upgrade-check.html";

    /**
     * The installed apk, as the last extraction found it.
     */
    private static volatile UpgradeModel source;

    /**
     * Keeps the installed apk for the checks that follow.
     *
     * @param basePath the installed apk
     * @param baseSign its MD5, null when it could not be read
     * @param workDir  where upgrade files go
     * @return the apk as a model without an upgrade yet, or code 3 when its MD5 is unknown
     */
    static Result<UpgradeModel> fromSource(String basePath, String baseSign, String workDir) {
        // A null or empty MD5 fails with code 3 and leaves any earlier source in place.
        if (TextUtils.isEmpty(baseSign)) {
            return new Result<>(3, false, ResUtils.stringId("m4399_ope_upd_check_source_error"));
        }
        UpgradeModel model = new UpgradeModel(basePath, baseSign, workDir);
        // Each successful call replaces the source that later checks use.
        source = model;
        return new Result<>(0, true, "", model);
    }

    /**
     * The callback gets the upgrade offered, tied to the installed apk, or the failure: code 3
     * when the installed apk was not extracted first or the SDK was not started.
     */
    void check(final Callback<UpgradeModel> callback) {
        // Read once, so a concurrent fromSource cannot change the base between the request and
        // attachSource.
        final UpgradeModel base = source;
        if (base == null) {
            callback.onResult(new Result<UpgradeModel>(3, false,
                    ResUtils.stringId("m4399_ope_upd_check_source_error")));
            return;
        }
        // No config means the game key cannot be sent. The failure reaches the callback
        // synchronously, like the missing-source case.
        if (AppConfigHolder.getInstance().getConfig() == null) {
            callback.onResult(new Result<UpgradeModel>(3, false,
                    ResUtils.stringId("m4399_ope_upd_check_error_unknown")));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("gamekey", AppConfigHolder.getInstance().getConfig().getGameKey());
        params.put("version_code", String.valueOf(AppInfo.getVersionCode()));
        params.put("version_name", AppInfo.getVersionName());
        params.put("md5", base.sourceMd5());
        // A POST, so the parameters travel form-encoded in the body.
        RequestBuilder.newPost()
                .setUrl(CHECK_URL)
                .addBodyParams(params)
                .enqueueTyped(UpgradeModel.class, new Callback<UpgradeModel>() {
                    @Override
                    public void onResult(Result<UpgradeModel> result) {
                        if (result.isSuccess()) {
                            // Only a successful model is tied to the installed apk; a failed
                            // result reaches the caller as it came.
                            result.getData().attachSource(base);
                        }
                        callback.onResult(result);
                    }
                });
    }
}
