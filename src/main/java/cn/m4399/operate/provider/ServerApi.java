/*
 * Posts small form requests that carry the game key, the device JSON and the user's uid and state,
 * then filters the answers. Both public queries go through commonParams and post, so every request
 * carries the same identity fields.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Small queries about the player's messages and the game's pages. Only a served answer with code
 * 200 reaches the caller with its data; anything else comes as a bare failure.
 */
public class ServerApi {

    /**
     * The newest answer to the player's complaints: its "id" (and "url").
     */
    public void fetchComplaintUrl(Callback<JsonResult> callback) {
        post("https://api.example/openapiv2/complaint-newest.html", commonParams(), callback);
    }

    /**
     * The address of one of the game's pages, named by key (e.g. "complaintList"): its "url".
     */
    public void fetchGameUrl(String key, Callback<JsonResult> callback) {
        Map<String, String> params = commonParams();
        params.put("key", key);
        post("https://api.example/openapiv2/game-url.html", params, callback);
    }

    private Map<String, String> commonParams() {
        DeviceManager dm = DeviceManager.getInstance();
        OperateConfig game = AppConfigHolder.getInstance().getConfig();
        Map<String, String> params = new HashMap<>();
        // A missing game config sends an empty game key instead of failing.
        params.put("gamekey", game == null ? "" : game.getGameKey());
        params.put("device", dm.getDeviceInfo());
        // getUser never returns null, so when nobody is signed in these are the blank user's
        // fields.
        params.put("uid", dm.getUser().uid);
        params.put("state", dm.getUser().state);
        return params;
    }

    private void post(String url, Map<String, String> params, final Callback<JsonResult> callback) {
        RequestBuilder.newPost()
                .setUrl(url)
                .addBodyParams(params)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // The request must succeed and also carry code 200. For example, a served
                        // answer with code 500 is replaced by a bare FAILURE result, so the
                        // server's own code and data are not passed on.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new Result<JsonResult>(Result.FAILURE));
                        }
                    }
                });
    }
}
