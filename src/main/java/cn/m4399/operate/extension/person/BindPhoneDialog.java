/*
 * Shows the phone-binding web page in a ViceDialog. It checks the login as soon as its data
 * initialises and dismisses itself when the user is not logged in. It exposes a
 * `bindPhoneCallback` bridge through which the page stores a result code in `resultCode` for the
 * dialog's owner to read.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;

public class BindPhoneDialog extends ViceDialog {
    /**
     * -2 until the page calls `result` or `onResult`; it stays -2 if the dialog is closed before
     * either call.
     */
    public int resultCode = -2;

    public BindPhoneDialog(Activity activity, String title, String url, boolean isViceDialog) {
        super(activity, url, new AbsDialog.Builder().
                setTitle2(title), isViceDialog);

    }

    @Override
    protected void initData() {
        super.initData();
        OAuthLogin.requestLogin(new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                OauthModel oauthModel = result.data();
                // 还没有登录完成，需要关闭当前弹窗
                if (oauthModel == null || !oauthModel.isLoginSuccess()) {
                    dismiss();
                    if (result.code() == 606
                            || result.code() == 607
                            || result.code() == 608
                            || result.code() == 609) {
                        AccountManager.handleErrorCode(DeviceManager.getInstance().getActivity(), result.code(), result.message());
                    } else { // toast error message
                        Navigator.toast((result.message()));
                    }
                }
            }
        });
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Keep
    @JavascriptInterface
    public void result(int resultCode, String data) {
        // Records the code but leaves the dialog open, unlike `onResult`, which also dismisses it.
        this.resultCode = resultCode;
    }

    @Keep
    @JavascriptInterface
    public void onResult(int resultCode, String data) {
        this.resultCode = resultCode;
        dismiss();
    }
}
