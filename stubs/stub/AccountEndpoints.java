/*
 * Stand-in for the SDK's account servers (sign-in, sessions, labels, the activation checks),
 * installed into StubServer. A plain sign-in service: a non-empty name and password sign in as the
 * user whose uid comes from the name; that user's session ("state") names the uid, so later
 * requests are answered from what they carry.
 */
package stub;

import org.json.JSONObject;

public final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void install(StubServer server) {
        // a plain pass for the login's heartbeat; the anti-addiction stand-in answers it in full
        server.handle("/online/heartbeat", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", new JSONObject()).toString());
            }
        });
    }

    /** The uid that the sign-in gives the name. */
    public static String uid(String name) {
        return String.valueOf(10000000 + Math.abs(name.hashCode() % 90000000));
    }

    /** The user that signs in under this name, as the account servers answer it. */
    public static JSONObject user(String name) throws Exception {
        String uid = uid(name);
        return new JSONObject().put("uid", uid).put("username", name).put("nick", "玩家" + name)
                .put("state", "state-" + uid).put("access_token", "token-" + uid)
                .put("account_type", "4399").put("hello", "欢迎回来，" + name)
                .put("bindedphone", "138****0000").put("phone_bound", 1)
                .put("id_checked", true).put("id_checked_real", true).put("idcard_state", 1);
    }
}
