/*
 * A singleton lifecycle callback that counts started activities. The move from 0 to 1 records the
 * start time and queues a "foreground" event. The move back to 0 queues a "background" event with
 * the whole seconds since then. Events go through its own ReportQueue, which holds them until
 * onConfigLoaded opens it, and nothing is counted before register.
 */
package ad.sdk.report;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import ad.sdk.config.GlobalConfig;
import ad.sdk.position.ConfigUrls;

/**
 * Tracks the app's time in the foreground from its activities' lifecycle: an event when the
 * first activity starts and one, with the seconds spent, when the last one stops. Events are sent
 * once the home config has loaded.
 */
public class EventTracker implements Application.ActivityLifecycleCallbacks {
    private static final EventTracker INSTANCE = new EventTracker();

    private final ReportQueue queue = new ReportQueue();
    private Application application;
    /**
     * When switching activities, the next one starts before the last one stops, so the count stays
     * above 0 and no event is sent.
     */
    private int started;
    private long foregroundSince;

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Registers once; a later call with the same Application does nothing.
     */
    public synchronized void register(Application application) {
        if (this.application == application) {
            return;
        }
        // Registering with a different Application first unregisters from the old one, so
        // callbacks do not come from both.
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void onConfigLoaded() {
        queue.open();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            foregroundSince = SystemClock.elapsedRealtime();
            track("foreground", 0);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The started > 0 check keeps a stop without a matching start from driving the count below
        // 0.
        if (started > 0 && --started == 0) {
            // Integer division truncates, so 2999 ms in the foreground reports 2 seconds.
            track("background", (SystemClock.elapsedRealtime() - foregroundSince) / 1000);
        }
    }

    private void track(String event, long seconds) {
        queue.add(Uri.parse(ConfigUrls.buildUrl("service/sdk/report/event")).buildUpon()
                .appendQueryParameter("app_id", GlobalConfig.getAppKey())
                .appendQueryParameter("pkg", GlobalConfig.getPackageName())
                .appendQueryParameter("event", event)
                .appendQueryParameter("seconds", String.valueOf(seconds))
                .build().toString());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
