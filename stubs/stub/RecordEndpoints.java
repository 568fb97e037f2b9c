/*
 * Stand-in for the server of the ffmpeg library (api.example abiLoad-get.html and the download it
 * names), installed into StubServer. The library is the stand-in that the build compiles for this
 * machine (stubs/ffmpeg, target/stub-lib/libffmpeg-stub.so), served for every ABI ("type") the SDK
 * asks for. A request with a good sign gets that library's address and md5, and isUpgrade 1 when
 * the md5 the SDK holds differs. The maker's RSA signature over the md5 can't be made here, so the
 * answer's "sign" is empty and the SDK's check refuses it (the SDK then loads the copy that an
 * earlier verified download left, if any).
 */
package stub;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class RecordEndpoints {
    /** The stand-in library the build compiled. */
    public static final File LIBRARY = new File("target/stub-lib/libffmpeg-stub.so");
    /** The secret the SDK signs with: the placeholder its code holds. */
    private static final String SECRET = "SIGN_SECRET_PLACEHOLDER";

    private RecordEndpoints() {
    }

    static void install(StubServer server) {
        server.handle("/openapiv2/abiLoad-get.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!request.signedWith(SECRET)) {
                    return StubServer.Answer.json(new JSONObject().put("code", 403).put("message", "签名错误").toString());
                }
                String type = request.param("type");
                if (!type.matches("[1-4]")) {
                    return StubServer.Answer.json(new JSONObject().put("code", 404)
                            .put("message", "不支持的架构：" + type).toString());
                }
                String md5 = md5(LIBRARY);
                return StubServer.Answer.json(new JSONObject().put("code", 200).put("message", "ok")
                        .put("result", new JSONObject()
                                .put("isUpgrade", md5.equalsIgnoreCase(request.param("md5")) ? 0 : 1)
                                .put("url", "https://api.example/openapiv2/abiLoad-download.html?type=" + type)
                                .put("md5", md5).put("time", request.param("time")).put("sign", ""))
                        .toString());
            }
        });
        server.handle("/openapiv2/abiLoad-download.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!request.param("type").matches("[1-4]")) {
                    return StubServer.Answer.json(404, new JSONObject().put("code", 404).toString());
                }
                return new StubServer.Answer(200, "application/octet-stream", Files.readAllBytes(LIBRARY.toPath()));
            }
        });
    }

    /** The md5 of a file, in hex. */
    public static String md5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                md.update(buffer, 0, n);
            }
        }
        return hex(md.digest());
    }

    private static String hex(byte[] bytes) {
        return String.format("%032x", new BigInteger(1, bytes));
    }
}
