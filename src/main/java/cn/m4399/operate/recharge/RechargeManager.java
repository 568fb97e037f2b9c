/*
 * Single coordinator for one recharge at a time, held in the static instance. recharge() stores
 * the order and listener, marks a result as pending, and then starts the page. The page then calls
 * open(), pay() and cancelPending(). Whichever first reaches dispatchResult() delivers the result
 * to the listener: the pay task's answer, a failed open or a cancel. Delivery clears pending, so
 * later results are ignored.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.PayCallbacks;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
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
    private RechargeOrder payment;
    private PayResult result;
    private boolean paid;
    private boolean pending;

    private RechargeManager() {
        // The session builds its pay tasks with this callback, so it is set here, before any user
        // can be bound. A successful answer sets paid; every answer then goes to dispatchResult.
        session.callback = new PayCallbacks.PayCallback() {
            @Override
            public void onResult(PayResult payResult) {
                result = payResult;
                if (payResult.isSuccess()) {
                    setPaid(true);
                }
                dispatchResult();
            }
        };
    }

    public static RechargeManager getInstance() {
        return instance;
    }

    /**
     * The game's recharge: the listener waits for the result of its order, which the recharge
     * page then takes to the player.
     */
    public void recharge(Activity activity, RechargeOrder order, AppConfigHolder.ResultListener listener) {
        // Uses the same monitor as dispatchResult, so a dispatch never sees a half-set recharge. A
        // new call replaces an earlier listener that never got its result.
        synchronized (this) {
            resultListener = listener;
            payment = order;
            result = null;
            pending = true;
        }
        activity.startActivity(new Intent(activity, RechargeActivity.class));
    }

    /**
     * Opens the session for the page: the pay config, the signed-in account's order and pay task,
     * then its balance and the coupons for the payment. The callback hears when it is open. With no
     * order (nobody is signed in) the recharge ends then, with the result as it stands.
     */
    void open(final Callback<Void> ready) {
        // payment must already have been set by recharge(); the money is sent as its
        // String.valueOf text.
        session.open(String.valueOf(payment.money), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> opened) {
                if (getOrder() == null) {
                    // Makes sure result is non-null, because dispatchResult reads it. With no pay
                    // answer yet, this is the default result built by getResult.
                    getResult();
                    dispatchResult();
                }
                // ready runs after the dispatch, so the page finds the recharge already ended.
                ready.onResult(opened);
            }
        });
    }

    /**
     * The player pays the order, with the coupon chosen ("" for none); the pay task's answer ends
     * the recharge.
     */
    void pay(String couponId) {
        // Uses the same lock as getOrder. Without an order the call does nothing, and no result
        // comes from it.
        synchronized (session) {
            if (session.order != null) {
                session.payTask.pay(session.order, payment, couponId);
            }
        }
    }

    /**
     * @return the account's balance as last loaded, -1 when unknown
     */
    double getBalance() {
        return session.balanceQuery.balance();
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

        // dispatchResult delivers this cancel result only while a result is still pending.
        result = new PayResult(1)
                .setMessage(ResUtils.getString("m4399_ope_pay_status_cancelled_details"));

        dispatchResult();

        // Reset the status.
        pending = false;
        // Cleared so the next recharge does not start with this cancel.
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

        // When a result was already delivered or nothing started, there is nothing to do, so a
        // result reaches the listener at most once per recharge().
        if (!pending) {
            return;
        }

        if (resultListener != null) {
            // result must be set whenever pending and a listener are; each caller above sets it
            // first.
            resultListener.onFinished(result.isSuccess(), result.code, result.message);
            resultListener = null;
        }

        // Reset the status.
        pending = false;
    }

    public RechargeOrder getPayment() {
        return payment;
    }

    public PayResult getResult() {
        // Built lazily, once per recharge, because recharge() and cancelPending() set it back to
        // null.
        if (result == null) {
            result = new PayResult(9)
                    .setMessage(ResUtils.getString("m4399_ope_pay_status_failed_details_null"));
        }
        return result;
    }

    /**
     * The live list from the last successful coupon load. The selector's JavaScript bridge clears
     * and refills it in place.
     */
    public List<Coupon> getCoupons() {
        return session.couponList.response.usable;
    }
}
