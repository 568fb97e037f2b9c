/*
 * Side-panel web dialog for choosing a coupon. It bridges the page to native code through a JS
 * interface and reports the player's choice to a listener.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

/**
 * The recharge's coupon selector: the pay config's coupon page ({@code couponSelectUrl}) in the
 * side panel, with its native API ({@link CouponSelectorDialog$CouponSelectorJsInterface}) under
 * "opeNativeApi". The page's choice closes it, and the listener hears the coupon's id.
 */
public class CouponSelectorDialog extends ViceDialog {
    private final String couponId;
    private final boolean couponChanged;
    private final Callback<String> listener;

    /**
     * @param couponId      the coupon chosen so far
     * @param couponChanged whether the player chose it, rather than the best one being taken
     */
    public CouponSelectorDialog(Activity activity, String url, String couponId, boolean couponChanged,
                                Callback<String> listener) {
        // The orientation follows the game config, and getConfig() is read without a null check,
        // so the game config must be loaded before this dialog is built.
        super(activity, url, AppConfigHolder.getInstance().getConfig().isPortrait(), 2, false);
        this.couponId = couponId;
        this.couponChanged = couponChanged;
        this.listener = listener;
    }

    @Override
    protected void initData() {
        super.initData();
        // Added in initData after the parent's setup has run. The interface receives the current
        // coupon and whether the player chose it.
        webView.addJsInterface(new CouponSelectorDialog$CouponSelectorJsInterface(getOwnerActivity(), webView,
                couponId, couponChanged, new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                // The dialog closes first; the listener then gets the page's result unchanged.
                dismiss();
                listener.onResult(result);
            }
        }, null), "opeNativeApi");
    }
}
