/*
 * Stand-in for the ad SDK's server (api.adsdk.example): its config and report paths, installed
 * into StubServer. The home config echoes the request's app id and package into the positions.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdEndpoints {
    /** Every position throttles loads to one per this many milliseconds. */
    static final long TIME_LIMIT_MILLIS = 3000;

    private AdEndpoints() {
    }

    static void install(StubServer server) {
        server.handle("/service/sdk/config/env", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                // env "2" applies in an app whose files dir holds the file "adsdk_env_2"
                JSONArray envs = new JSONArray().put(new JSONObject().put("env", "2").put("condition", "adsdk_env_2"));
                return StubServer.Answer.json(new JSONObject().put("code", 10000).put("message", "ok")
                        .put("data", envs).toString());
            }
        });
        server.handle("/service/sdk/config/home", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return StubServer.Answer.json(home(request.param("app_id"), request.param("pkg"),
                        request.param("env"), request.param("ver")).toString());
            }
        });
        StubServer.Handler ack = new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return StubServer.Answer.json(new JSONObject().put("code", 10000).put("message", "ok").toString());
            }
        };
        server.handle("/service/sdk/report/ad", ack);
        server.handle("/service/sdk/report/event", ack);
    }

    /**
     * An app id of letters, digits and '_' gets code 10000 with the GDT and Toutiao credentials and
     * the positions "&lt;app id&gt;-reward" (Toutiao), "-interstitial" and "-banner" (GDT); any other
     * app id, or a request without package or version, gets code 10001.
     */
    private static JSONObject home(String appId, String pkg, String env, String ver) throws Exception {
        if (!appId.matches("\\w+") || pkg.isEmpty() || ver.isEmpty()) {
            return new JSONObject().put("code", 10001).put("message", "unknown app: " + appId);
        }
        JSONObject channels = new JSONObject()
                .put("1", new JSONObject().put("channelAppId", "gdt-" + appId).put("channelSecret", "gdt-secret"))
                .put("5", new JSONObject().put("channelAppId", "tt-" + appId).put("channelSecret", "tt-secret"));
        JSONObject adInfo = new JSONObject()
                .put("1", new JSONObject()
                        .put(appId + "-interstitial", slot("1", pkg, appId, "interstitial"))
                        .put(appId + "-banner", slot("1", pkg, appId, "banner")))
                .put("5", new JSONObject()
                        .put(appId + "-reward", slot("5", pkg, appId, "reward")));
        return new JSONObject().put("code", 10000).put("message", "ok (env " + env + ")")
                .put("data", new JSONObject().put("channels", channels).put("adInfo", adInfo));
    }

    private static JSONArray slot(String channel, String pkg, String appId, String form) throws Exception {
        return new JSONArray().put(new JSONObject().put("channel", channel)
                .put("channelPosId", pkg + "/" + appId + "/" + form)
                .put("channelPlacementId", "")
                .put("timeLimit", TIME_LIMIT_MILLIS));
    }
}
