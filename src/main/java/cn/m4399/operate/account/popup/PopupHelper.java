/*
 * Eagerly created singleton holding one VipNoticeManager; show only asks that manager to request
 * the notice, and the manager decides what appears.
 */
package cn.m4399.operate.account.popup;

import cn.m4399.operate.coupon.VipNoticeManager;

/**
 * Shows the popups a fresh sign-in brings: the VIP upgrade notice, or the VIP coupons when there
 * is no notice.
 */
public class PopupHelper {
    private static final PopupHelper instance = new PopupHelper();

    private final VipNoticeManager notices = new VipNoticeManager();

    private PopupHelper() {
    }

    public static PopupHelper getInstance() {
        return instance;
    }

    public void show() {
        notices.requestNotice();
    }
}
