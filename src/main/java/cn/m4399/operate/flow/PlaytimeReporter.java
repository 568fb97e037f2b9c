/*
 * Reports playtime in fixed slices after a purchase is confirmed. Each start creates a one-thread
 * scheduler and shuts down the previous one, so at most one reporter keeps ticking. Every 6
 * seconds, unless there is no network, the screen is locked, or uid or URL are empty, it posts the
 * uid, the game package from GameBoxLauncher and a duration of 6 to the report URL.
 */
package cn.m4399.operate.flow;

import android.content.Context;
import android.app.KeyguardManager;
import android.text.TextUtils;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class PlaytimeReporter {

    /**
     * The one reporter that runs; a new start shuts the one before it down.
     */
    private static ScheduledExecutorService running;

    private String uid;

    private String reportUrl;

    /**
     * A skipped tick is not made up later, so time spent locked or offline is never reported.
     */
    private boolean shouldSkip(Context ctx) {
        boolean locked =
                ((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE))
                        .inKeyguardRestrictedInputMode();
        if (!ActivityUtils.isNetworkConnected()
                || locked || TextUtils.isEmpty(uid) || TextUtils.isEmpty(reportUrl))
            return true;

        return false;
    }

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void start(final Context ctx) {
        if (TextUtils.isEmpty(reportUrl))
            return;

        // A fresh scheduler every time; the shared field is swapped under the class lock so two
        // starts cannot both keep running.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        synchronized (PlaytimeReporter.class) {
            // shutdown() stops further runs of periodic tasks already scheduled, so the old
            // reporter's ticks end.
            if (running != null)
                running.shutdown();
            running = executor;
        }
        executor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldSkip(ctx))
                            return;

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("uid", uid);
                        // The reported duration matches the 6-second period, so each tick stands
                        // for one slice of play.
                        params.put("duration", String.valueOf(6));
                        params.put("package", GameBoxLauncher.gamePackage);
                        if (!TextUtils.isEmpty(reportUrl))
                            RequestBuilder.newPost().setUrl(reportUrl)
                                    .addBodyParams(params)
                                    .execute();
                    }
                }, 6, 6, TimeUnit.SECONDS);
    }

    void setUid(String uid) {
        this.uid = uid;
    }
}
