/*
 * Shows a security-check page in a ViceDialog, with a NavigationBar title and a back button. After
 * checking the login, it installs a WebViewClient that inspects the body of every finished page. A
 * load error goes to the inherited `onWebError` and is sent as an event report. Data containing
 * "result=success" opens a confirm dialog whose button logs the user out and closes all dialogs.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.extension.index.DialogLayoutHelper;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.BaseWebViewClient;
import cn.m4399.operate.support.component.webview.WebBridge;
import cn.m4399.operate.support.component.webview.WebErrorHandler;

/**
 * The page at url, with the title shown in the nav bar (kept in url2); the page reports through
 * TimeoutCheck.checkResponse.
 */
public class SecurityCheckDialog extends ViceDialog {
    /**
     * Despite its name it holds the title passed to the constructor, which `initData` sets on the
     * navigation bar.
     */
    private final String url2;

    public SecurityCheckDialog(Activity activity, String title, String url, boolean isViceDialog) {
        // The builder gets no title because the title is shown in the navigation bar instead.
        super(activity, url, new AbsDialog.Builder(), isViceDialog);
        this.url2 = title;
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
        // Replaces the WebViewClient; `super.onPageFinished` keeps the base client's page-finished
        // behaviour.
        webView.setWebViewClient(new BaseWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Runs after every page finishes loading, so each page in a multi-page flow is
                // checked.
                SecurityCheckDialog.this.webView.evaluate("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);", new WebErrorHandler() {
                    @Override
                    public void onLoadError(String html, String error) {
                        // Falls back to the parent dialog's web-error handling, then reports the
                        // page HTML, user agent and error text as an event.
                        SecurityCheckDialog.super.onWebError(html, error);
                        new EventReporter()
                                .content(html)
                                .userAgent(SecurityCheckDialog.this.webView.getUserAgent())
                                .error(error)
                                .report();
                    }
                }, new WebBridge() {
                    @Override
                    public boolean canHandle(String data) {
                        // A plain substring test: "a=1&result=success" matches, while
                        // "result=fail" does not.
                        return data.contains("result=success");
                    }

                    @Override
                    public boolean handle(WebView webView, String url) {
                        // Returning true marks the data as handled. The confirm dialog has only a
                        // positive button, which dismisses it, exits the login, and closes every
                        // dialog on the owner activity.
                        new ConfirmDialog(SecurityCheckDialog.this.getOwnerActivity(),
                                new AbsDialog.Builder().setPositiveButtonRes(ResUtils.stringId("m4399_action_confirm"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AccountManager.exitLogin(true);
                                                DialogLayoutHelper.closeDialogs(SecurityCheckDialog.this.getOwnerActivity());
                                            }
                                        })
                                        .setTitleRes(ResUtils.stringId("m4399_ope_uc_change_pwd_warning_msg"))
                        ).show();
                        return true;
                    }

                });
            }
        });

        // The back button only dismisses this dialog and does not log the user out.
        new NavigationBar(findViewById(ResUtils.viewId("m4399_ope_id_container"))).setTitle(url2).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
