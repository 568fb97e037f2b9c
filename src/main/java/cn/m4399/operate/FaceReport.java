/*
 * Builds face-verification monitoring reports. create copies action, uid and order number from a
 * WorkOrder, and putResult and putParams collect entries in a JSON object. buildRequest combines
 * all of these into a POST with the client's platform, app id, group and a timestamp. report
 * enqueues that request and logs when a reply arrives; reportNow only calls logRequest on it and
 * logs at once.
 */
package cn.m4399.operate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.Result;

public class FaceReport {
    private String action;
    private String uid;
    private String orderNo;
    /**
     * Serialized into the params field at build time, so every put made before report() is
     * included.
     */
    JSONObject params = new JSONObject();

    public static FaceReport create(String action, WorkOrder order) {
        final FaceReport report = new FaceReport();
        report.action = action;
        report.uid = order.uid;
        report.orderNo = order.orderNo;
        return report;
    }

    private RequestBuilder buildRequest() {
        final FvClient client = FaceVerifyService.getInstance().getClient();
        final ChainedMap<String, String> params = FaceVerifyService.getInstance().newParams();
        params.add("platform", String.valueOf(client.platform))
                .add("action", action)
                .add("appid", client.id)
                .add("group", client.group)
                .add("uid", uid)
                .add("orderNo", orderNo)
                .add("time", String.valueOf(System.currentTimeMillis()))
                .add("params", this.params.toString());
        return RequestBuilder.newPost()
                .setUrl("https://service.api-host.example/facedetector/monitor.html")
                .addBodyParams(params);
    }

    public FaceReport putResult(Result<?> result) {
        try {
            // putOpt skips null values, so a null message adds no key. Data is stored as its
            // String.valueOf text.
            params.putOpt("code", result.code())
                    .putOpt("success", result.isSuccess())
                    .putOpt("message", result.message());
            final Object rawData = result.data();
            if (rawData != null) {
                params.putOpt("data", String.valueOf(rawData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public FaceReport putParams(ChainedMap<String, String> params) {
        try {
            // Keys put here overwrite earlier ones of the same name, including code, success and
            // message.
            for (Map.Entry<String, String> param : params.entrySet()) {
                this.params.putOpt(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void report() {
        buildRequest().enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                Logger.debug("x. report fv action: %s", action);
            }
        });
    }

    public void reportNow() {
        buildRequest().logRequest();
        Logger.debug("x. report fv action: %s", action);
    }
}
