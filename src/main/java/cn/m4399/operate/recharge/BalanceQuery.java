package cn.m4399.operate.recharge;

import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONObject;

class BalanceQuery {
    private BalanceResponse response = new BalanceResponse();

    void reset() {
        response = new BalanceResponse();
    }

    static class BalanceResponse implements JsonModel {
        double balance = -1;
        long expireTime;

        int status; // 0: success, 1: request unusual, 2: error

        @Override
        public boolean isSuccess(int code, final JSONObject response) {
            final String stat = response.optString("stat", "error");

            return "request_unusual".equals(stat) || "success".equals(stat);
        }

        @Override
        public void parse(JSONObject response) {
            final String stat = response.optString("stat", "error");

            if ("success".equals(stat)) {
                // Expires in 300 seconds.
                expireTime = System.currentTimeMillis() + 300000;
                JSONObject amount = response.optJSONObject("amount");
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
