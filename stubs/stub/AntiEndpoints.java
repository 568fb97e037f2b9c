/*
 * Stand-in for the servers of anti-addiction, real name, authenticate and face verification,
 * installed into StubServer: the heartbeat (apps.game-platform.example /online/heartbeat) with its
 * play-time count and popups, the real-name form's labels and check (oauth-realname.html), the
 * authenticate config (flex-index.html) and its ID page (www.publisher.example bind/idcard.html), the
 * face-verify status cards (faceDetect-index.html) and the face service (face.service.example
 * facedetector/index.html and result.html, service.api-host.example facedetector/monitor.html).
 * Users are known by their session ("state-<uid>", see AccountEndpoints) or by uid and access
 * token; what each answer says is computed from what the request carries and what the user did.
 * The name and ID number the real-name check accepted are kept per uid, and the user answers
 * (AccountEndpoints) carry the real-name state from them.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AntiEndpoints {
    /** The play time a user has a day, in seconds. */
    public static final int ALLOWANCE = 3600;
    /** The interval of the heartbeats the answers ask for, in seconds. */
    static final int INTERVAL = 60;
    /** The sign key the SDK holds while the config names no secret of its own. */
    static final String SIGN_KEY = "{FCM_SECRET_PLACEHOLDER}";
    private static final String WEB = "https://www.publisher.example";

    /**
     * The code the heartbeat answers with its popups (201 real name needed, 202 counting down to
     * the end of today's time, 203 a face check needed); 0 for a plain pass. Set by a test.
     */
    public static volatile int popups;
    /** The query of each heartbeat received, in order. */
    public static final List<Map<String, String>> BEATS = new CopyOnWriteArrayList<>();
    /** The action of each face-verify stage reported to the monitor, in order. */
    public static final List<String> MONITOR = new CopyOnWriteArrayList<>();
    /** The name and ID number the real-name check accepted, by uid: from the real-name form or the ID page. */
    static final Map<String, String[]> REAL_NAMES = new ConcurrentHashMap<>();

    /** The seconds each session (heartbeat token) counted last. */
    private static final Map<String, Integer> SESSIONS = new ConcurrentHashMap<>();
    /** The seconds reported outside a session, by uid. */
    private static final Map<String, Integer> LOOSE = new ConcurrentHashMap<>();
    /** The uid each face-verify order was issued to, by face id. */
    private static final Map<String, String> FACE_ORDERS = new ConcurrentHashMap<>();
    /** The uids whose face check passed. */
    private static final Map<String, Boolean> FACE_PASSED = new ConcurrentHashMap<>();
    private static final AtomicInteger serial = new AtomicInteger();

    private AntiEndpoints() {
    }

    static void install(StubServer server) throws Exception {
        AccountEndpoints.LABELS.put("sdk_smrz_window_v2", realNameCard());
        AccountEndpoints.LABELS.put("sdk_smrz_window_ok", new JSONObject().put("title", "确认信息")
                .put("content", "你填写的身份信息属于未成年人，提交后将受到防沉迷限制，请确认")
                .put("buttons", new JSONArray().put(button("确认提交", "")).put(button("返回修改", ""))));
        server.handle("/online/heartbeat", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return heartbeat(request);
            }
        });
        server.handle("/openapiv2/oauth-realname.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return realName(request);
            }
        });
        server.handle("/openapiv2/flex-index.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String uid = uidOf(request);
                if (uid == null) {
                    return ok(606, "请重新登录", null);
                }
                if (REAL_NAMES.containsKey(uid)) {
                    return ok(200, "ok", new JSONObject().put("status", 1));
                }
                // a bound phone and a real name, in that order
                JSONArray steps = new JSONArray()
                        .put(new JSONObject().put("type", "phone").put("value", WEB + "/bind/phone.html?uid=" + uid))
                        .put(new JSONObject().put("type", "idcard").put("value", WEB + "/bind/idcard.html?uid=" + uid));
                return ok(200, "ok", new JSONObject().put("status", 0).put("config", new JSONObject()
                        .put("title", "账号认证").put("content", "根据国家规定，请先绑定手机并完成实名认证")
                        .put("btn_x", button("关闭", "close"))
                        .put("buttons", new JSONArray().put(button("去认证", "").put("url", steps)))));
            }
        });
        // the ID page the authenticate config names: its form posts the name and ID number to the check
        server.handle("/bind/idcard.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!"POST".equals(request.method)) {
                    return StubServer.Answer.form("姓名<input name=real_name>身份证号<input name=id_serial><button>提交</button>");
                }
                return check(request.param("uid"), request.param("real_name"), request.param("id_serial"));
            }
        });
        server.handle("/openapiv2/faceDetect-index.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String uid = uidOf(request);
                return uid == null ? ok(606, "请重新登录", null)
                        : ok(200, "ok", faceCard(uid, request.param("key"), request.param("type")));
            }
        });
        server.handle("/facedetector/index.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return faceParams(request);
            }
        });
        server.handle("/facedetector/result.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String uid = FACE_ORDERS.get(request.param("faceId"));
                if (uid == null || !uid.equals(request.param("uid"))) {
                    return ok(404, "人脸核身订单不存在", null);
                }
                if (!"200".equals(request.param("code")) || !"true".equals(request.param("isSuccess"))) {
                    return ok(400, "人脸核身未通过：" + request.param("errorDesc"), null);
                }
                FACE_PASSED.put(uid, true);
                return ok(200, "认证成功", new JSONObject().put("order_no", request.param("orderNo")));
            }
        });
        server.handle("/facedetector/monitor.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                MONITOR.add(request.param("action"));
                return ok(200, "ok", null);
            }
        });
    }

    /** The user's uid: from a known session's state, else null. */
    private static String uidOf(StubServer.Request request) {
        Matcher m = Pattern.compile("state-(\\d+)").matcher(request.param("state"));
        return m.matches() ? m.group(1) : null;
    }

    private static StubServer.Answer ok(int code, String message, Object result) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("message", message);
        return StubServer.Answer.json(result == null ? json.toString() : json.put("result", result).toString());
    }

    private static JSONObject button(String name, String func) throws Exception {
        return new JSONObject().put("name", name).put("func", func);
    }

    /** The seconds the user has played today: the last count of each session plus the loose ones. */
    public static int played(String uid) {
        int seconds = LOOSE.containsKey(uid) ? LOOSE.get(uid) : 0;
        for (Map.Entry<String, Integer> session : SESSIONS.entrySet()) {
            if (session.getKey().startsWith("hb-" + uid + "-")) {
                seconds += session.getValue();
            }
        }
        return seconds;
    }

    /**
     * A heartbeat: the session's token (a new one when the request has none), the interval and the
     * time left from the durations sent; its popups when a test switched them on. The answer is
     * signed as the SDK checks it.
     */
    private static StubServer.Answer heartbeat(StubServer.Request request) throws Exception {
        BEATS.add(request.query);
        String uid = request.param("uid");
        if (uid.isEmpty() || !request.param("access_token").equals("token-" + uid)) {
            return signed(new JSONObject().put("code", 401).put("message", "登录已失效，请重新登录"));
        }
        int duration = Math.max(0, Integer.parseInt(request.param("duration").isEmpty() ? "0" : request.param("duration")));
        String token = request.param("token");
        if (token.isEmpty()) {
            // the login's beat, or a count kept from before the session
            LOOSE.put(uid, (LOOSE.containsKey(uid) ? LOOSE.get(uid) : 0) + duration);
            token = "hb-" + uid + "-" + serial.incrementAndGet();
            SESSIONS.put(token, 0);
        } else {
            // a session's beats count from its start
            SESSIONS.put(token, duration);
        }
        int remaining = Math.max(0, ALLOWANCE - played(uid));
        int code = popups == 0 ? 200 : popups;
        JSONObject result = new JSONObject().put("token", token).put("interval", INTERVAL)
                .put("time_remaining", remaining).put("verify_status", 1)
                .put("idcard_status", REAL_NAMES.containsKey(uid) ? 1 : 0);
        JSONArray main = new JSONArray();
        JSONObject others = new JSONObject();
        if (code == 201) {
            // the real-name card: its close leaves the game, its account row switches the account
            main.put(realNameCard().put("type", 3).put("popup_id", "realname")
                    .put("close_action", button("", "exit_game")).put("account_action", button("", "switch_account")));
        } else if (code == 202) {
            main.put(new JSONObject().put("type", 1).put("popup_id", "notice").put("title", "防沉迷提示")
                    .put("content", "你今日的游戏时间还剩%before_start%，请合理安排").put("before_start", remaining)
                    .put("time_format", "%min%分%sec%秒")
                    .put("buttons", new JSONArray().put(button("退出游戏", "exit_game")).put(button("我知道了", "exit_popup"))));
            result.put("countdown", new JSONArray().put(new JSONObject().put("type", 2).put("moment", 60)
                    .put("content", "1分钟后你将下线").put("popup_id", "last-minute")
                    .put("buttons", new JSONArray().put(button("实名认证", "wssfxx")))));
            result.put("offline", new JSONObject().put("type", 1).put("title", "已下线")
                    .put("content", "你今日的游戏时间已用完")
                    .put("buttons", new JSONArray().put(button("切换账号", "switch_account")).put(button("退出游戏", "exit_game"))));
        } else if (code == 203) {
            // the face check this user's play needs, or a card that it passed
            main.put(faceCard(uid, FACE_PASSED.containsKey(uid) ? "success" : "limit", "play").put("type", 7));
            others.put("story", new JSONObject().put("type", 8).put("title", "人脸验证说明")
                    .put("content", "为保护未成年人，需要确认是账号本人在游戏")
                    .put("buttons", new JSONArray().put(button("返回", "pop_back"))));
        }
        if (main.length() > 0) {
            result.put("pop_config", main).put("other_popups", others);
        }
        return signed(new JSONObject().put("code", code).put("message", code == 200 ? "ok" : "防沉迷限制").put("result", result));
    }

    /** The body with its sign: the digest of the body without it plus the key. */
    private static StubServer.Answer signed(JSONObject json) throws Exception {
        String body = json.toString();
        String sign = md5(body + SIGN_KEY);
        return StubServer.Answer.json(body.substring(0, body.length() - 1) + ",\"sign\":\"" + sign + "\"}");
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The real-name form: its labels, links and the commit button. */
    private static JSONObject realNameCard() throws Exception {
        return new JSONObject().put("title", "实名认证").put("header", new JSONObject().put("icon_url", WEB + "/close.png"))
                .put("account", new JSONObject().put("show", 1).put("text", "切换账号"))
                .put("name_label", "姓名").put("id_label", "身份证号")
                .put("name_hint", "请输入真实姓名").put("id_hint", "请输入身份证号码")
                .put("tip", "身份信息仅用于实名认证，不会泄露").put("warn_tip", "根据国家规定，游戏用户需要实名认证").put("warn_level", 1)
                .put("foreign", new JSONObject().put("name", "境外用户").put("url", WEB + "/realname/foreign.html?uid=%s&access_token=%s&token=%s"))
                .put("link", new JSONObject().put("name", "遇到问题").put("url", "https://my.operator.example/feedback/?from=realname"))
                .put("commit", new JSONObject().put("name", "提交"));
    }

    /**
     * The real-name check of the name and ID number sent (each as the SDK encodes it: a five-letter
     * key, the Base64 of the value, "=="): a Chinese name, an ID number with its birth date and
     * check digit. An adult and a minor pass; the user's real name is kept.
     */
    private static StubServer.Answer realName(StubServer.Request request) throws Exception {
        String uid = uidOf(request);
        if (uid == null) {
            return ok(606, "请重新登录", null);
        }
        return check(uid, decodeParam(request.param("real_name")), decodeParam(request.param("id_serial")));
    }

    /** The check of a name and ID number for the user; what it accepts is kept. */
    private static StubServer.Answer check(String uid, String name, String id) throws Exception {
        if (!name.matches("[\\u4e00-\\u9fa5·]{2,20}")) {
            return ok(10401, "请输入正确的姓名", null);
        }
        Date birth = birthOf(id);
        if (birth == null) {
            return ok(10402, "身份证号码格式不正确", null);
        }
        Calendar adultDay = Calendar.getInstance();
        adultDay.setTime(birth);
        adultDay.add(Calendar.YEAR, 18);
        boolean adult = !adultDay.after(Calendar.getInstance());
        REAL_NAMES.put(uid, new String[]{name, id});
        return ok(200, adult ? "实名认证成功" : "实名认证成功，未成年人将受到防沉迷限制", new JSONObject()
                .put("adult", adult).put("id_info", idInfo(uid, new JSONObject())));
    }

    /**
     * Puts the user's real-name state into the answer: for a user the check accepted, a real name
     * checked and passed (validateState 1); nothing for one without.
     */
    static JSONObject idInfo(String uid, JSONObject answer) throws Exception {
        if (REAL_NAMES.containsKey(uid)) {
            answer.put("idcard_state", 1).put("id_checked_real", true).put("idcard_editable", false).put("validateState", 1);
        }
        return answer;
    }

    static String decodeParam(String value) throws Exception {
        if (value.length() < 7) {
            return "";
        }
        byte[] raw = java.util.Base64.getMimeDecoder().decode(value.substring(5, value.length() - 2));
        return new String(raw, "UTF-8").trim();
    }

    /** The birth date of an 18-digit ID number whose check digit fits, else null. */
    private static Date birthOf(String id) {
        if (!id.matches("\\d{17}[0-9Xx]")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // the weights are 2^(17-i) mod 11
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        int check = (12 - sum % 11) % 11;
        if (Character.toUpperCase(id.charAt(17)) != (check == 10 ? 'X' : (char) ('0' + check))) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Date birth = format.parse(id.substring(6, 14));
            return birth.after(new Date()) ? null : birth;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * The face-verify status card for a state (maintain, success, fail, limit) and scene: a passed
     * check lets the player go on, a failed or needed one offers a check under a new order.
     */
    private static JSONObject faceCard(String uid, String key, String scene) throws Exception {
        JSONArray buttons = new JSONArray();
        String title;
        if ("success".equals(key)) {
            title = "人脸验证成功";
            buttons.put(button("进入游戏", "fv_exit_popup"));
        } else if ("maintain".equals(key)) {
            title = "人脸验证维护中";
            buttons.put(button("退出游戏", "exit_game"));
        } else {
            title = "fail".equals(key) ? "人脸验证未通过" : "需要人脸验证";
            buttons.put(button("开始验证", "face_detect").put("order_no", "order-" + uid + "-" + serial.incrementAndGet()))
                    .put(button("退出游戏", "exit_game"));
        }
        return new JSONObject().put("title", title).put("content", "场景：" + scene)
                .put("icon", "limit".equals(key) ? "face_detect" : "face_detect_" + key)
                .put("btn_change_account", button("切换账号", "switch_account"))
                .put("link", new JSONObject().put("name", "有疑问").put("url", WEB + "/face/help.html"))
                .put("buttons", buttons);
    }

    /**
     * The parameters the face SDK logs in with for the order sent: its face id, app, user, nonce,
     * sign and licence; 201 for a user whose check passed before.
     */
    private static StubServer.Answer faceParams(StubServer.Request request) throws Exception {
        String uid = request.param("uid");
        String order = request.param("orderNo");
        if (request.param("appid").isEmpty() || uid.isEmpty() || order.isEmpty()) {
            return ok(400, "缺少参数", null);
        }
        if (FACE_PASSED.containsKey(uid)) {
            return ok(201, "已认证", null);
        }
        String faceId = md5(order + request.param("time")).substring(0, 16);
        String nonce = md5(faceId + serial.incrementAndGet());
        FACE_ORDERS.put(faceId, uid);
        return ok(200, "ok", new JSONObject().put("order_no", order).put("face_id", faceId)
                .put("app_id", "face-" + request.param("appid")).put("user_id", uid).put("nonce", nonce)
                .put("sign", md5(faceId + uid + nonce + SIGN_KEY)).put("licence", "licence-" + request.param("group"))
                .put("version", "1.0.0"));
    }
}
