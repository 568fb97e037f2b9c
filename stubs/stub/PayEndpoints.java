/*
 * Stand-in for the SDK's billing server, installed into StubServer: the pay path
 * (pay.sdk.example sdk_pay_notify.php), the balance path (sdk_balance.php) and the recharge's
 * coupon list (m.sdk-api.example coupon-usable.html); ConfigEndpoints answers the pay config
 * (conf.html, func=pay) from payConfig. The pay host's requests must carry the sign that
 * PayRequestSigner makes with the placeholder secret the code holds. Every order answers unpaid
 * (status 2), unless a test's own call has marked it paid (markPaid); every balance is 0.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PayEndpoints {
    /** The game order numbers ("mark") that a test marked paid. */
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    private PayEndpoints() {
    }

    /** Marks the game's order paid on the billing server: for a test's own order only. */
    public static void markPaid(String mark) {
        PAID.add(mark);
    }

    static void install(StubServer server) {
        server.handle("/sdk_pay_notify.php", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!request.signedWith("SIGN_SECRET_PLACEHOLDER")) {
                    return StubServer.Answer.json(new JSONObject().put("code", 403).put("message", "签名错误").toString());
                }
                String mark = request.param("mark");
                boolean paid = PAID.contains(mark);
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", new JSONObject().put("order", mark).put("uid", request.param("uid"))
                                .put("money", request.param("money")).put("status", paid ? 0 : 2)
                                .put("message", "订单 " + mark + (paid ? " 已支付" : " 未支付"))).toString());
            }
        });
        server.handle("/sdk_balance.php", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!request.signedWith("SIGN_SECRET_PLACEHOLDER")) {
                    return StubServer.Answer.json(new JSONObject().put("stat", "request_unusual").toString());
                }
                return StubServer.Answer.json(new JSONObject().put("stat", "success")
                        .put("amount", new JSONObject().put("u_avallable_amount", 0)).toString());
            }
        });
        // two coupons per account, usable from their minimum money on; the best usable one apart
        server.handle("/openapiv2/coupon-usable.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (request.param("state").isEmpty()) {
                    return StubServer.Answer.json(new JSONObject().put("code", 607).put("message", "请登录").toString());
                }
                int money = Integer.parseInt(request.param("money"));
                JSONObject best = null;
                JSONArray usable = new JSONArray();
                JSONArray unusable = new JSONArray();
                for (int[] terms : new int[][]{{30, 5}, {6, 1}}) {
                    JSONObject coupon = new JSONObject().put("id", request.param("uid") + "-" + terms[1])
                            .put("name", "满" + terms[0] + "减" + terms[1]).put("quota", terms[1])
                            .put("min_recharge", terms[0]);
                    if (money < terms[0]) {
                        unusable.put(coupon);
                    } else if (best == null) {
                        best = coupon;
                    } else {
                        usable.put(coupon);
                    }
                }
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", new JSONObject().put("best", best)
                                .put("useAbleList", usable).put("unUseAbleList", unusable)).toString());
            }
        });
    }

    /** The pay section of conf.html (func=pay) for the game: its currency, order lifetime, channels and coupon page. */
    static JSONObject payConfig(String gameKey) throws Exception {
        return new JSONObject().put("currency_name", gameKey + "币").put("currency_ratio", 10)
                .put("pay_order_lifetime", 48).put("channels", new JSONArray().put("balance"))
                .put("coupon_select_url", "https://www.publisher.example/game/" + gameKey + "/coupon-select.html");
    }
}
