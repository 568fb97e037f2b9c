/*
 * Stand-in for the servers of the jobs the SDK's start sets going, installed into StubServer: the
 * upgrade check (m.sdk-api.example upgrade-check.html, the address UpgradeChecker was given) and the
 * APK download it offers, and the game box's play-time report (a.gamecenter.example, the address
 * StubGameBox hands the game). The check offers nothing unless a test set an upgrade; then it offers
 * it as a full APK to a game of another version, with a patch when the test's offer carries the APK
 * the patch starts from and the check's md5 (the installed APK's) names that APK: the patch is made
 * from it and the offered APK with Debian's xdelta3 (-e -s) and served with its md5. The crash
 * report path is ConfigEndpoints' report path; c.jpg is AccountEndpoints'.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StartEndpoints {
    static final String APK = "/openapiv2/upgrade-apk.html";
    static final String PATCH = "/openapiv2/upgrade-patch.html";

    /** The fields of each play-time report received, in order. */
    public static final List<Map<String, String>> PLAYTIME = new CopyOnWriteArrayList<>();

    /**
     * The upgrade offered: its version name, APK bytes, the md5 the server names and the APK a patch
     * starts from (null for none); null for no offer.
     */
    private static volatile Object[] upgrade;
    /** The patch the last check offered, by the md5 of the installed APK it starts from. */
    private static final Map<String, byte[]> PATCHES = new ConcurrentHashMap<>();

    private StartEndpoints() {
    }

    /** The test's own call: from now on the check offers this version, whose APK the server serves. */
    public static void offerUpgrade(String versionName, byte[] apk, String md5) {
        offerUpgrade(versionName, apk, md5, null);
    }

    /** The test's own call: as above, with a patch from base for an installed APK with its bytes. */
    public static void offerUpgrade(String versionName, byte[] apk, String md5, byte[] base) {
        upgrade = new Object[]{versionName, apk, md5, base};
    }

    /** The offer's patch for the installed APK with this md5, made with xdelta3; null for none. */
    private static byte[] patch(Object[] offer, String md5) throws Exception {
        byte[] base = (byte[]) offer[3];
        if (base == null || !md5(base).equals(md5)) {
            return null;
        }
        Path dir = Files.createTempDirectory("upgrade-patch");
        try {
            Path old = Files.write(dir.resolve("old.apk"), base);
            Path apk = Files.write(dir.resolve("new.apk"), (byte[]) offer[1]);
            Path patch = dir.resolve("new.apk.patch");
            Process xdelta3 = new ProcessBuilder("/usr/bin/xdelta3", "-e", "-s", old.toString(), apk.toString(),
                    patch.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            if (xdelta3.waitFor() != 0) {
                throw new IllegalStateException("xdelta3 -e: " + xdelta3.exitValue());
            }
            return Files.readAllBytes(patch);
        } finally {
            for (String name : new String[]{"old.apk", "new.apk", "new.apk.patch"}) {
                Files.deleteIfExists(dir.resolve(name));
            }
            Files.delete(dir);
        }
    }

    /** The md5 of the bytes, in hex. */
    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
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
                byte[] patch = patch(offer, request.param("md5"));
                if (patch != null) {
                    PATCHES.put(request.param("md5"), patch);
                }
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", new JSONObject().put("upgrade_type", 1).put("upgrade_mode", 1)
                                .put("version_name", offer[0]).put("description", "游戏" + gameKey + "的新版本")
                                .put("publish_time", System.currentTimeMillis() / 1000)
                                .put("apk_url", url).put("apk_md5", offer[2])
                                .put("apk_size", ((byte[]) offer[1]).length)
                                .putOpt("patch_url", patch == null ? null
                                        : url.replace(APK, PATCH) + "&base=" + request.param("md5"))
                                .putOpt("patch_md5", patch == null ? null : md5(patch))).toString());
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
        server.handle(PATCH, new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                Object[] offer = upgrade;
                byte[] patch = offer == null || !offer[0].equals(request.param("version")) ? null
                        : PATCHES.get(request.param("base"));
                if (patch == null) {
                    return StubServer.Answer.json(404, "{\"code\":404,\"message\":\"no such patch\"}");
                }
                return new StubServer.Answer(200, "application/octet-stream", patch);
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
