/*
 * Keeps the recharge state tied to the signed-in account: pay config, pay order, pay task, and the
 * balance and coupon caches. open() loads the config, registers as an observer of the device
 * manager and binds the current user, then loads the balance and the coupons in turn. After that,
 * user changes arrive through update(), which binds, switches or unbinds so that the order and pay
 * task follow the current uid.
 */
package cn.m4399.operate.recharge;

import android.text.TextUtils;

import cn.m4399.operate.PayCallbacks;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayConfigLoader;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.UserInfoStore;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.CouponList;
import cn.m4399.operate.recharge.pay.order.PayOrder;
import cn.m4399.operate.recharge.pay.order.PayTask;
import cn.m4399.operate.recharge.result.StatusStore;

import java.util.Observable;
import java.util.Observer;

class RechargeSession implements Observer {
    final PayConfigLoader config = new PayConfigLoader();
    final BalanceQuery balanceQuery = new BalanceQuery();
    final CouponList couponList = new CouponList();
    final UserInfoStore infoStore = new UserInfoStore();
    final SdkHolder sessionStore = new SdkHolder();
    final StatusStore statusStore = new StatusStore();
    /**
     * Set by RechargeManager; a pay task is created only when this is non-null.
     */
    PayCallbacks.PayCallback callback;
    private String device;
    private String uid;
    /**
     * Non-null only while a user is bound; pay() and the recharge page check it.
     */
    PayOrder order;
    PayTask payTask;

    public RechargeSession() {
    }

    /**
     * Stops the old pay task before starting one for the new uid, and drops the cached balance of
     * the previous account.
     */
    private void switchUser(String uid) {
        this.uid = uid;
        // The order takes the pay config as it is loaded at this moment.
        order = new PayOrder(uid, config.payConfig);

        // Reset recharge-ins.
        if (callback != null) {
            if (payTask != null) {
                payTask.stop();
            }
            payTask = new PayTask(callback);
            payTask.start();
        }

        balanceQuery.reset();
    }

    private void bindToAccount() {
        device = DeviceManager.getInstance().getDeviceInfo();

        // Repeated opens register only once, since Observable ignores an observer that is already
        // added.
        DeviceManager.getInstance().addObserver(this);
        final UserModel user = DeviceManager.getInstance().getUser();
        // An invalid user binds nothing here; a later sign-in comes through update().
        if (user.isValid()) {
            bindUser(user.uid);
        }
    }

    PayConfig getAccountInfo() {
        return config.payConfig;
    }

    void bindUser(final String uid) {
        this.uid = uid;
        order = new PayOrder(uid, config.payConfig);

        // Reset recharge-ins.
        if (callback != null) {
            payTask = new PayTask(callback);
            payTask.start();
        }
        balanceQuery.reset();
    }

    void onAccountRefreshed() {
        // A failed config load binds nothing, and no one is told.
        config.load(new Callback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> result) {
                if (result.isSuccess()) {
                    bindToAccount();
                }
            }
        });
    }

    /**
     * Refreshes the account as {@link #onAccountRefreshed()} does, then loads the bound account's
     * balance and the coupons for the money; the callback hears when done, also without an order.
     */
    void open(final String money, final Callback<Void> ready) {
        config.load(new Callback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> result) {
                if (result.isSuccess()) {
                    bindToAccount();
                }
                // No order here means no valid user has been bound. ready then gets the config
                // result, and no balance or coupons are loaded.
                if (order == null) {
                    ready.onResult(new Result<Void>(result));
                    return;
                }
                // The balance loads first, then the coupons. ready always gets OK once both
                // answer, whether or not they succeeded.
                balanceQuery.load(new Callback<BalanceQuery.BalanceResponse>() {
                    @Override
                    public void onResult(Result<BalanceQuery.BalanceResponse> balance) {
                        couponList.load(money, new Callback<CouponList.CouponListResponse>() {
                            @Override
                            public void onResult(Result<CouponList.CouponListResponse> coupons) {
                                ready.onResult(Result.OK);
                            }
                        });
                    }
                });
            }
        });
    }

    private void unbind() {
        // Clearing order makes pay() and the recharge page see no account.
        uid = null;
        order = null;

        // Destroy pending pay-task.
        if (payTask != null) {
            payTask.stop();
            payTask = null;
        }

        balanceQuery.reset();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only UserModel notifications matter; anything else is ignored.
        if (!(data instanceof UserModel)) {
            return;
        }

        final UserModel changed = (UserModel) data;
        // Example: while bound to "A", a change to "B" switches and a change to "" unbinds. A
        // change back to "A" does nothing.
        if (uid == null && !TextUtils.isEmpty(changed.uid)) {
            bindUser(changed.uid);
        } else if (TextUtils.isEmpty(changed.uid)) {
            unbind();
        } else if (!TextUtils.equals(changed.uid, uid)) {
            switchUser(changed.uid);
        }
    }
}
