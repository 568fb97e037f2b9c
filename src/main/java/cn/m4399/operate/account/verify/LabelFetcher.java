/*
 * Fetches a server-configured tip text for a key by posting the device info and the key, then
 * hands the "tips" string from the response data to the caller.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

public class LabelFetcher {
    static void fetchTips(String key, final Callback<String> callback) {
        RequestBuilder.newPost()
                .setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParam("device", DeviceManager.getInstance().getDeviceInfo())
                .addBodyParam("key", key)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Only a successful result with code 200 reaches the caller; on any other
                        // outcome the callback is never invoked, so callers must not wait on it.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(new Result<>(Result.SUCCESS,
                                    result.getPayload().getData().optString("tips")));
                        }
                    }
                });
    }
}
