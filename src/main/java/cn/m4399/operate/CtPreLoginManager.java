/*
 * Runs carrier pre-login through the CtAuth SDK and caches the parsed result for later login
 * steps. Every path goes through requestPreLogin2, which starts an action trace and asks the SDK.
 * It then replaces the shared preLoginStatus with the parsed reply, sends the trace on success or
 * reports the raw reply as an error, and calls its listener. preLoginWithAccess sets appId for
 * tracing and reporting, getPreLoginStatus reuses a still-valid status, and resetPreLoginStatus
 * discards the status and fetches a new one.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.login.provider.Carrier;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

class CtPreLoginManager {
    private String appId;
    /**
     * Starts as the default status, which isValid rejects, until an SDK reply is parsed.
     */
    private CtPreLoginStatus preLoginStatus = new CtPreLoginStatus();

    /**
     * Timeout values in milliseconds, shared by every pre-login request.
     */
    private final CtSetting ctSetting = new CtSetting(5 * 1000, 5 * 1000, 10 * 1000);

    private boolean isPreLoginValid() {
        return preLoginStatus.isValid();
    }

    void requestPreLogin2(final ResultListener listener) {
        final ActionTracer tracer = new ActionTracer().filter("tianyi", appId).action("pre_login").start();

        // The operator type is read once, before the request, and used only in the error report.
        String operatorType = Carrier.getSimOperator();
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String rawString) {
                // The status is replaced before any listener runs, so callers read the new value
                // through preLoginStatus.
                preLoginStatus = CtPreLoginStatus.parse(rawString);

                if (preLoginStatus.isValid()) {
                    tracer.send();
                } else {
                    TraceReportRequest.reportErrors(new JsonPayloadBuilder()
                            .putSubject("pre_login")
                            .putString("p3rdErr", rawString)
                            .putP3rdInfo("tianyi", "3.8.12", operatorType, appId)
                            .build());
                }

                // The listener is called on success and failure alike.
                listener.onResult(rawString);
            }
        });
    }

    void preLoginWithAccess(String appId, final ResultListener3 listener) {
        // Stored before the request so that the tracer and the error report carry it.
        this.appId = appId;

        requestPreLogin2(new ResultListener() {
            @Override
            public void onResult(String ignored) {
                Logger.info("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginValid());
                Logger.trace("****** 1.2 Pre-Login Ct SDK: %s", ignored);

                listener.onResult(preLoginStatus.code, preLoginStatus.errorMessage());
            }
        });
    }

    void getPreLoginStatus(final Callback<CtPreLoginStatus> callback) {
        // A valid cached status answers with a plain OK result and makes no SDK call.
        if (isPreLoginValid()) {
            Logger.debug("====== 2.1.0 Ct SDK use current preLogin state");
            callback.onResult(new Result<>(Result.OK));
        } else {
            requestPreLogin2(new ResultListener() {
                @Override
                public void onResult(String ignored) {
                    Logger.info("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginValid());
                    Logger.trace("****** 2.1.1 Ct SDK preLogin: %s", ignored);

                    callback.onResult(new Result<>(
                            preLoginStatus.code,
                            isPreLoginValid(),
                            preLoginStatus.errorMessage()
                    ));
                }
            });
        }
    }

    void resetPreLoginStatus() {
        // Clearing first makes getPreLoginStatus fetch again rather than reuse the old status
        // while this request is pending.
        preLoginStatus = new CtPreLoginStatus();
        requestPreLogin2(new ResultListener() {
            @Override
            public void onResult(String rawString) {
                Logger.info("====== 3.4: reset Ct SDK pre-login status: %s", preLoginStatus.isValid());
                Logger.trace("====== 3.4: reset Ct SDK pre-login status: %s", preLoginStatus);
            }
        });
    }
}
