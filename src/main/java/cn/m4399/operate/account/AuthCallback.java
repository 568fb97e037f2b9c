/*
 * Receives the result of the quick-login switch check for one login attempt and holds that
 * attempt's context. LoginManager.verifyThenLogin creates it and hands it to
 * QuickLoginFlow.checkQuickLoginSwitch. On success the flow goes on to fetch the quick-login
 * labels through AuthResultCallback. On failure it falls back to the web login page.
 * AuthResultCallback and OpenWebClickListener read the fields to reach the manager, the activity
 * and the dialog.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class AuthCallback implements Callback<Void> {
    final QuickLoginFlow quickLoginFlow;
    final LoginManager loginManager;
    final Activity activity;
    final Dialog dialog;
    final OauthModel oauthModel;
    final OAuthClient oAuthClient;

    AuthCallback(LoginManager loginManager, QuickLoginFlow quickLoginFlow, Activity activity, Dialog dialog, OauthModel oauthModel, OAuthClient oAuthClient) {
        this.loginManager = loginManager;
        this.quickLoginFlow = quickLoginFlow;
        this.activity = activity;
        this.dialog = dialog;
        this.oauthModel = oauthModel;
        this.oAuthClient = oAuthClient;
    }

    final View.OnClickListener newOpenWebListener(String url) {
        return new OpenWebClickListener(this, url);
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            quickLoginFlow.prepareQuickLogin(new AuthResultCallback(this));
        } else {
            // If the switch check fails, the attempt is not abandoned: loginWithCredentials picks
            // a reachable URL from the model's main and backup addresses and opens the web page.
            loginManager.loginWithCredentials(activity, dialog, oauthModel.webMainUrl, oauthModel.webBackupUrl, oAuthClient);
        }
    }

}
