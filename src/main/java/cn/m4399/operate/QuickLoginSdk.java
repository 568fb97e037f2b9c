/*
 * Static entry points of the one-key login; each passes its arguments unchanged to the
 * LoginManager singleton and adds no logic of its own.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.login.provider.LoginManager;

/**
 * The one-key login as the account pages call it: a front over the login provider's
 * {@link LoginManager}.
 */
public class QuickLoginSdk {

    /**
     * Loads the carriers' config and prepares the service for the SIM's carrier.
     */
    public static void init(InitConfig config, ValueHolder clientId, ResultListener3 listener) {
        LoginManager.getInstance().init(config, clientId, listener);
    }

    /**
     * Tells whether a carrier service can log this phone in; 0 when one can.
     */
    public static void checkSupport(ResultListener3 listener) {
        // Calls LoginManager's startLogin, and the listener gets the long code and message that
        // ResultListener3 describes.
        LoginManager.getInstance().startLogin(listener);
    }

    /**
     * Opens the carrier's auth page; the account it confirms comes back through the callback.
     */
    public static void authorize(Activity activity, LoadCallback callback, Negotiation negotiation,
                                 ConfigProvider provider) {
        // The Negotiation and ConfigProvider are passed through untouched; LoginManager decides
        // how they are used.
        LoginManager.getInstance().login(activity, callback, negotiation, provider);
    }
}
