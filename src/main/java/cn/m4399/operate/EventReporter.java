/*
 * Builds an error report as a map of string fields through chained setters, then posts it to a
 * collector URL. Many setters are aliases: setEvent, event and action all write "event"; page,
 * className, source, context and activity all write "page". Each setter returns this for chaining.
 * Writing the same key again overwrites it. send logs the fields, adds device, game key, user id,
 * SDK version and time, and enqueues the POST; the callback only logs. The URL is the token
 * manager's collect URL when set, else the default.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a failed step to the SDK's error collector: the event's name and what is known of it,
 * with the device, the game and the user. Fire-and-forget: the answer is only logged.
 * <p>
 * The config's statistics collect_url is used once the config has loaded and names one.
 */
public class EventReporter {
    private static final String DEFAULT_URL = "https://api.example/openapiv2/report-index.html";

    /**
     * One instance collects one report. The map is not cleared by send, so a reused instance
     * resends old fields.
     */
    private final Map<String, String> fields = new HashMap<>();

    public EventReporter setEvent(String event) {
        return put("event", event);
    }

    public EventReporter event(String event) {
        return setEvent(event);
    }

    public EventReporter action(String event) {
        return setEvent(event);
    }

    /**
     * The request parameters of the failed call; they go along under their own names.
     */
    public EventReporter setParams(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Prefixes each key. For example, {"order": "12"} goes as param_order=12, beside
                // the other fields.
                put("param_" + entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public EventReporter params(Map<String, String> params) {
        return setParams(params);
    }

    public EventReporter param(String key, String value) {
        return put("param_" + key, value);
    }

    public EventReporter setCode(int code) {
        return put("code", String.valueOf(code));
    }

    public EventReporter code(int code) {
        return setCode(code);
    }

    public EventReporter resultCode(int code) {
        return setCode(code);
    }

    public EventReporter setMessage(String message) {
        return put("message", message);
    }

    public EventReporter message(String message) {
        return setMessage(message);
    }

    /**
     * The page (activity or other component) where the step failed.
     */
    public EventReporter page(String page) {
        return put("page", page);
    }

    public EventReporter className(String page) {
        return page(page);
    }

    public EventReporter source(String page) {
        return page(page);
    }

    public EventReporter context(Context context) {
        // A null context leaves the page unset. Otherwise the page is the class's simple name,
        // e.g. "PayActivity".
        return context == null ? this : page(context.getClass().getSimpleName());
    }

    public EventReporter activity(Context activity) {
        return context(activity);
    }

    /**
     * Only the intent's action, package and component go along, never its extras.
     */
    public EventReporter intent(Intent intent) {
        if (intent != null) {
            // Null parts are joined as the text "null". An intent with only action VIEW gives
            // "android.intent.action.VIEW null".
            put("intent", intent.getAction() + " " + intent.getPackage()
                    + (intent.getComponent() == null ? "" : " " + intent.getComponent().flattenToShortString()));
        }
        return this;
    }

    public EventReporter error(Throwable error) {
        // The whole stack trace goes as text; a null throwable leaves any earlier error in place.
        return error == null ? this : put("error", Log.getStackTraceString(error));
    }

    public EventReporter exception(Throwable error) {
        return error(error);
    }

    public EventReporter error(String error) {
        // Overwrites an error set by error(Throwable), and the reverse.
        return put("error", error);
    }

    public EventReporter url(String url) {
        return put("url", url);
    }

    public EventReporter userAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public EventReporter content(String content) {
        return put("content", content);
    }

    private EventReporter put(String key, String value) {
        // A null value is stored as "" so every field is sent.
        fields.put(key, value == null ? "" : value);
        return this;
    }

    public void send() {
        // Logged before the request, so the report shows in the log even if the send fails.
        Logger.warn("event report: %s", fields);
        DeviceManager dm = DeviceManager.getInstance();
        OperateConfig game = AppConfigHolder.getInstance().getConfig();
        ConfigModel.Statistics statistics = dm.getTokenManager().statistics;
        // A null statistics block or an empty collect URL both fall back to the default.
        String url = statistics == null || TextUtils.isEmpty(statistics.collectUrl)
                ? DEFAULT_URL : statistics.collectUrl;
        RequestBuilder.newPost()
                .setUrl(url)
                .addBodyParams(fields)
                .addBodyParam("device", dm.getDeviceInfo())
                .addBodyParam("game_key", game == null ? "" : game.getGameKey())
                .addBodyParam("uid", dm.getUser().uid)
                .addBodyParam("sdk_version", DeviceManager.getSdkVersion())
                .addBodyParam("time", String.valueOf(System.currentTimeMillis()))
                .enqueueCallback(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                        Logger.debug("event report sent: %s", result);
                    }
                });
    }

    public void report() {
        // Alias of send.
        send();
    }
}
