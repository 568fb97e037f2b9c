/*
 * Stand-in for the SDK's config server: the start's two config paths (m.gameservice.example
 * conf.html and func-switch.html) and the reachability check the retry throttle asks
 * (m.api-host.example check.html) and the report path (api.example report-index.html), installed
 * into StubServer. The config names the game and package that the request's "device" parameter
 * carries; an unknown game key is refused.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers four JSON answers on the StubServer: conf.html parses the "device" parameter (an empty
 * one counts as "{}"), and any app_game_key that is not one or more word characters, an absent one
 * included, gets code 101. A valid key then goes by "func": "pay" to PayEndpoints.payConfig,
 * "screen_capture" to screenCapture, and anything else to conf, which builds every section from
 * the key and app_pkg_name. A key starting with "cdkey" gets activation mode 1, and any other key
 * gets 2. func-switch.html sets every SWITCHED_ON section to switch 1 and maintain to 0, while
 * check.html and report-index.html share one handler that only answers code 200.
 */
final class ConfigEndpoints {
    /** Every section whose switch func-switch turns on, the activation ones among them. */
    static final String[] SWITCHED_ON = {"statistics", "update", "login", "protect", "assist",
            "gamebox", "pay", "operate", "dujia", "customer", "coupon", "fcm", "health", "fufei"};

    private ConfigEndpoints() {
    }

    static void install(StubServer server) {
        server.handle("/openapiv2/conf.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                JSONObject device = new JSONObject(request.param("device").isEmpty() ? "{}" : request.param("device"));
                String gameKey = device.optString("app_game_key");
                if (!gameKey.matches("\\w+")) {
                    return StubServer.Answer.json(new JSONObject().put("code", 101)
                            .put("message", "游戏不存在：" + gameKey).toString());
                }
                // the pay config (PayConfigLoader, func=pay): the billing stand-in's pay section
                if ("pay".equals(request.param("func"))) {
                    return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                            .put("result", new JSONObject().put("pay", PayEndpoints.payConfig(gameKey))).toString());
                }
                if ("screen_capture".equals(request.param("func"))) {
                    return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                            .put("result", new JSONObject().put("screen_capture", screenCapture(gameKey))).toString());
                }
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", conf(gameKey, device.optString("app_pkg_name"))).toString());
            }
        });
        server.handle("/openapiv2/func-switch.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                JSONObject switches = new JSONObject().put("maintain", new JSONObject().put("switch", 0));
                for (String section : SWITCHED_ON) {
                    switches.put(section, new JSONObject().put("switch", 1));
                }
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", switches).toString());
            }
        });
        StubServer.Handler ack = new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok").toString());
            }
        };
        server.handle("/openapiv2/check.html", ack);
        // the reports the SDK sends (EventReporter), e.g. a refused start
        server.handle("/openapiv2/report-index.html", ack);
    }

    /** The shortest video, in seconds, that the screen_capture config lets the game center publish. */
    static final int SHARE_TIME = 5;

    /** conf.html's func=screen_capture: the game center's shortest video and its tip, the editor's tip. */
    private static JSONObject screenCapture(String gameKey) throws Exception {
        return new JSONObject().put("share_time", SHARE_TIME)
                .put("share_tips", "游戏" + gameKey + "的视频至少录制" + SHARE_TIME + "秒才能发布")
                .put("edit_tips", "拖动两端选取片段，保存后可在相册找到");
    }

    /** The details of each section, for the game: its name, package and ids come from its key. */
    private static JSONObject conf(String gameKey, String pkg) throws Exception {
        int id = Math.abs(gameKey.hashCode() % 100000);
        String web = "https://www.publisher.example/game/" + gameKey;
        return new JSONObject()
                .put("basic", new JSONObject().put("name", "游戏" + gameKey).put("package", pkg)
                        .put("client_id", "client-" + gameKey).put("team", 1).put("id_card_switch", 1))
                .put("statistics", new JSONObject().put("heartbeat_time", 50).put("watcher_time", 5))
                .put("update", new JSONObject().put("auto_update", 0))
                .put("maintain", new JSONObject().put("state", 0))
                .put("login", new JSONObject().put("auth_login", 1).put("protocol", web + "/protocol.html")
                        .put("intercept_switch", 1))
                .put("protect", new JSONObject().put("every_time", 0).put("captcha_switch", 2).put("captcha_type", 1))
                .put("assist", new JSONObject().put("enter_url", web + "/center.html"))
                .put("gamebox", new JSONObject()
                        .put("basic", new JSONObject().put("box_id", id).put("forums_id", id + 1).put("circle_id", id + 2)
                                .put("download_url", "https://www.publisher.example/gamebox.apk")
                                // what GameBoxConfig reads: the package, the prompts' texts and the download dialog
                                .put("apk_download_url", CenterEndpoints.BOX_APK)
                                .put("tips", new JSONObject().put("game_box_down_msg_ask", "下载游戏盒，领取更多福利")
                                        .put("game_box_game_forum_msg", "下载游戏盒，进入游戏论坛")
                                        .put("game_box_gift_bag_msg", "下载游戏盒，领取游戏礼包")
                                        .put("game_box_user_raiders_msg", "下载游戏盒，查看游戏攻略")
                                        .put("game_box_website_msg", "下载游戏盒，访问游戏官网")
                                        .put("game_box_coupon_tip", "下载游戏盒，使用优惠券")
                                        .put("game_box_login", "下载游戏盒，一键登录")
                                        .put("game_box_switch", "下载游戏盒，切换账号"))
                                .put("download", new JSONObject().put("title", "下载游戏盒").put("tips", "游戏盒是游戏的好伙伴")
                                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "取消"))
                                                .put(new JSONObject().put("name", "下载")))))
                        .put("circle", new JSONObject().put("action", "com.m4399.gamecenter.action.FORUMS").put("wap", web + "/circle.html"))
                        .put("raiders", new JSONObject().put("action", "com.m4399.gamecenter.action.RAIDERS").put("wap", web + "/raiders.html"))
                        .put("gift", new JSONObject().put("action", "com.m4399.gamecenter.action.GIFT").put("wap", web + "/gift.html")))
                .put("operate", new JSONObject().put("activation_check", 1).put("share_switch", 1).put("comment_switch", 1))
                .put("dujia", new JSONObject()
                        .put("activate", new JSONObject().put("mode", gameKey.startsWith("cdkey") ? 1 : 2).put("kb_switch", 0)
                                .put("popup", new JSONObject().put("title", "激活游戏")
                                        .put("btn_ok", new JSONObject().put("name", "去激活").put("url", web + "/activate.html")))
                                .put("popup_inside", new JSONObject().put("code_label", "激活码").put("tips", "请输入激活码")
                                        .put("btn_4399game", new JSONObject().put("name", "获取激活码").put("url", web + "/cdkey.html"))
                                        .put("btn_ok", new JSONObject().put("name", "激活"))))
                        .put("gift", new JSONArray()).put("activity", new JSONArray()))
                .put("customer", new JSONObject().put("enter_url", web + "/customer.html"))
                .put("coupon", new JSONObject().put("my_enter_url", web + "/coupon.html")
                        .put("my_enter_url_v2", web + "/coupon-v2.html"))
                .put("fcm", new JSONObject().put("ptid", "pt-" + gameKey).put("default_interval", 60))
                .put("health", new JSONObject().put("url", web + "/health.html").put("fail_times", 3)
                        // the dialog after failed heartbeats
                        .put("config", new JSONObject().put("title", "网络异常").put("content", "防沉迷服务暂时无法连接，请重试")
                                .put("buttons", new JSONArray().put(new JSONObject().put("name", "重试").put("func", "retry"))
                                        .put(new JSONObject().put("name", "退出游戏").put("func", "kill_process")))));
    }
}
