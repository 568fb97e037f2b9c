/*
 * Stand-in for the servers of the jobs the SDK's start sets going, installed into StubServer: the
 * upgrade check (m.sdk-api.example upgrade-check.html, the address UpgradeChecker was given) and the
 * APK download it offers, and the game box's play-time report (a.gamecenter.example, the address
 * StubGameBox hands the game). The check offers nothing unless a test set an upgrade; then it offers
 * it as a full APK (no patch: nothing here can apply one) to a game of another version. The crash
 * report path is ConfigEndpoints' report path; c.jpg is AccountEndpoints'.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StartEndpoints {
    static final String APK = "/openapiv2/upgrade-apk.html";

    /** The fields of each play-time report received, in order. */
    public static final List<Map<String, String>> PLAYTIME = new CopyOnWriteArrayList<>();

    /** The upgrade offered: its version name, APK bytes and the md5 the server names; null for none. */
    private static volatile Object[] upgrade;

    private StartEndpoints() {
    }

    /** The test's own call: from now on the check offers this version, whose APK the server serves. */
    public static void offerUpgrade(String versionName, byte[] apk, String md5) {
        upgrade = new Object[]{versionName, apk, md5};
    }

    /** The test's own call: from now on the check offers nothing. */
    public static void noUpgrade() {
        upgrade = null;
    }

    static void install(StubServer server) {
        server.handle("/openapiv2/upgrade-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                Object[] offer = upgrade;
                String gameKey = request.param("gamekey");
                if (offer == null || offer[0].equals(request.param("version_name"))
                        || !gameKey.matches("\\w+") || request.param("md5").isEmpty()) {
                    return StubServer.Answer.json(new JSONObject().put("code", 200)
                            .put("message", "已是最新版本").put("result", new JSONArray()).toString());
                }
                String url = "https://m.sdk-api.example" + APK + "?gamekey=" + gameKey + "&version=" + offer[0];
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", new JSONObject().put("upgrade_type", 1).put("upgrade_mode", 1)
                                .put("version_name", offer[0]).put("description", "游戏" + gameKey + "的新版本")
                                .put("publish_time", System.currentTimeMillis() / 1000)
                                .put("apk_url", url).put("apk_md5", offer[2])
                                .put("apk_size", ((byte[]) offer[1]).length)).toString());
            }
        });
        server.handle(APK, new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) {
                Object[] offer = upgrade;
                if (offer == null || !offer[0].equals(request.param("version"))) {
                    return StubServer.Answer.json(404, "{\"code\":404,\"message\":\"no such version\"}");
                }
                return new StubServer.Answer(200, "application/vnd.android.package-archive", (byte[]) offer[1]);
            }
        });
        // answers the play time this player has reported for this game so far
        server.handle("/service/playtime.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                PLAYTIME.add(request.form);
                int total = 0;
                for (Map<String, String> report : PLAYTIME) {
                    if (request.param("uid").equals(report.get("uid"))
                            && request.param("package").equals(report.get("package"))) {
                        total += Integer.parseInt(report.get("duration"));
                    }
                }
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", new JSONObject().put("total", total)).toString());
            }
        });
    }
}
