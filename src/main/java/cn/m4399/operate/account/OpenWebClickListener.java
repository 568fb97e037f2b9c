/*
 * Opens the web login page for one stored URL through the login manager, then finishes the clicked
 * view's activity, if it is one, so the quick-login screen closes.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class OpenWebClickListener implements View.OnClickListener {
    final AuthCallback authCallback;
    final String url;

    OpenWebClickListener(AuthCallback authCallback, String url) {
        this.authCallback = authCallback;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        authCallback.loginManager.openLoginWeb(authCallback.activity, url);
        if (v.getContext() instanceof Activity) {
            ((Activity) v.getContext()).finish();
        }
    }
}
