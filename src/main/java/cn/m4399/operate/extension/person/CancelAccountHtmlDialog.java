/*
 * Hosts the account-cancellation web page in a ViceDialog and dismisses it when the login is not
 * complete. It exposes an `AppBridge` with three functions: `finish` closes this dialog or all
 * dialogs, `getLoginType` reports the saved login type, and `logout` exits the login and closes
 * the HTML dialog.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.extension.index.DialogLayoutHelper;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;

public class CancelAccountHtmlDialog extends ViceDialog {

    public CancelAccountHtmlDialog(Activity activity, String title, String url, boolean isViceDialog) {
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
        webView.addJsInterface(this, "AppBridge");
    }

    // finish 注销账户流程
    @JavascriptInterface
    @Keep
    public void finish(boolean isLogout) {
        // true closes every dialog on the current activity through `DialogLayoutHelper`; false
        // dismisses only this dialog.
        if (isLogout) {
            DialogLayoutHelper.closeDialogs(DeviceManager.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @JavascriptInterface
    @Keep
    public String getLoginType() {
        // Falls back to "4399" when no login type has been saved.
        String type = Preferences.getString("key_login_type", "4399");
        return type;
    }


    // logout 注销账户流程
    @JavascriptInterface
    @Keep
    public void logout() {
        // JavaScript bridge methods are called on a WebView thread rather than the UI thread, so
        // the logout and the dialog close are posted to the UI thread. This requires a non-null
        // owner activity.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountManager.exitLogin(true);
                HtmlDialogHelper.closeHtmlDialog(DeviceManager.getInstance().getActivity());
            }
        });

    }

}
