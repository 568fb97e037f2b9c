/*
 * Sends one signed payment request and gives its outcome to the game's PayCallback at most once
 * per run. A running flag, guarded by the task's lock, is set by start and cleared by the first
 * finish. Whichever comes first, the server's answer or stop, wins, and the other is dropped.
 */
package cn.m4399.operate.recharge.pay.order;

import cn.m4399.operate.PayCallbacks;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.PayRequestSigner;
import cn.m4399.operate.recharge.result.PayResult;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The payment under way for the bound account. It runs from {@link #start()} (the session starts
 * it when an account binds) and while {@link #pay} sends the account's order to the pay server,
 * whose answer ends it. Stopped while it runs (the account changed or left), it ends as cancelled
 * (code 1). Either way it tells its callback once.
 */
public class PayTask {
    private final PayCallbacks.PayCallback callback;
    /**
     * Guarded by this; true from start until the first finish.
     */
    private boolean running;

    public PayTask(PayCallbacks.PayCallback callback) {
        this.callback = callback;
    }

    public synchronized void start() {
        running = true;
        Logger.debug("pay task started");
    }

    /**
     * Signs the pay request of the order (the account, the game's order and the coupon chosen, ""
     * for none) with {@link PayRequestSigner} and posts it to {@link PayRequestSigner#payNotifyUrl}.
     * The answer's status becomes the result (0 paid, 1 cancelled, others failed); a refused or
     * failed request ends with its code and message.
     */
    public void pay(PayOrder order, RechargeOrder payment, String couponId) {
        // pay starts the task itself. A stop that arrives while the request is in flight ends the
        // run as cancelled, and the late answer is ignored.
        start();
        Map<String, String> params = new HashMap<>();
        params.put("uid", order.uid);
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("mark", payment.mark);
        params.put("money", String.valueOf(payment.money));
        params.put("subject", payment.productName);
        params.put("coupon_id", couponId);
        String url = PayRequestSigner.payNotifyUrl;
        RequestBuilder.newPost()
                .setUrl(url)
                .addBodyParams(PayRequestSigner.signParams(url, params, "SIGN_SECRET_PLACEHOLDER"))
                .enqueueTyped(PayAnswer.class, new Callback<PayAnswer>() {
                    @Override
                    public void onResult(Result<PayAnswer> result) {
                        // Failure here covers both a transport error and an answer whose JSON code
                        // is not 200, as PayAnswer.isSuccess decides. For example, an answer with
                        // code 200 and status 0 gives a successful PayResult.
                        finish(result.isSuccess()
                                ? new PayResult(result.getData().status).setMessage(result.getData().message)
                                : new PayResult(result.getCode()).setMessage(result.getMessage()));
                    }
                });
    }

    public void stop() {
        // Does nothing if the task is not running, for example after the answer has already ended
        // it.
        finish(new PayResult(1)
                .setMessage(ResUtils.getString("m4399_ope_pay_status_cancelled_details")));
    }

    private void finish(PayResult result) {
        // Only the check and the clear are locked, so the callback never runs while this task's
        // lock is held.
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        callback.onResult(result);
    }

    /**
     * The pay server's answer: the order's status and a message for the player.
     */
    private static class PayAnswer implements JsonModel {
        int status;
        String message;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success is judged on the JSON body's "code" field, not on the HTTP status.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            // A missing status defaults to 9, which is neither 0 nor 1, so an answer without a
            // status counts as failed.
            status = result.optInt("status", 9);
            message = result.optString("message");
        }
    }
}
