/*
 * Exchanges a provider's auth code for an account through a POST to the given url, parsed as a
 * LoginResponse. Both exchange methods start an ActionTracer before the request and send it only
 * when the response succeeds with code 100, when the callback receives the account built from the
 * response. Failures go through reportResult, which ends the login through finishLogin and sends
 * an error trace with the client and carrier details. Call setAuthCode before an exchange, since
 * both the tracer and the error report read the field's current value.
 */
package cn.m4399.operate.account.login.provider;

import cn.m4399.operate.AccountJson;
import cn.m4399.operate.ActionTracer;
import cn.m4399.operate.JsonPayloadBuilder;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.TraceReportRequest;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

import java.util.Map;

public class TokenExchanger {
    private final String clientId;
    private final String clientSecret;
    private final String appKey;
    private String authCode;

    public TokenExchanger(String clientId, String clientSecret, String appKey) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.appKey = appKey;
    }

    /**
     * Captures clientId and the auth code as they are at call time, so a later setAuthCode does
     * not change a tracer already started.
     */
    private ActionTracer buildRequest() {
        return new ActionTracer()
                .filter(clientId, authCode)
                .action("login")
                .start();
    }

    /**
     * The listener gets the result before the error trace is built and sent.
     */
    private void reportResult(LoadCallback listener, Result<LoginResponse> result,
                              String subject) {
        LoginManager.finishLogin(listener, result.getCode(), result.getMessage());
        TraceReportRequest.reportErrors(new JsonPayloadBuilder()
                .putSubject(subject)
                .putResult(result)
                .putP3rdInfo(clientId, clientSecret, Carrier.getSimOperator(), authCode)
                .build());
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void exchangeMultiLogin(String url,
                                   Map<String, String> params,
                                   final LoadCallback callback) {
        final ActionTracer tracer = buildRequest();

        RequestBuilder.newPost()
                .setUrl(url)
                .addBodyParams(params)
                .enqueueTyped(LoginResponse.class, new Callback<LoginResponse>() {
                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        Logger.verbose("****** 4.1 Login-Exchange token: %s", result);
                        Logger.debug("====== 4.1 Login-Exchange token: %s", result.isSuccess());
                        // Unlike exchangeLogin, a successful response with a code other than 100
                        // is not negotiated here; it is reported as a failure under the
                        // multi_login subject.
                        if (result.isSuccess()) {
                            LoginResponse data = result.getData();
                            if (result.getCode() == 100) {
                                tracer.send();
                                callback.onEvent(0L,
                                        result.getMessage(),
                                        AccountJson.from(data));
                                return;
                            }
                        }

                        reportResult(callback, result, "multi_login");
                    }
                });
    }

    public void exchangeLogin(String url,
                              Map<String, String> params,
                              final LoadCallback callback,
                              final Negotiation negotiation) {
        final ActionTracer tracer = buildRequest();
        RequestBuilder.newPost()
                .setUrl(url)
                .addBodyParams(params)
                .enqueueTyped(LoginResponse.class, new Callback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                Logger.verbose("****** 4.0 Login-Exchange token: %s", result);
                Logger.debug("====== 4.0 Login-Exchange token: %s", result.isSuccess());
                // Success with code 100 is passed straight to the callback, so finishLogin is not
                // run and the manager's listener stays set.
                if (result.isSuccess()) {
                    LoginResponse data = result.getData();
                    if (result.getCode() == 100) {
                        tracer.send();
                        callback.onEvent(0L, result.getMessage(), AccountJson.from(data));
                    } else {
                        // Several accounts match: let the user choose one.
                        negotiation.negotiate(data.phone, data.accounts);
                    }
                } else {
                    reportResult(callback, result, "login");
                }
            }
        });
    }
}
