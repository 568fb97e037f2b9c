/*
 * Groups the recharge callback interface: a PayCallback receives one PayResult when a payment task
 * ends.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.result.PayResult;

/**
 * The callbacks of a recharge.
 */
public class PayCallbacks {

    /**
     * Hears how a payment task ended.
     */
    public interface PayCallback {
        void onResult(PayResult result);
    }
}
