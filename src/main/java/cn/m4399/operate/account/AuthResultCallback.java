/*
 * Second step of quick login. It receives the label entry from QuickLoginFlow.prepareQuickLogin,
 * shows the quick-login screen whose two links open the entry's left and right URLs in the web
 * login page, or ends the login on failure. In both cases it then closes the loading dialog that
 * the entry point opened.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.login.provider.QuickLoginLabels;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class AuthResultCallback implements Callback<QuickLoginLabels.Entry> {
    final AuthCallback authCallback;

    AuthResultCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    @Override
    public void onResult(Result<QuickLoginLabels.Entry> result) {
        if (result.isSuccess()) {
            final QuickLoginLabels.Entry entry = result.getData();

            authCallback.quickLoginFlow.showQuickLogin(authCallback.activity,
                    authCallback.newOpenWebListener(entry.leftUrl),
                    authCallback.newOpenWebListener(entry.rightUrl));
        } else {
            // The result carries no model, so handleLoginResult skips onLoginSuccess and ends the
            // login as a failure. Code 26 is one of the codes notifyLoginResult keeps instead of
            // mapping them to 25.
            authCallback.loginManager.handleLoginResult(new Result<OauthModel>(26, false, result.getMessage()));
        }

        // The entry point returned without closing the dialog, so this is where it is closed on
        // both outcomes.
        authCallback.loginManager.dismissDialog(authCallback.activity, authCallback.dialog);
    }
}
