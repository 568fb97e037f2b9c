package cn.m4399.operate.recharge.pay.order;

import cn.m4399.operate.PayCallbacks;
import cn.m4399.operate.recharge.result.PayResult;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

/**
 * The payment under way for the bound account. It runs from {@link #start()}; stopped while it
 * runs (the account changed or left), it ends as cancelled (code 1) and tells its callback so.
 */
public class PayTask {
    private final PayCallbacks.PayCallback callback;
    private boolean running;

    public PayTask(PayCallbacks.PayCallback callback) {
        this.callback = callback;
    }

    public synchronized void start() {
        running = true;
        Logger.debug("pay task started");
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        callback.onResult(new PayResult(1)
                .setMessage(ResUtils.getString("m4399_ope_pay_status_cancelled_details")));
    }
}
