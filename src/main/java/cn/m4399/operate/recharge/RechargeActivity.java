/*
 * Shows the pending recharge to the player and turns their choice into the recharge's result.
 * onCreate draws the order and asks the manager to open the session. Once it is open,
 * onSessionOpen picks the first usable coupon, shows the account line and enables the pay and
 * coupon buttons. Paying marks the cancel as handled before the page closes, so only leaving
 * without paying makes onDestroy report a cancel.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.util.List;

/**
 * The recharge page: the game's order, then, once the session is open, the account's balance and
 * coupons. The player pays (the page closes and the pay answer ends the recharge), picks another
 * coupon, or leaves (cancelled).
 */
public class RechargeActivity extends AbsActivity {
    /**
     * Set by paying or by the first cancelOnExit. It keeps onDestroy from cancelling a recharge
     * whose result will come from the pay task.
     */
    private boolean cancelHandled;
    /**
     * "" means no coupon; this is the value pay() receives.
     */
    private String couponId = "";
    /**
     * False until the player picks in the selector. The selector is told, so its page receives no
     * couponId until a pick has been made.
     */
    private boolean couponChanged;

    private void cancelOnExit() {
        if (!cancelHandled) {
            // cancelPending does nothing itself when no result is still owed, so a recharge that
            // has already ended stays as it was.
            RechargeManager.getInstance().cancelPending();
        }
        cancelHandled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is set before super.onCreate; a missing config keeps the default.
        if (AppConfigHolder.getInstance().getConfig() != null) {
            setRequestedOrientation(AppConfigHolder.getInstance().getConfig().getOrientation());
        }

        super.onCreate(savedInstanceState);

        // getResult creates the default result here, since recharge() cleared it, so a later
        // dispatch never meets null.
        RechargeManager.getInstance().getResult().setResultCode(RESULT_OK);

        setContentView(ResUtils.layout("m4399_ope_recharge_activity"));
        RechargeOrder order = RechargeManager.getInstance().getPayment();
        setText("m4399_ope_id_tv_recharge_order", ResUtils.format(ResUtils.stringId("m4399_ope_recharge_order"),
                order.productName, order.money));
        onClick("m4399_ope_id_btn_recharge_close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The callback may come later; the pay and coupon buttons get no listener until it does.
        RechargeManager.getInstance().open(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                onSessionOpen();
            }
        });
    }

    private void onSessionOpen() {
        // No order means no valid user was bound, and open() has already delivered the result.
        // Finishing here makes the cancelPending in onDestroy a no-op.
        if (RechargeManager.getInstance().getOrder() == null) {
            finish();
            return;
        }
        List<Coupon> coupons = RechargeManager.getInstance().getCoupons();
        // The first usable coupon is the server's "best" one when one was sent, since CouponList
        // adds it first.
        couponId = coupons.isEmpty() ? "" : coupons.get(0).id;
        showAccount();
        onClick("m4399_ope_id_btn_recharge_pay", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish() so that onDestroy does not send a cancel ahead of the pay
                // result.
                cancelHandled = true;
                RechargeManager.getInstance().pay(couponId);
                finish();
            }
        });
        onClick("m4399_ope_id_btn_recharge_coupon", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CouponSelectorDialog(RechargeActivity.this, RechargeManager.getInstance().getAccountInfo().couponSelectUrl,
                        couponId, couponChanged, new Callback<String>() {
                    @Override
                    public void onResult(Result<String> result) {
                        // The selector's coupon replaces the choice, and the selector may also
                        // have refilled the coupon list, so the account line is redrawn.
                        couponId = result.getData();
                        couponChanged = true;
                        showAccount();
                    }
                }).show();
            }
        });
    }

    private void showAccount() {
        RechargeOrder order = RechargeManager.getInstance().getPayment();
        PayConfig config = RechargeManager.getInstance().getAccountInfo();
        // The amount is the order money times the currency ratio; for example, 6 with ratio 10
        // shows 60. The balance shows -1 while it is unknown.
        setText("m4399_ope_id_tv_recharge_account", ResUtils.format(ResUtils.stringId("m4399_ope_recharge_account"),
                order.money * config.currencyConfig.ratio, config.currencyConfig.name,
                RechargeManager.getInstance().getBalance(), RechargeManager.getInstance().getCoupons().size(), couponId));
    }

    private void setText(String id, String text) {
        ((TextView) findViewById(ResUtils.id(id))).setText(text);
    }

    private void onClick(String id, View.OnClickListener listener) {
        View view = findViewById(ResUtils.id(id));
        // Views are enabled here only as a listener is attached.
        view.setEnabled(true);
        view.setOnClickListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelOnExit();
    }
}
