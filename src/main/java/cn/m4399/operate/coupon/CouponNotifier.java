/*
 * Drops the session's kept coupon answer when the VIP coupon dialog ends, through the shared
 * device manager's coupon cache.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.DeviceManager;

/**
 * Told when the VIP coupon dialog is over: closed, or not shown because there was nothing to show.
 */
class CouponNotifier {

    /**
     * The player may have just received coupons, so the session's answer about coupons to receive
     * is dropped; the next query asks the server again.
     */
    static void onCouponClosed() {
        DeviceManager.getInstance().getCoupon().reset();
    }
}
