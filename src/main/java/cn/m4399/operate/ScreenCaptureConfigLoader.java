/*
 * Fetches the screen-recording settings with a POST to the config API and keeps the first
 * successful answer in a static field for the rest of the process. A cached copy is handed back at
 * once. Otherwise the request body is built from DeviceManager's device info and user state, and a
 * success is stored before every result is passed on.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the screen-recording settings of the server: the config API's {@code screen_capture}
 * section. The first success is kept for the rest of the session.
 */
public class ScreenCaptureConfigLoader {
    private static final String CONFIG_URL = "https://m.sdk-api.example/openapiv2/conf.html";
    private static final String SECTION = "screen_capture";

    /**
     * Volatile, so a value written on the request's callback thread is seen by later callers on
     * any thread; it is never reset to null in this code.
     */
    private static volatile ScreenCaptureConfig cached;

    /**
     * The callback gets the settings, from the session's copy when there is one.
     */
    public static void fetchConfig(final Callback<ScreenCaptureConfig> callback) {
        // Read into a local once so the check and the use see the same value. Two calls made
        // before the first answer both send a request, and the later success replaces the cache.
        ScreenCaptureConfig config = cached;
        if (config != null) {
            // A cache hit calls back before fetchConfig returns, on the caller's thread.
            callback.onResult(new Result<>(0, true, "", config));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("func", SECTION);
        // getUser() must not return null here, because state is read from it directly.
        params.put("state", DeviceManager.getInstance().getUser().state);
        RequestBuilder.newPost()
                .setUrl(CONFIG_URL)
                .addBodyParams(params)
                .enqueueTyped(ScreenCaptureConfig.class, new Callback<ScreenCaptureConfig>() {
                    @Override
                    public void onResult(Result<ScreenCaptureConfig> result) {
                        if (result.isSuccess()) {
                            // Failures are not cached, so the next call tries the request again.
                            cached = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * {@code share_time}: the shortest video (seconds) the game center takes; {@code share_tips}:
     * what a shorter one is told; {@code edit_tips}: the editor's banner text.
     */
    public static class ScreenCaptureConfig implements JsonModel {
        public int shareTime;
        public String shareTips;
        public String editTips;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // Success depends only on the JSON, which must hold code 200 and the keys result and
            // screen_capture; httpStatus is not looked at.
            return new JsonChecker()
                    .requireValue(200, "code")
                    .requireExists("result", SECTION)
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject section = json.optJSONObject(SECTION);
            // optInt and optString give 0 and "" for settings the section lacks.
            shareTime = section.optInt("share_time");
            shareTips = section.optString("share_tips");
            editTips = section.optString("edit_tips");
        }

        @Override
        public String toString() {
            return "ScreenCaptureConfig{shareTime=" + shareTime + ", shareTips='" + shareTips
                    + "', editTips='" + editTips + "'}";
        }
    }
}
