/*
 * Posts the device info, the function name "pay" and the user's state to the config API, and
 * parses the answer as a PayConfig. On success the parsed config is stored in payConfig before the
 * caller's callback runs, so the callback can already read the field.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the pay settings: the config API's {@code pay} section, kept in {@link #payConfig} once
 * loaded (null before).
 */
public class PayConfigLoader {
    private static final String CONFIG_URL = "https://m.sdk-api.example/openapiv2/conf.html";

    /**
     * volatile so that a value written in the network callback is seen by readers on other
     * threads.
     */
    public volatile PayConfig payConfig;

    public void load(final Callback<PayConfig> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("func", "pay");
        params.put("state", DeviceManager.getInstance().getUser().state);
        RequestBuilder.newPost()
                .setUrl(CONFIG_URL)
                .addBodyParams(params)
                .enqueueTyped(PayConfig.class, new Callback<PayConfig>() {
                    @Override
                    public void onResult(Result<PayConfig> result) {
                        // A failed load leaves the earlier payConfig in place, or null if none was
                        // ever loaded.
                        if (result.isSuccess()) {
                            payConfig = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }
}
