/*
 * Stand-in for the SDK's account servers (sign-in, sessions, agreements, labels, the activation
 * checks), installed into StubServer. A plain sign-in service: a non-empty name and password sign
 * in as the user whose uid comes from the name; that user's session ("state") and refresh token
 * name the uid, so later requests are answered from what they carry. A name starting with
 * "nophone" has no phone bound until the bind-phone page (www.publisher.example bind/phone.html)
 * binds one; the user's real-name state is what AntiEndpoints kept. The activation checks never
 * grant: the game is refused, a CD key is refused.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountEndpoints {
    /** The labels label-index.html serves, by key (each area's stand-in adds its own); others answer an empty list. */
    public static final Map<String, JSONObject> LABELS = new ConcurrentHashMap<>();
    /** The query of each statistics mark (c.jpg) received, in order. */
    public static final List<Map<String, String>> MARKS = new CopyOnWriteArrayList<>();
    /** The names of the users signed in, by their session and by their refresh token. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** The phone bound through the bind-phone page, by uid. */
    private static final Map<String, String> PHONES = new ConcurrentHashMap<>();
    /** The devices (udid) that agreed to the login agreement. */
    private static final Set<String> AGREED = ConcurrentHashMap.newKeySet();

    private static final String PAGES = "https://www.publisher.example/login";
    /** The placeholder the SDK signs its CD-key requests with. */
    private static final String SIGN_SECRET = "SIGN_SECRET";

    private AccountEndpoints() {
    }

    static void install(StubServer server) throws Exception {
        LABELS.put("sdk_login_popup", new JSONObject().put("title", "登录游戏").put("content", "登录后才能继续游戏")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "去登录").put("func", "login"))));
        // one handler for every host that serves labels; the agreement only to a device that has not agreed
        server.handle("/openapiv2/label-index.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String key = request.param("key");
                JSONObject label = key.equals("sdk_login_window") ? agreement(request) : LABELS.get(key);
                // no such label: an empty list, as the server answers
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", label == null ? new JSONArray() : label).toString());
            }
        });
        server.handle("/openapiv2/protocol-agree.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!request.param("protocol").equals(protocol(request))) {
                    return fail(101, "协议不存在");
                }
                AGREED.add(device(request).optString("udid"));
                return ok(new JSONObject());
            }
        });
        // a notice while the protocol the device last answered is not the game's current one
        server.handle("/openapiv2/protocol-notice.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (request.param("protocol").equals(protocol(request))) {
                    return ok(new JSONObject());
                }
                return ok(new JSONObject().put("title", "用户协议更新").put("content", "请阅读并同意新的用户协议")
                        .put("buttons", new JSONArray().put(button("不同意", "cancel")).put(button("同意", "ok"))));
            }
        });
        // a known session gets its user; else the login pages, with the accounts the device names
        server.handle("/openapiv2/oauth.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String name = SESSIONS.get(request.param("state"));
                if (name != null) {
                    return ok(user(name));
                }
                String names = "?usernames=" + URLEncoder.encode(request.param("usernames"), "UTF-8");
                return StubServer.Answer.json(new JSONObject().put("code", 607).put("message", "请登录")
                        .put("result", new JSONObject().put("login_url", PAGES + "/main.html" + names)
                                .put("login_url_backup", PAGES + "/backup.html" + names)).toString());
            }
        });
        StubServer.Handler page = new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return new StubServer.Answer(200, "text/html; charset=UTF-8",
                        "<html><body><form>帐号<input name=username>密码<input name=password></form></body></html>"
                                .getBytes("UTF-8"));
            }
        };
        server.handle("/login/main.html", page);
        server.handle("/login/backup.html", page);
        // where the login page sends the name and password; a check the account is asked for first (VerifyEndpoints)
        server.handle("/openapi/oauth-callback.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String name = request.param("username");
                if (name.isEmpty() || request.param("password").isEmpty()) {
                    return fail(91, "请输入帐号和密码");
                }
                StubServer.Answer check = VerifyEndpoints.asked(name, request.param("captcha"));
                return check != null ? check : signIn(name);
            }
        });
        server.handle("/openapiv2/oauth-getinfobyrefresh.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String name = SESSIONS.get(request.param("refresh_token"));
                if (name == null) {
                    return fail(403, "授权已失效，请重新登录");
                }
                StubServer.Answer check = VerifyEndpoints.asked(name, request.param("captcha"));
                return check != null ? check : signIn(name);
            }
        });
        server.handle("/openapiv2/oauth-out.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return SESSIONS.remove(request.param("state")) == null ? fail(606, "登录已失效") : ok(new JSONObject());
            }
        });
        server.handle("/openapiv2/oauth-userInfoCheck.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String name = SESSIONS.get(request.param("state"));
                if (name == null) {
                    return fail(606, "登录已失效");
                }
                return ok(new JSONObject().put("bind_phone", hasPhone(name) ? "1" : "0"));
            }
        });
        // the bind-phone page the authenticate config names: its form sends a code to the phone, then binds it with that code
        server.handle("/bind/phone.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!"POST".equals(request.method)) {
                    return StubServer.Answer.form("手机号<input name=phone>验证码<input name=code><button>绑定</button>");
                }
                String phone = request.param("phone");
                if (!VerifyEndpoints.mobile(phone)) {
                    return fail(10211, "手机号码有误");
                }
                if (request.param("code").isEmpty()) {
                    VerifyEndpoints.SMS.put(phone, String.format("%06d", new java.util.Random().nextInt(1000000)));
                    return ok(new JSONObject());
                }
                if (!request.param("code").equals(VerifyEndpoints.SMS.remove(phone))) {
                    return fail(10213, "短信验证码错误");
                }
                PHONES.put(request.param("uid"), phone);
                return ok(new JSONObject());
            }
        });
        // the activation check refuses the game: nothing here activates it
        server.handle("/openapiv2/dujia-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return ok(new JSONObject().put("allow", false).put("need_check", true)
                        .put("config", new JSONObject().put("content", "本游戏需要激活后才能进入")
                                .put("buttons", new JSONArray().put(button("我知道了", "close")))));
            }
        });
        server.handle("/openapiv2/dujia-activated.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return fail(403, "游戏未激活");
            }
        });
        // a CD key is refused: a wrong sign as such, else as a key that doesn't exist
        server.handle("/openapi/cdkey-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String signed = SIGN_SECRET + "&cd_key=" + request.param("cd_key") + "&time=" + request.param("time");
                if (!md5(signed).equals(request.param("sign"))) {
                    return fail(102, "签名错误");
                }
                return fail(101, "激活码不存在");
            }
        });
        // the statistics beacon: kept for the tests to read, answered with an empty image
        server.handle("/c.jpg", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) {
                MARKS.add(request.query);
                return new StubServer.Answer(200, "image/jpeg", new byte[0]);
            }
        });
    }

    /** The uid that the sign-in gives the name. */
    public static String uid(String name) {
        return String.valueOf(10000000 + Math.abs(name.hashCode() % 90000000));
    }

    /** The user that signs in under this name, as the account servers answer it; its session is known from then on. */
    public static JSONObject user(String name) throws Exception {
        String uid = uid(name);
        SESSIONS.put("state-" + uid, name);
        SESSIONS.put("refresh-" + uid, name);
        boolean phone = hasPhone(name);
        return AntiEndpoints.idInfo(uid, new JSONObject().put("uid", uid).put("username", name).put("nick", "玩家" + name)
                .put("state", "state-" + uid).put("access_token", "token-" + uid)
                .put("account_type", "4399").put("hello", "欢迎回来，" + name)
                .put("bindedphone", phone ? "138****0000" : "").put("phone_bound", phone ? 1 : 0)
                .put("id_checked", true));
    }

    /** Whether the user has a phone: one not named "nophone...", or one that the bind-phone page bound. */
    private static boolean hasPhone(String name) {
        return !name.startsWith("nophone") || PHONES.containsKey(uid(name));
    }

    /** Whether the server still knows the session: it was signed in and not signed out. */
    public static boolean isSignedIn(String state) {
        return SESSIONS.containsKey(state);
    }

    /** The sign-in's answer: the user, and the bind-phone page for a user without a phone. */
    private static StubServer.Answer signIn(String name) throws Exception {
        JSONObject answer = new JSONObject().put("code", 200).put("message", "登录成功").put("result", user(name));
        if (name.startsWith("nophone")) {
            answer.put("connects", new JSONObject().put("event", new JSONObject().put("type", "redirect")
                    .put("title", "绑定手机").put("url", new JSONObject().put("type", "phone")
                            .put("value", "https://www.publisher.example/account/bind-phone.html#/bind"))));
        }
        return StubServer.Answer.json(answer.toString());
    }

    private static JSONObject agreement(StubServer.Request request) throws Exception {
        if (AGREED.contains(device(request).optString("udid"))) {
            return null;
        }
        return new JSONObject().put("title", "用户协议").put("content", "登录即表示同意用户协议和隐私政策")
                .put("read", "请阅读后选择").put("btn_ok", button("同意", "ok"))
                .put("btn_cancel", button("不同意", "cancel"));
    }

    /** The game's current protocol, as the config names it. */
    private static String protocol(StubServer.Request request) throws Exception {
        return "https://www.publisher.example/game/" + device(request).optString("app_game_key") + "/protocol.html";
    }

    private static JSONObject device(StubServer.Request request) throws Exception {
        return new JSONObject(request.param("device").isEmpty() ? "{}" : request.param("device"));
    }

    private static JSONObject button(String name, String func) throws Exception {
        return new JSONObject().put("name", name).put("func", func);
    }

    private static StubServer.Answer ok(JSONObject result) throws Exception {
        return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString());
    }

    private static StubServer.Answer fail(int code, String message) throws Exception {
        return StubServer.Answer.json(new JSONObject().put("code", code).put("message", message).toString());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
