/*
 * Continues a login once a provider has been selected: on success it registers the caller's
 * listener on the manager and launches the selected provider with the loaded config; otherwise the
 * selection error goes straight to that listener through onEvent, without finishLogin.
 */
package cn.m4399.operate.account.login.provider;

import cn.m4399.operate.util.Result;

class LoginImplCallback implements ServiceSelector.SelectCallback {
    final LoginStartCallback loginStartCallback;
    final Result<ClientConfig> result;

    LoginImplCallback(LoginStartCallback callback, Result<ClientConfig> result) {
        loginStartCallback = callback;
        this.result = result;
    }

    @Override
    public void onSelected(long code, String message, LoginImpl impl) {
        if (code == 0L && impl != null) {
            LoginStartCallback start = loginStartCallback;
            start.loginManager.listener = start.listener;
            impl.launch(start.activity,
                    result.getData(),
                    start.provider,
                    start.listener,
                    start.negotiation);
        } else {
            loginStartCallback.listener.onEvent(code, message, null);
        }
    }
}
