/*
 * Runs on the UI thread after the login screen reports. On success it stores the access code as
 * the provider's token and asks TokenExchanger to trade it for an account login. Otherwise it ends
 * the login with the screen's code and message. Either way it starts a fresh pre-login and clears
 * the provider's listener.
 */
package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.account.login.provider.LoginManager;
import cn.m4399.operate.util.Result;

import java.util.HashMap;

class WoLoginCallbackTask implements Runnable {
    final WoLoginCallback callback;
    final Result tokenFromWo;

    WoLoginCallbackTask(WoLoginCallback callback, Result tokenFromWo) {
        this.callback = callback;
        this.tokenFromWo = tokenFromWo;
    }

    @Override
    public void run() {
        if (tokenFromWo.isSuccess()) {
            // The data is the access code the activity read from its intent.
            callback.provider.accessToken = (String) tokenFromWo.data();
            callback.provider.sdk.exchangeLogin(callback.provider.authId,
                    callback.provider.buildParams("", new HashMap<>(callback.provider.config
                            .getExtraParams())),
                    callback.loadCallback,
                    callback.negotiation);
        } else {
            LoginManager.finishLogin(callback.loadCallback,
                    tokenFromWo.code(),
                    tokenFromWo.message());
        }

        // The pre-login is refreshed after every result, because its cached access code has been
        // consumed.
        callback.provider.preLogin.resetPreLogin();
        callback.provider.listener = null;
    }
}
