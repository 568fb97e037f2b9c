/*
 * Offers the same `bindPhoneCallback` bridge as the phone-binding dialog, but as a cancelable,
 * full-width, full-screen SupportHtmlDialog that does no login check of its own.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.ResUtils;

public class BindPhoneFullScreenDialog extends SupportHtmlDialog {
    /**
     * -2 until the page reports. `result` only stores the code, while `onResult` stores it and
     * dismisses the dialog.
     */
    public int resultCode = -2;

    public BindPhoneFullScreenDialog(Activity activity, String url) {
        super(activity, url, 2, new AbsDialog.Builder()
                .setCancelable2(true).setWidth(-1).setLayout(ResUtils.layoutId("m4399_ope_support_fragment_html")).setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    @Override
    protected void initData() {
        super.initData();
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Keep
    @JavascriptInterface
    public void result(int resultCode, String data) {
        this.resultCode = resultCode;
    }

    @Keep
    @JavascriptInterface
    public void onResult(int resultCode, String data) {
        this.resultCode = resultCode;
        dismiss();
    }
}
