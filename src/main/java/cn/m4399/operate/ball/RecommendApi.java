/*
 * Requests recommendation data for the current game key and user state. The response is narrowed
 * to one of two outcomes: the original result when the request succeeded with code 200, or a fresh
 * FAILURE result otherwise.
 */
package cn.m4399.operate.ball;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

class RecommendApi {

    void fetchRecommend(final Callback<JsonResult> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("gamekey", AppConfigHolder.getInstance().getConfig().getGameKey());
        params.put("state", DeviceManager.getInstance().getUser().state);

        RequestBuilder.newPost()
                .setUrl("https://api.example/openapiv2/recommend-cunstomrecommend.html")
                .addBodyParams(params)
                .enqueueTyped(
                        JsonResult.class,
                        new Callback<JsonResult>() {
                            @Override
                            public void onResult(final Result<JsonResult> result) {
                                // Both the transport success flag and code 200 are required. Any
                                // other outcome gives the caller a FAILURE with no JsonResult
                                // value.
                                if (result.isSuccess() && result.getCode() == 200) {
                                    callback.onResult(result);
                                } else {
                                    callback.onResult(new Result<>(Result.FAILURE));
                                }
                            }
                        });
    }
}
