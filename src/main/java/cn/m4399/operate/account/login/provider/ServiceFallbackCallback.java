/*
 * Relays a provider's checkSupport result: code 0 completes startLogin's listener, while any other
 * code goes to ServiceCallback to try the next provider or report the failure.
 */
package cn.m4399.operate.account.login.provider;

import cn.m4399.operate.ResultListener3;

class ServiceFallbackCallback implements ResultListener3 {
    final ServiceCallback callback;

    ServiceFallbackCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(long code, String message) {
        if (code == 0L) {
            callback.listener.onResult(code, message);
        } else {
            callback.retryOrFinish(code, message);
        }
    }
}
