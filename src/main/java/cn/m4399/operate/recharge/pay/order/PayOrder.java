/*
 * Holds an account uid and its PayConfig for PayTask within the package; toString prints both.
 */
package cn.m4399.operate.recharge.pay.order;

import cn.m4399.operate.PayConfig;

/**
 * The order a recharge makes for one account, under the pay settings of the server.
 */
public class PayOrder {
    final String uid;
    final PayConfig options;

    public PayOrder(String uid, PayConfig options) {
        this.uid = uid;
        this.options = options;
    }

    @Override
    public String toString() {
        return "PayOrder{uid='" + uid + "', options=" + options + '}';
    }
}
