/*
 * Drives provider fallback for startLogin. A provider that installs is then asked checkSupport,
 * and a failure at either step moves the shared config to its next provider and runs selectService
 * again, until one succeeds or the providers run out and the last code and message reach the
 * listener.
 */
package cn.m4399.operate.account.login.provider;

import cn.m4399.operate.ResultListener3;
import cn.m4399.operate.util.Logger;

class ServiceCallback implements ServiceSelector.SelectCallback {
    final LoginManager loginManager;
    final ClientConfig config;
    final ResultListener3 listener;

    ServiceCallback(LoginManager manager, ClientConfig config, ResultListener3 callback) {
        loginManager = manager;
        this.config = config;
        listener = callback;
    }

    // Auto switch service to run successfully.
    final void retryOrFinish(long code, String message) {
        // Example: with two providers, a failure on the first advances to the second and selects
        // again; a failure there finds no next provider, so that failure's code is reported.
        if (config.hasNextProvider()) {
            Logger.info("/=/=/=/======== WARING: retry more p3rd....");
            config.nextProvider();
            loginManager.selectService(config, listener);
        } else {
            listener.onResult(code, message);
        }
    }

    @Override
    public void onSelected(long code, String message, LoginImpl impl) {
        Logger.debug("====== 2.0 Login-%s canSupport? %s, %s",
                impl == null ? "None" : impl.getName2(), code, message);
        if (code != 0L || impl == null) {
            Logger.verbose("////// cannot support service, has next p3rd? %s",
                    config.hasNextProvider());
            retryOrFinish(code, message);

            return;
        }

        Logger.verbose("////// %s cannot supply, has next p3rd? %s",
                impl.getName2(), config.hasNextProvider());
        impl.checkSupport(new ServiceFallbackCallback(this));
    }

}
