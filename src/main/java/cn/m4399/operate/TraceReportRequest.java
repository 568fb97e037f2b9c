/*
 * Sends a built failure report as a single event whose name ends with the report's kv.subject and
 * whose content is the whole JSON text.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Sends the one-key login's failure reports, built by {@link JsonPayloadBuilder}, to the SDK's
 * error collector. Fire-and-forget.
 */
public class TraceReportRequest {

    /**
     * @param payload the built report; its subject names the failed step in the event
     */
    public static void reportErrors(JSONObject payload) {
        JSONObject fields = payload.optJSONObject("kv");
        // Without a "kv" object, or without a subject in it, the event is named "login.onekey."
        // with nothing after the dot.
        String subject = fields == null ? "" : fields.optString("subject");
        new EventReporter()
                .event("login.onekey." + subject)
                .content(payload.toString())
                .send();
    }
}
