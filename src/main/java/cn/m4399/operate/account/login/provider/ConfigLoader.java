/*
 * Fetches ClientConfig from the server and caches the last one that loaded fully. loadConfig and
 * loadCurrentConfig hand back the cached config at once when it is loaded; otherwise they issue a
 * GET whose callback stores the new config. reset() clears the cache and forces a request flagged
 * reset=true. Failed or incomplete responses are reported as error traces under subject
 * "get_config" before the caller's callback runs.
 */
package cn.m4399.operate.account.login.provider;

import cn.m4399.operate.JsonPayloadBuilder;
import cn.m4399.operate.TraceReportRequest;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

class ConfigLoader {
    private String configUrl;
    private ClientConfig config;

    /**
     * Called only on failure paths, including a successful response that is missing its provider
     * list.
     */
    private void postResult(Result<?> result) {
        // 上报拉取配置失败：get_config
        TraceReportRequest.reportErrors(new JsonPayloadBuilder()
                .putSubject("get_config")
                .putResult(result)
                .build());
    }

    private void requestConfig(final Callback<ClientConfig> callback, boolean resetAll) {
        RequestBuilder.newGet()
                .setUrl(buildConfigUrl())
                .addParam("reset", String.valueOf(resetAll))
                .enqueueTyped(ClientConfig.class, new Callback<ClientConfig>() {
                    @Override
                    public void onResult(Result<ClientConfig> result) {
                        Logger.verbose("****** 1.1.1 Init config callback: %s", result);
                        Logger.debug("====== 1.1.1 Init config callback: %s", result.isSuccess());

                        if (result.isSuccess()) {
                            ClientConfig subjectConfig = result.getData();
                            // A response can pass isSuccess yet carry no provider object, for
                            // example when decryption fails; it is replaced by a failure with code
                            // 180 and the config-missing message, and is not cached.
                            if (subjectConfig.isLoaded()) {
                                config = subjectConfig;
                            } else {
                                result = new Result<ClientConfig>(
                                        180,
                                        false,
                                        ResUtils.stringId("m4399_login_error_config_miss"));
                                postResult(result);
                            }
                        } else {
                            postResult(result);
                        }
                        // The caller receives exactly one result here, which is the replaced
                        // failure in the incomplete case.
                        callback.onResult(result);
                    }
                }
        );
    }

    private String buildConfigUrl() {
        // Built once and reused, so the channel, package name and host are read only on the first
        // request; later changes to them are not reflected in the URL.
        if (configUrl == null) {
            String channel = LoginManager.getInstance().getChannel();
            String packageName = ServerEnv.getPackageName2();
            configUrl = ServerEnv.resolveHost()
                    + "/user/sdk/android/v1.0/oneKey-config.html"
                    + "?clientId=" + channel
                    + "&packageName=" + packageName
                    + "&sign=" + ServerEnv.sign(channel, packageName);
        }

        return configUrl;
    }

    /**
     * 重置配置，需要随时更新
     */
    void reset() {
        // Cleared before the request, so loads made while it is in flight send their own request
        // instead of using the old config.
        config = null;
        requestConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                Logger.verbose("****** 6 reset client config: %s", config);
            }
        }, true);
    }

    /**
     * 1.1.2 One key login: init config from cache.
     *
     * @param callback The callback
     */
    void loadConfig(final Callback<ClientConfig> callback) {
        // The cached path calls back immediately on the calling thread with code 0 and the cached
        // config.
        if (config == null || !config.isLoaded()) {
            requestConfig(callback, false);
            // callback is called in requestConfig.
        } else {
            Logger.verbose("1.1.2 ****** Use cached client config: %s", config);
            Logger.note("1.1.2 ====== Use cached client config");
            callback.onResult(new Result<>(0, true, "", config));
        }
    }

    /**
     * 1.1.3
     */
    void loadCurrentConfig(final Callback<ClientConfig> callback) {
        if (config == null || !config.isLoaded()) {
            requestConfig(callback, false);
            // callback is called in requestConfig.
        } else {
            Logger.verbose("****** 1.1.3 Use current client config: %s", config);
            Logger.note("====== 1.1.3 Use current client config");
            callback.onResult(new Result<>(0, true, "", config));
        }
    }

}
