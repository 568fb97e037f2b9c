/*
 * Stand-in for the servers of the float ball, the user center, the review prompt and the VIP
 * notices (api.example, api.operate.example) and for the game box's download
 * (www.publisher.example), installed into StubServer. A plain service over what it holds for each
 * user, named by the request's session ("state-<uid>", as AccountEndpoints gives it): the newest
 * answer to the player's complaints (read once the complaint list was asked for), the VIP notice
 * (read once reported), the VIP coupons a test gave the user, whether the user has commented. A
 * request without a session gets 607.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CenterEndpoints {
    /** The game box's package, as its download carries it. */
    public static final String BOX_APK = "https://www.publisher.example/gamebox/gamebox.apk";
    /** The VIP coupons ({id, money, title, desc}) the server holds for each uid; none unless a test puts them. */
    public static final Map<String, JSONArray> COUPONS = new ConcurrentHashMap<>();
    /** The uids that have commented on the game in the game box. */
    public static final Set<String> COMMENTED = ConcurrentHashMap.newKeySet();
    private static final Set<String> COMPLAINTS_READ = ConcurrentHashMap.newKeySet();
    private static final Set<String> NOTICES_READ = ConcurrentHashMap.newKeySet();

    private CenterEndpoints() {
    }

    /** The uid that the request's session names; "" without one. */
    private static String uid(StubServer.Request request) {
        String state = request.param("state");
        return state.startsWith("state-") ? state.substring("state-".length()) : "";
    }

    private static String gameKey(StubServer.Request request) throws Exception {
        String key = request.param("gamekey").isEmpty() ? request.param("game_key") : request.param("gamekey");
        String device = request.param("device");
        return key.isEmpty() && !device.isEmpty() ? new JSONObject(device).optString("app_game_key") : key;
    }

    private static StubServer.Answer ok(Object result) throws Exception {
        return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString());
    }

    private static StubServer.Answer refuse(int code, String message) throws Exception {
        return StubServer.Answer.json(new JSONObject().put("code", code).put("message", message).toString());
    }

    /** Answers for a signed-in user only. */
    private abstract static class UserHandler implements StubServer.Handler {
        @Override
        public StubServer.Answer answer(StubServer.Request request) throws Exception {
            String uid = uid(request);
            return uid.isEmpty() ? refuse(607, "请登录") : answer(request, uid);
        }

        abstract StubServer.Answer answer(StubServer.Request request, String uid) throws Exception;
    }

    static void install(StubServer server) {
        // the ball's badge: the user's newest complaint answer is unread until the list was asked for
        server.handle("/openapiv2/game-reddot.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String uid = request.param("uid");
                return ok(new JSONObject().put("result", !uid.isEmpty() && !COMPLAINTS_READ.contains(uid)));
            }
        });
        server.handle("/openapiv2/complaint-newest.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                return ok(new JSONObject().put("id", "reply-" + uid)
                        .put("url", page(gameKey(request), "complaint") + "?id=reply-" + uid));
            }
        });
        // a page of the game by its key; the complaint list marks the answers read
        server.handle("/openapiv2/game-url.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                String key = request.param("key");
                if (!key.matches("\\w+")) {
                    return refuse(101, "页面不存在：" + key);
                }
                if ("complaintList".equals(key)) {
                    COMPLAINTS_READ.add(uid);
                }
                return ok(new JSONObject().put("url", page(gameKey(request), key)));
            }
        });
        server.handle("/openapiv2/recommend-cunstomrecommend.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                String game = gameKey(request);
                return ok(new JSONObject().put("time", "1").put("title", "新游推荐")
                        .put("content", "玩过游戏" + game + "的玩家都在玩").put("url", page(game, "recommend")));
            }
        });
        // the ball's coupon bubble: the user has VIP coupons to receive, at once
        server.handle("/openapiv2/coupon-remind.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                JSONArray coupons = COUPONS.get(uid);
                return coupons == null || coupons.length() == 0 ? refuse(201, "没有可领取的优惠券")
                        : ok(new JSONObject().put("delay", 0).put("count", coupons.length()));
            }
        });
        // the VIP coupons not yet shown: "connects" carries back the ids shown before
        server.handle("/openapiv2/gbcoupon-vipNew.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                String connects = request.param("connects");
                JSONArray shown = connects.isEmpty() ? new JSONArray()
                        : new JSONObject(connects).optJSONArray("shown");
                JSONArray all = COUPONS.containsKey(uid) ? COUPONS.get(uid) : new JSONArray();
                JSONArray fresh = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    if (!shown.toString().contains("\"" + all.getJSONObject(i).getString("id") + "\"")) {
                        fresh.put(all.getJSONObject(i));
                        shown.put(all.getJSONObject(i).getString("id"));
                    }
                }
                if (fresh.length() == 0) {
                    return refuse(201, "没有新的优惠券");
                }
                JSONObject config = new JSONObject().put("title", "VIP专属优惠券")
                        .put("btn_cancel", new JSONObject().put("name", "领取").put("func", "close_get"))
                        .put("btn_ok", new JSONObject().put("name", "去游戏盒使用").put("func", "jump-to-post-coupon"))
                        .put("btn_x", new JSONObject());
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("connects", new JSONObject().put("shown", shown))
                        .put("result", new JSONObject().put("coupons", fresh).put("config", config)).toString());
            }
        });
        // the VIP notice, until the user has read it
        server.handle("/openapiv2/boxVip-notice.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                if (NOTICES_READ.contains(uid)) {
                    return refuse(201, "没有新通知");
                }
                JSONArray benefits = new JSONArray();
                for (String name : new String[]{"专属客服", "生日礼包", "每月优惠券"}) {
                    benefits.put(new JSONObject().put("icon", "").put("corner_mark", "VIP").put("title", name));
                }
                return ok(new JSONObject().put("title", "恭喜升级VIP").put("tips", "用户" + uid + "已解锁新权益")
                        .put("content", benefits).put("button", new JSONObject().put("name", "查看权益")
                                .put("url", "https://www.publisher.example/vip/benefits.html")));
            }
        });
        server.handle("/openapiv2/boxVip-read.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                NOTICES_READ.add(uid);
                return ok(new JSONObject());
            }
        });
        // the review prompt: whether the user has commented, and the prompt's texts and limits
        server.handle("/openapiv2/comment-check.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                return ok(COMMENTED.contains(uid));
            }
        });
        server.handle("/openapiv2/comment.html", new UserHandler() {
            @Override
            StubServer.Answer answer(StubServer.Request request, String uid) throws Exception {
                JSONArray buttons = new JSONArray().put(new JSONObject().put("name", "去游戏盒评价").put("func", "comment"))
                        .put(new JSONObject().put("name", "不再提示").put("func", "never"))
                        .put(new JSONObject().put("name", "稍后再说").put("func", "later"));
                JSONObject prompt = new JSONObject().put("times", 2).put("total_times", 3).put("cycle", 60)
                        .put("content", "喜欢游戏" + gameKey(request) + "吗？来评价一下吧")
                        .put("btn_x", new JSONObject()).put("buttons", buttons);
                return ok(new JSONObject().put("2".equals(request.param("type")) ? "auto" : "manual", prompt)
                        .put("comment", new JSONObject().put("not_comment", "还没有看到你的评价")
                                .put("comment_success", "感谢你的评价")));
            }
        });
        // the game box's package: a zip that names the package and where it came from
        server.handle("/gamebox/gamebox.apk", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    // The download is a zip that holds only package.txt, unlike a real Android
                    // package, which must carry an AndroidManifest.xml and compiled code, so what
                    // this stub serves cannot be installed as an app.
                    zip.putNextEntry(new ZipEntry("package.txt"));
                    zip.write(("com.m4399.gamecenter\n" + request.host + request.path + "\n").getBytes("UTF-8"));
                    zip.closeEntry();
                }
                return new StubServer.Answer(200, "application/vnd.android.package-archive", bytes.toByteArray());
            }
        });
    }

    private static String page(String gameKey, String name) {
        return "https://www.publisher.example/game/" + gameKey + "/" + name + ".html";
    }
}
