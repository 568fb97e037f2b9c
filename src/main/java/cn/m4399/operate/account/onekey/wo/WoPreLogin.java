/*
 * Caches the SDK's pre-login answer as a WoPreLoginStatus. prepare and resetPreLogin always ask
 * the SDK, while ensurePreLogin reuses the cached status while it is still valid. The status field
 * is replaced inside the SDK callback before any caller's listener runs, so getMobile and
 * getAccessCode then return the new values.
 */
package cn.m4399.operate.account.onekey.wo;

import com.unicom.xiaowo.account.shield.ResultListener;

import cn.m4399.operate.ActionTracer;
import cn.m4399.operate.JsonPayloadBuilder;
import cn.m4399.operate.ResultListener3;
import cn.m4399.operate.TraceReportRequest;
import cn.m4399.operate.account.login.provider.Carrier;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

class WoPreLogin {
    private WoPreLoginStatus status;
    private String appId;

    /**
     * Valid results send a success trace; invalid ones report the raw SDK string as an error. In
     * both cases the raw string is passed on afterwards.
     */
    private void doPreLogin(final ResultListener listener) {
        final ActionTracer tracer = new ActionTracer()
                .filter("wo", appId)
                .action("pre_login")
                .start();

        final String netOperator = Carrier.getSimOperator();
        WoLoginProvider.getSdk().login(10000, new ResultListener() {
            @Override
            public void onResult(String s) {
                status = WoPreLoginStatus.parse(s);
                if (status.isValid()) {
                    tracer.send();
                } else {
                    TraceReportRequest.reportErrors(
                            new JsonPayloadBuilder()
                                    .putSubject("pre_login")
                                    .putString("p3rdErr", s)
                                    .putP3rdInfo("wo", "5.2.2", netOperator, appId)
                                    .build()
                    );
                }
                listener.onResult(s);
            }
        });
    }

    private boolean isStatusValid() {
        return null != status && status.isValid();
    }

    /**
     * appId is kept for the trace filter and error payloads of every later pre-login.
     */
    void prepare(String appId, final ResultListener3 listener) {
        this.appId = appId;
        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String s) {
                Logger.info("====== 1.2 Pre-Login XiaoWo SDK: %s", isStatusValid());
                Logger.verbose("****** 1.2 Pre-Login XiaoWo SDK: %s", s);
                // This reads the status parsed inside doPreLogin, which is assigned before this
                // listener runs.
                listener.onResult(status.resultCode, status.resultMsg);
            }
        });
    }

    String getMobile() {
        // Returns an empty string before any pre-login has finished.
        return null != status ? status.mobile : "";
    }

    String getAccessCode() {
        return null != status ? status.accessCode : "";
    }

    void ensurePreLogin(final Callback<WoPreLoginStatus> callback) {
        // A cached status counts as valid only if its code is 0 and it has not expired.
        if (isStatusValid()) {
            Logger.debug("====== 2.1.0 Wo SDK use current preLogin state");
            callback.onResult(new Result<>(Result.SUCCESS));
            return;
        }

        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String s) {
                Logger.info("====== 2.1.1 Wo SDK preLogin: %s", isStatusValid());
                Logger.verbose("****** 2.1.1 Wo SDK preLogin: %s", s);
                callback.onResult(new Result<>(status.resultCode,
                        status.isValid(),
                        status.resultMsg));
            }
        });
    }

    void resetPreLogin() {
        // The fresh status has code 80104 and expiry 0, so it counts as invalid until the refresh
        // answers; an ensurePreLogin call in that window runs its own pre-login.
        status = new WoPreLoginStatus();
        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String s) {
                Logger.info("====== 5.0 Wo SDK preLogin: %s", isStatusValid());
                Logger.verbose("****** 5.0 Wo SDK preLogin: %s", s);
            }
        });
    }
}
