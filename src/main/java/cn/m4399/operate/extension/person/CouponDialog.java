/*
 * Shows the coupon web page in a ViceDialog. On every window focus change it pushes the current
 * coupon render status to the page through `opeApi.couponRenderStatus`. In `initData` it installs
 * a `UserCenterJsInterface` as `opeNativeApi`, built with `url3` and a callback that ignores every
 * result.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;

public class CouponDialog extends ViceDialog {
    private final String url3;

    public CouponDialog(Activity activity, String url, boolean vertical, String url2, boolean isFresh) {
        super(activity, url, vertical, 2, isFresh);
        this.url3 = url2;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Removes every occurrence of the current user's uid followed by "-" from the render
        // status text; for uid 123, "123-a" becomes "a". `replaceAll` treats that text as a
        // regular expression.
        String couponStatus = DeviceManager.getInstance().getCoupon().getRenderStatus().toString().replaceAll(DeviceManager.getInstance().getUser().uid + "-", "");
        // `webView` can still be null if focus changes before `initData` has set it up; in that
        // case the status is not sent.
        if (webView != null) {
            webView.callJs("opeApi.couponRenderStatus", couponStatus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void initData() {
        super.initData();
        webView.addJsInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView, this,
                        url3, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> r) {
                    }
                }),
                "opeNativeApi");
    }
}
