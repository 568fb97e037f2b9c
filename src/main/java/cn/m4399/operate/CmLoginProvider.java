/*
 * Acts as a login service that always refuses with the no-service code and a localized
 * "unsupported" message. Each entry point answers at once, on the caller's thread, through the
 * channel that entry uses. A check or a token login goes to the given listener. A page launch goes
 * to LoginManager.finishLogin with the given callback. A token update goes to finishLogin with the
 * manager's own listener. Only the name given at construction is kept.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.login.provider.ClientConfig;
import cn.m4399.operate.account.login.provider.LoginImpl;
import cn.m4399.operate.account.login.provider.LoginManager;
import cn.m4399.operate.util.ResUtils;

/**
 * China Mobile's one-key login service. No China Mobile login SDK is part of this project, so the
 * service answers every call with 100002 (no service): the selection then moves on to the
 * carrier's next service, and a login that reaches it ends with that code.
 */
public class CmLoginProvider implements LoginImpl {
    /**
     * The single result code every method reports.
     */
    private static final long NO_SERVICE = 100002L;

    private final String name;

    public CmLoginProvider(String name) {
        this.name = name;
    }

    /**
     * Looks the message up again on each call, so it follows the current resources.
     */
    private static String message() {
        return ResUtils.getString(ResUtils.getStringId("m4399_login_error_service_unsupported"));
    }

    @Override
    public void login(ClientConfig config, ResultListener3 callback) {
        // Never calls into any real login. It answers the callback directly with the no-service
        // code.
        callback.onResult(NO_SERVICE, message());
    }

    @Override
    public void launch(Activity activity, ClientConfig config, ConfigProvider provider,
                       LoadCallback callback, Negotiation negotiation) {
        // No page is opened. The launch ends through the manager as a failed login.
        LoginManager.finishLogin(callback, NO_SERVICE, message());
    }

    @Override
    public void updateToken(String token) {
        // Has no callback of its own here, so the failure is reported to the listener the login
        // manager holds.
        LoginManager.finishLogin(LoginManager.getInstance().getListener(), NO_SERVICE, message());
    }

    @Override
    public String getName2() {
        return name;
    }

    @Override
    public void checkSupport(ResultListener3 listener) {
        listener.onResult(NO_SERVICE, message());
    }
}
