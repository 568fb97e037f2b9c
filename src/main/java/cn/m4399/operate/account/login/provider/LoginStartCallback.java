/*
 * Receives the current config for a login request and holds the request's manager, listener,
 * activity, provider and negotiation until a provider is chosen. A loaded config goes to the
 * selector's initService, whose outcome LoginImplCallback turns into a launch; a load failure ends
 * the login through finishLogin with the loader's code and message, which also clears the
 * manager's listener.
 */
package cn.m4399.operate.account.login.provider;

import android.app.Activity;

import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class LoginStartCallback implements Callback<ClientConfig> {
    final LoginManager loginManager;
    final LoadCallback listener;
    final Activity activity;
    final ConfigProvider provider;
    final Negotiation negotiation;

    LoginStartCallback(LoginManager manager,
                       LoadCallback callback,
                       Activity activity,
                       ConfigProvider provider,
                       Negotiation negotiation) {
        loginManager = manager;
        listener = callback;
        this.activity = activity;
        this.provider = provider;
        this.negotiation = negotiation;
    }

    @Override
    public void onResult(Result<ClientConfig> result) {
        if (result.isSuccess()) {
            // Init impl for login.
            loginManager.serviceSelector.initService(result.getData(),
                    new LoginImplCallback(this, result));
        } else {
            LoginManager.finishLogin(listener, result.getCode(), result.getMessage());
        }
    }
}
