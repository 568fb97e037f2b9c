/*
 * Stand-in for the SDK's account servers (sign-in, sessions, labels, the activation checks),
 * installed into StubServer. A plain sign-in service: a non-empty name and password sign in as the
 * user whose uid comes from the name; that user's session ("state") names the uid, so later
 * requests are answered from what they carry.
 */
package stub;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountEndpoints {
    /** The labels label-index.html serves, by key (each area's stand-in adds its own); others answer empty. */
    public static final Map<String, JSONObject> LABELS = new ConcurrentHashMap<>();
    /** The query of each statistics mark (c.jpg) received, in order. */
    public static final java.util.List<Map<String, String>> MARKS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The names of the users signed in, by their session. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private AccountEndpoints() {
    }

    static void install(StubServer server) {
        // one handler for every host that serves labels
        server.handle("/openapiv2/label-index.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                JSONObject label = LABELS.get(request.param("key"));
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", label == null ? new JSONObject() : label).toString());
            }
        });
        // a known session gets its user; else the login pages' addresses
        server.handle("/openapiv2/oauth.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String name = SESSIONS.get(request.param("state"));
                if (name != null) {
                    return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                            .put("result", user(name)).toString());
                }
                String pages = "https://www.publisher.example/login";
                return StubServer.Answer.json(new JSONObject().put("code", 607).put("message", "请登录")
                        .put("result", new JSONObject().put("login_url", pages + "/main.html")
                                .put("login_url_backup", pages + "/backup.html")).toString());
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
        return new JSONObject().put("uid", uid).put("username", name).put("nick", "玩家" + name)
                .put("state", "state-" + uid).put("access_token", "token-" + uid)
                .put("account_type", "4399").put("hello", "欢迎回来，" + name)
                .put("bindedphone", "138****0000").put("phone_bound", 1)
                .put("id_checked", true).put("id_checked_real", true).put("idcard_state", 1);
    }
}
