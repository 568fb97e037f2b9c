/*
 * Collects named fields into one JSON object through chained put methods. build then adds sdk, app
 * and device sections and wraps everything as {"ts": current millis, "kv": fields}. The put
 * methods and build all write into the same fields object, so calling build again overwrites those
 * three sections with fresh values. JSON errors are printed and skipped, not thrown.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.account.login.provider.Carrier;
import cn.m4399.operate.account.login.provider.LoginManager;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Result;

public class JsonPayloadBuilder {
    /**
     * Written by every put method and by build; becomes the "kv" value of the built object.
     */
    private final JSONObject fields;

    public JsonPayloadBuilder() {
        this.fields = new JSONObject();
    }

    public JsonPayloadBuilder putResult(Result<?> result) {
        try {
            // data is stored through String.valueOf, so a null data value becomes the text "null"
            // and any other object becomes its toString.
            JSONObject json = new JSONObject()
                    .put("code", result.code())
                    .put("success", result.success())
                    .put("message", result.message())
                    .put("data", String.valueOf(result.data()));
            fields.put("result", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public JsonPayloadBuilder putSubject(String subject) {
        putString("subject", subject);
        return this;
    }

    public JsonPayloadBuilder putObject(String name, Object value) {
        try {
            // null is stored as an empty string, not as a JSON null.
            if (value == null) {
                fields.put(name, "");
            } else if (value instanceof JSONObject) {
                fields.put(name, (JSONObject) value);
            } else if (value instanceof String) {
                // A String is parsed as JSON text: putObject("x", "{\"a\":1}") stores a nested
                // object, while "abc" throws, and the catch below stores the raw text instead.
                fields.put(name, new JSONObject(String.valueOf(value)));
            } else {
                // Other types, numbers included, are stored as their string form.
                fields.put(name, String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Fallback for strings that do not parse as a JSON object.
            try {
                fields.put(name, String.valueOf(value));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return this;
    }

    public JsonPayloadBuilder putString(String name, String value) {
        // Empty or null names and null values are skipped, which leaves any earlier value for that
        // name in place.
        if (!TextUtils.isEmpty(name) && value != null)
            try {
                fields.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return this;
    }

    /**
     * The sim value itself is not stored; only Carrier.toAppName(sim) and the string form of
     * HashUtils.hash over its bytes are kept.
     */
    public JsonPayloadBuilder putP3rdInfo(String appName, String version, String sim, String appId) {
        try {
            fields.put("p3rdInfo",
                    new JSONObject()
                            .put("name", appName)
                            .put("version", version)
                            .put("appId", appId)
                            .put("carrier", Carrier.toAppName(sim))
                            .put("mnc_prev", String.valueOf(HashUtils.hash(sim.getBytes()))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public JSONObject build() {
        try {
            // The sdk version fields are literal constants, while app and device values are read
            // from LoginManager, AppInfo, DeviceInfo and Carrier each time build runs.
            fields.put("sdk",
                    new JSONObject()
                            .put("versionName", "2.5.0")
                            .put("versionCode", 70))
                    .put("app",
                            new JSONObject()
                                    .put("clientId", LoginManager.getInstance().getChannel())
                                    .put("pkgName", AppInfo.packageName())
                                    .put("versionName", AppInfo.versionName())
                                    .put("versionCode", AppInfo.versionCode()))
                    .put("device",
                            new JSONObject()
                                    .put("platform", "Android")
                                    .put("model", DeviceInfo.model)
                                    .put("version", DeviceInfo.version)
                                    .put("apiLevel", DeviceInfo.apiLevel)
                                    .put("carrier", Carrier.getCarrierName())
                                    .put("mnc_now", String.valueOf(HashUtils.hash(Carrier.getSimOperator().getBytes())))
                    );
            // The timestamp is taken when build runs, not when the builder was created.
            return new JSONObject()
                    .put("ts", System.currentTimeMillis())
                    .put("kv", fields);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException, and fields may already hold some of the added
        // sections.
        return new JSONObject();
    }
}
