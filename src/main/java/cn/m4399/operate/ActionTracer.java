package cn.m4399.operate;

import android.os.SystemClock;

import cn.m4399.operate.util.Logger;

/**
 * Times one step of a carrier login (pre-login, login) from start() and reports how long it took
 * once it has gone through.
 */
public class ActionTracer {
    private String service;
    private String appId;
    private String action;
    private long startedAt;

    /**
     * Tags the trace with the carrier service and the app id it runs under.
     */
    public ActionTracer filter(String service, String appId) {
        this.service = service;
        this.appId = appId;
        return this;
    }

    public ActionTracer action(String action) {
        this.action = action;
        return this;
    }

    public ActionTracer start() {
        startedAt = SystemClock.elapsedRealtime();
        return this;
    }

    /**
     * Reports the step as done, with the time since start().
     */
    public void send() {
        long cost = SystemClock.elapsedRealtime() - startedAt;
        Logger.debug("trace %s/%s: %s ms", service, action, cost);
        new EventReporter()
                .event("login.onekey.trace." + action)
                .param("service", service)
                .param("app_id", appId)
                .param("cost", String.valueOf(cost))
                .send();
    }
}
