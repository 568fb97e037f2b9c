/*
 * Fetches SDK configuration with two GET requests: an env request that picks the environment
 * channel from server rules, then a home request. The home request carries the app key, package,
 * channel and SDK version, and returns the channel and position data that PositionParser applies.
 * The env step runs first because the home URL reads GlobalConfig's channel when it is formatted.
 * Results go to the InitListener, which may be null.
 */
package ad.sdk.position;

import ad.core.net.NetClient;
import ad.core.net.RequestCallback;
import ad.core.net.error.NetException;
import ad.util.Log2;

import ad.sdk.config.GlobalConfig;
import ad.sdk.listener.InitListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PositionFetcher {

    private static final String envUrl;
    private static final String homeUrl;
    static {
        // The four %s placeholders are filled in fetchHomeConfig in this order: app key, package
        // name, channel, SDK version.
        homeUrl = ConfigUrls.buildUrl("service/sdk/config/home?app_id=%s&pkg=%s&env=%s&ver=%s");
        envUrl = ConfigUrls.buildUrl("service/sdk/config/env");
    }

    public static void fetchHomeConfig(String appKey, InitListener listener2) {
        // 构造请求路径
        String threadPath = String.format(homeUrl, appKey, GlobalConfig.getPackageName(), GlobalConfig.getChannel(), GlobalConfig.getSdkVersion());

        NetClient.getInstance().get(threadPath, new RequestCallback<String>() {
            @Override
            public void onError(NetException errorMsg) {
                if (listener2 != null) {
                    listener2.onFailure(errorMsg.getMessage());
                }
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject top = new JSONObject(result);

                    // optInt yields 0 when "code" is missing or not numeric, so such replies take
                    // the failure path below.
                    int code = top.optInt("code");
                    String message = top.optString("message");
                    JSONObject configData = top.optJSONObject("data");
                    // Only 10000 counts as success; any other code passes the server message to
                    // onFailure and leaves the applied config untouched.
                    if (code != 10000) {
                        if (listener2 != null) {
                            listener2.onFailure(message);
                        }
                        return;
                    }

                    // 正常解析
                    // 解析配置信息
                    PositionParser.applyConfig(configData);

                    if (listener2 != null) {
                        listener2.onSuccess();
                    }
                } catch (JSONException e) {
                    if (listener2 != null) {
                        listener2.onFailure("SDK init failed");
                    }
                }
            }
        });
    }

    /**
     * 拉取ENV配置
     *
     * @param appKey 广告应用id
     */
    public static void fetchEnvConfig(String appKey, InitListener listener2) {
        NetClient.getInstance().get(envUrl, new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject top = new JSONObject(result);

                    int code = top.optInt("code");
                    String message = top.optString("message");
                    // Each rule pairs a condition file name with an env value. The first rule
                    // whose file exists under the files directory sets the channel and ends the
                    // scan; if none match, the channel keeps its current value.
                    JSONArray configData = top.optJSONArray("data");
                    if (null != configData) {
                        int len = configData.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject itemJson = configData.optJSONObject(i);
                            // optJSONObject returns null for a non-object entry; such entries are
                            // skipped.
                            if (itemJson == null) {
                                continue;
                            }
                            String env = itemJson.optString("env");
                            String condition = itemJson.optString("condition");
                            Log2.e("condition = " + condition + ",env = " + env);

                            if (GlobalConfig.setChannelIfFileExists(condition, env)) {
                                Log2.e("current condition = " + condition + ",env = " + env);
                                break;
                            }
                        }
                    }

                    // The home request runs whether or not a rule matched.
                    fetchHomeConfig(appKey, listener2);
                } catch (JSONException e) {
                    // A malformed env reply does not stop initialization; the home request still
                    // runs with the current channel.
                    fetchHomeConfig(appKey, listener2);
                }
            }

            @Override
            public void onError(NetException errorMsg) {
                // A network failure on the env request ends the chain, so the home request is
                // never sent.
                if (listener2 != null) {
                    listener2.onFailure(errorMsg.getMessage());
                }
            }
        });
    }
}
