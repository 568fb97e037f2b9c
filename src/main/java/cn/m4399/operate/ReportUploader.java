/*
 * Sends a fire-and-forget statistics ping carrying a mark string.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

public class ReportUploader {
    public static void uploadMark(String mark) {
        // Uses a GET with query parameters: the current time in milliseconds, SDK version, the
        // fixed project "dujia", game key, the mark, device id and platform.
        RequestBuilder
                .newGet()
                .setUrl("https://stats.sdk.example/c.jpg")
                .addQueryParam("time", String.valueOf(System.currentTimeMillis()))
                .addQueryParam("sdk_version", DeviceManager.getSdkVersion())
                .addQueryParam("project", "dujia")
                .addQueryParam("game_key", AppConfigHolder.getInstance().getConfig().getGameKey())
                .addQueryParam("mark", mark)
                .addQueryParam("udid", DeviceManager.getInstance().getUniqueDeviceId())
                .addQueryParam("platform", "android")
                .enqueue(new Callback<HttpResponse>() {
                    // The response is discarded, and a failed request is neither reported nor
                    // retried.
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                    }
                });
    }
}
