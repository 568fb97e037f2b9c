/*
 * Sends one click count per call to a statistics URL as a GET request. Only the callback logs the
 * answer, so a failed send changes nothing for the caller. The URL comes from the token manager's
 * statistics config when it names a click URL, else from the built-in default. The game key comes
 * from the app config when it is loaded, else it is sent empty.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

/**
 * Counts the player's clicks on the SDK's pages: a fire-and-forget GET to the statistics server,
 * with the click's code and, for some, an extra text (often JSON). The answer is only logged.
 * <p>
 * The config's statistics click_url is used once the config has loaded and names one.
 */
public class ClickEventReporter {
    private static final String DEFAULT_URL = "https://stats.sdk.example/c.jpg";

    /**
     * Sends the click with an empty extra text.
     */
    public static void report(int code) {
        reportWithExtra(code, "");
    }

    /**
     * Reads the device manager, app config and statistics on every call, so a config that loads
     * later is picked up by the next click.
     */
    public static void reportWithExtra(int code, String extra) {
        DeviceManager dm = DeviceManager.getInstance();
        OperateConfig game = AppConfigHolder.getInstance().getConfig();
        ConfigModel.Statistics statistics = dm.getTokenManager().statistics;
        // A null statistics block or an empty click URL both fall back to the default.
        String url = statistics == null || TextUtils.isEmpty(statistics.clickUrl)
                ? DEFAULT_URL : statistics.clickUrl;
        // The time makes every request URL distinct, so no cached answer is reused.
        RequestBuilder.newGet()
                .setUrl(url)
                .addQueryParam("time", String.valueOf(System.currentTimeMillis()))
                .addQueryParam("sdk_version", DeviceManager.getSdkVersion())
                .addQueryParam("project", DeviceManager.sdkName)
                .addQueryParam("game_key", game == null ? "" : game.getGameKey())
                .addQueryParam("mark", String.valueOf(code))
                .addQueryParam("extra", extra)
                .addQueryParam("uid", dm.getUser().uid)
                .addQueryParam("udid", dm.getUdid())
                .addQueryParam("platform", "android")
                .enqueue(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                        // The lambda-free callback captures code, so it logs which click the
                        // result belongs to.
                        Logger.debug("click %s reported: %s", code, result);
                    }
                });
    }
}
