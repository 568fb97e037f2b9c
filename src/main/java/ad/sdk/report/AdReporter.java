/*
 * Turns each ad event into a GET URL on the report endpoint and hands it to a static ReportQueue.
 * The query carries the app key, package name, position, channel, unit, form type and action. The
 * queue holds URLs until onConfigLoaded opens it and sends every URL from then on, so
 * onConfigLoaded must be called once the home config is in.
 */
package ad.sdk.report;

import android.net.Uri;

import ad.sdk.config.AdConfig;
import ad.sdk.config.GlobalConfig;
import ad.sdk.position.ConfigUrls;

/**
 * Reports what happened to an ad (show, error, complete, click, close) to the ad server. The type
 * is the ad's form ("1": banner, "6": full-screen video). Reports made before the home config has
 * loaded are sent once it has.
 */
public final class AdReporter {
    private static final ReportQueue QUEUE = new ReportQueue();

    private AdReporter() {
    }

    public static void onConfigLoaded() {
        QUEUE.open();
    }

    public static void reportShow(AdConfig config, String type) {
        report("show", config, type);
    }

    public static void reportError(AdConfig config, String type) {
        report("error", config, type);
    }

    public static void reportComplete(AdConfig config, String type) {
        report("complete", config, type);
    }

    public static void reportClick(AdConfig config, String type) {
        report("click", config, type);
    }

    public static void reportClose(AdConfig config, String type) {
        report("close", config, type);
    }

    private static void report(String action, AdConfig config, String type) {
        // Uri.Builder encodes each value, so ids with spaces or ampersands do not break the query.
        // GlobalConfig is read when the event is reported, not when the queue sends it.
        QUEUE.add(Uri.parse(ConfigUrls.buildUrl("service/sdk/report/ad")).buildUpon()
                .appendQueryParameter("app_id", GlobalConfig.getAppKey())
                .appendQueryParameter("pkg", GlobalConfig.getPackageName())
                .appendQueryParameter("pos", config.adPosId)
                .appendQueryParameter("channel", config.channel)
                .appendQueryParameter("unit", config.unitId)
                .appendQueryParameter("type", type)
                .appendQueryParameter("action", action)
                .build().toString());
    }
}
