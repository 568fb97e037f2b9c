/*
 * Asks the server whether the ball should show a red dot for the current uid and device. The JSON
 * response is reduced to a Result<Void>: SUCCESS means show it, and FAILURE covers both a negative
 * answer and any request error, so callers cannot tell the two apart.
 */
package cn.m4399.operate.ball;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

class RedDotApi {

    void fetchRedDot(final Callback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", DeviceManager.getInstance().getUser().uid);
        params.put("device", DeviceManager.getInstance().getDeviceInfo());

        RequestBuilder.newPost()
                .setUrl("https://api.example/openapiv2/game-reddot.html")
                .addBodyParams(params)
                .enqueueTyped(
                        JsonResult.class,
                        new Callback<JsonResult>() {
                            @Override
                            public void onResult(final Result<JsonResult> result) {
                                Result<Void> res;
                                // optBoolean falls back to false when "result" is missing or not a
                                // boolean, so an unexpected payload counts as FAILURE.
                                if (result.isSuccess() && result.getCode() == 200
                                        && result.getValue().getData().optBoolean("result", false)) {
                                    res = Result.SUCCESS;
                                } else {
                                    res = Result.FAILURE;
                                }

                                callback.onResult(res);
                            }
                        });
    }
}
