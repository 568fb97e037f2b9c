/*
 * Fetches the signed-in account's balance with a signed POST and caches the answer for five
 * minutes. load() serves the cached response while it is fresh; otherwise it requests a new one
 * and replaces the cache only on success. reset() drops the cache so the next load goes to the
 * server, and balance() reads whatever is cached.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.PayRequestSigner;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class BalanceQuery {
    private static final String BALANCE_URL = "https://pay.sdk.example/sdk_balance.php";

    /**
     * Starts with status 0 and expireTime 0, so the first load always sends a request.
     */
    private BalanceResponse response = new BalanceResponse();

    /**
     * Loads the signed-in account's balance, signed as the pay requests are, unless the last one
     * is still fresh; the callback hears it.
     */
    void load(final Callback<BalanceResponse> callback) {
        // Fresh means a successful parse less than 300000 ms ago. A "request_unusual" answer
        // (status 1) keeps expireTime 0, so it is never served from the cache.
        if (response.status == 0 && response.expireTime > System.currentTimeMillis()) {
            callback.onResult(new Result<>(Result.OK, response));
            return;
        }
        UserModel user = DeviceManager.getInstance().getUser();
        Map<String, String> params = new HashMap<>();
        params.put("uid", user.uid);
        params.put("state", user.state);
        RequestBuilder.newPost()
                .setUrl(BALANCE_URL)
                .addBodyParams(PayRequestSigner.signParams(BALANCE_URL, params, "SIGN_SECRET_PLACEHOLDER"))
                .enqueueTyped(BalanceResponse.class, new Callback<BalanceResponse>() {
                    @Override
                    public void onResult(Result<BalanceResponse> result) {
                        if (result.isSuccess()) {
                            // A failed request leaves the previous response, and its balance, in
                            // place.
                            response = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * @return the balance last loaded, -1 when unknown
     */
    double balance() {
        return response.balance;
    }

    void reset() {
        response = new BalanceResponse();
    }

    static class BalanceResponse implements JsonModel {
        /**
         * Stays -1 until a "success" answer is parsed.
         */
        double balance = -1;
        long expireTime;

        int status; // 0: success, 1: request unusual, 2: error

        @Override
        public boolean isSuccess(int code, final JSONObject response) {
            final String stat = response.optString("stat", "error");

            // Both stats count as success, so a "request_unusual" answer also becomes the cached
            // response, with its balance still -1.
            return "request_unusual".equals(stat) || "success".equals(stat);
        }

        @Override
        public void parse(JSONObject response) {
            final String stat = response.optString("stat", "error");

            if ("success".equals(stat)) {
                // Expires in 300 seconds.
                expireTime = System.currentTimeMillis() + 300000;
                JSONObject amount = response.optJSONObject("amount");
                // A missing "amount" object gives 0.0, and a missing key inside it gives -1. For
                // example, {"amount":{"u_avallable_amount":12.5}} gives 12.5, cached until now
                // plus 300 s.
                balance = null == amount ? 0.0
                        : amount.optDouble("u_avallable_amount", -1);
                status = 0;
            } else if ("request_unusual".equals(stat)) {
                status = 1;
            } else {
                status = 2;
            }
        }
    }
}
