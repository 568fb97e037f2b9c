/*
 * Wraps the login-related HTTP calls: fetching an OAuth token for a user, loading the login web
 * page data, and probing login page URLs with HEAD requests. validateAccountUrls chains two
 * validateUrl probes, trying the favoured URL first and the fallback only if that fails. All
 * requests are queued and their outcomes arrive on callbacks. Failures of URL probes and web loads
 * are sent to EventReporter before the caller hears about them.
 */
package cn.m4399.operate.account;

import android.os.Build;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

class OAuthClient {

    void fetchOAuthToken(UserModel user, final Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", user.state);
        // The source is whatever login type was last stored under key_login_type, such as quick
        // after a quick login in QuickLoginFlow, or example when none was stored.
        params.put("source", Preferences.getString("key_login_type", "example"));
        RequestBuilder.newPost()
                .setUrl("https://api.sdk.example/openapiv2/oauth.html")
                .addBodyParams(params)
                .enqueueTyped(OauthModel.class, callback);
    }

    void validateUrl(final String method, final String url, final Callback<Void> callback) {
        // On API level 19 and below no probe is made and the URL is treated as reachable.
        if (Build.VERSION.SDK_INT > 19) {
            RequestBuilder.newHead()
                    .setUrl(url)
                    .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                        @Override
                        public void onResult(Result<JsonResult> hr) {
                            if (hr.isSuccess()) {
                                callback.onResult(Result.SUCCESS);
                            } else {
                                // The method argument becomes the event name, so the main and
                                // backup probes are reported separately.
                                new EventReporter()
                                        .event(method)
                                        .url(url)
                                        .code(hr.code())
                                        .message(hr.message())
                                        .report();
                                callback.onResult(Result.FAILURE);
                            }
                        }
                    });
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }

    void loadLoginWeb(final boolean tagState, final Callback<OauthModel> callback) {
        final Map<String, String> params = new HashMap<>();
        DeviceManager dm = DeviceManager.getInstance();
        params.put("device", dm.getDeviceInfo());
        // usernames carries the stored account history; state is added only when tagState is set.
        params.put("usernames", AccountHistory.getHistoryAccounts());
        if (tagState) {
            params.put("state", dm.getUser().state);
        }
        params.put("top_bar", "1");
        RequestBuilder.newPost()
                .setUrl("https://api.sdk.example/openapiv2/oauth.html")
                .addBodyParams(params)
                .enqueueTyped(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> hr) {
                        // Cancelled requests are not reported as errors but are still passed to
                        // the callback below.
                        if (!hr.isSuccess() && !hr.isCancelled()) {
                            new EventReporter()
                                    .event("login.web.request_url")
                                    .code(hr.code())
                                    .message(hr.message())
                                    .params(params)
                                    .report();
                        }
                        // callback may be null, in which case the request only serves to report
                        // failures.
                        if (null != callback) {
                            callback.onResult(hr);
                        }
                    }
                });
    }

    void validateAccountUrls(final String favorForm, final String fallbackForm,
                             final Callback<String> callback) {
        // Example: if favorForm answers the HEAD request, the callback gets favorForm and
        // fallbackForm is never probed; otherwise fallbackForm is tried under its own event name.
        validateUrl("login.web.validate_main", favorForm, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> hr) {
                if (hr.isSuccess()) {
                    callback.onResult(new Result<>(Result.SUCCESS, favorForm));
                } else {
                    validateUrl("login.web.validate_backup", fallbackForm,
                            new Callback<Void>() {
                                @Override
                                public void onResult(Result<Void> hr2) {
                                    if (hr2.isSuccess()) {
                                        callback.onResult(new Result<>(Result.SUCCESS, fallbackForm));
                                    } else {
                                        // Both URLs failed, so the caller gets code 23 and a
                                        // string resource id instead of a URL.
                                        callback.onResult(new Result<String>(23, false,
                                                ResUtils.getStringId("m4399_ope_account_url_error")));
                                    }
                                }
                            });
                }
            }
        });
    }
}
