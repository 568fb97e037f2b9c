package cn.m4399.operate.recharge;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.BaseConfig;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.pay.order.PayOrder;
import cn.m4399.operate.recharge.result.PayResult;

import java.util.List;

/**
 * The session for the steps of recharge.
 */
public class RechargeManager {
    private static final RechargeManager instance = new RechargeManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RechargeSession session = new RechargeSession();
    private final RechargeState state = new RechargeState();

    private AppConfigHolder.ResultListener resultListener;
    private BaseConfig payment;
    private PayResult result;
    private boolean paid;
    private boolean pending;

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return instance;
    }

    public PayConfig getAccountInfo() {
        return session.getAccountInfo();
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void cancelPending() {
        if (!pending) {
            return;
        }

        result = new PayResult(1)
                .setMessage(ResUtils.getString("m4399_ope_pay_status_cancelled_details"));

        dispatchResult();

        // Reset the status.
        pending = false;
        result = null;
    }

    public PayOrder getOrder() {
        synchronized (session) {
            return session.order;
        }
    }

    public void refreshAccount() {
        session.onAccountRefreshed();
    }

    public boolean isPaid() {
        return paid;
    }

    public synchronized void dispatchResult() {
        Logger.debug("*****************>>>>>: %s, %s, %s, %s",
                pending, payment, result, resultListener == null);

        if (!pending) {
            return;
        }

        if (resultListener != null) {
            resultListener.onFinished(result.isSuccess(), result.code, result.message);
            resultListener = null;
        }

        // Reset the status.
        pending = false;
    }

    public BaseConfig getPayment() {
        return payment;
    }

    public PayResult getResult() {
        return result == null ? new PayResult(9)
                .setMessage(ResUtils.getString("m4399_ope_pay_status_failed_details_null")) : result;
    }

    public List<Coupon> getCoupons() {
        return session.couponList.response.usable;
    }
}
