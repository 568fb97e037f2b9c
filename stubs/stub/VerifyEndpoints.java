/*
 * Stand-in for the servers of the login's checks, installed into StubServer: the slider and click
 * captchas (api.example captcha/jigsaw.html and click.html, the addresses a login answer's "token"
 * names, and their checks jigsaw-check.html and click-check.html) and the SMS check
 * (oauth-captcha.html, the picture code or the check of a phone before a code is sent;
 * oauth-smPhoneSms.html; oauth-doPhoneValidate.html). Which check a sign-in asks for is a switch
 * on the account, set by a test (ask); the login's sign-in paths (AccountEndpoints) consult it and
 * let a retried login on only with a value a check here issued. Each picture is a real PNG drawn
 * here, its answer (the piece's place, the points, the characters) kept on this side; an SMS code
 * is issued per phone and checked.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Issued answers are kept in shared maps and each is removed on first use. A captcha answer is
 * dropped after one check, a token after one login, a session after one login, and a validated SMS
 * code after one login. asked either lets a sign-in on or answers 103 with a fresh session and the
 * captcha page's address. The slider and click pages store their answer under a new id, and a
 * check within tolerance gives a token bound to that id. A retried login's captcha passes only
 * with allowed keys, a known session if one is named, and either a token matching its captcha_id
 * or a phone with its validated code. The SMS path runs in order: a picture code, then sending an
 * SMS after that code matches, then checking the SMS code, which is stored for the login.
 */
public final class VerifyEndpoints {
    /** The SMS last sent to each phone: its code, as the player reads it. */
    public static final Map<String, String> SMS = new ConcurrentHashMap<>();
    /**
     * What the player sees on the picture last issued: the piece's gap's left edge ("x"), the
     * points to tap in order ("x,y x,y x,y", in the 544 x 306 frame), or the picture code.
     */
    public static volatile String shown;

    private static final String HOST = "https://api.example/captcha/";
    private static final int W = 240, H = 120, PIECE = 40;
    private static final int CLICK_W = 544, CLICK_H = 306, TARGET = 40;
    /** The fields a retried login's captcha may carry. */
    private static final List<String> FIELDS = Arrays.asList("type", "v_token", "captcha_id", "session_id", "phone", "sms_code");
    /** 3 x 5 glyphs of the digits, row by row. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001001001001", "111101111101111", "111101111001111"};

    /** The check each account's sign-in asks for (the answer's type), by name. */
    private static final Map<String, Integer> ASKED = new ConcurrentHashMap<>();
    /** The answer of each captcha issued and not yet tried, by its id. */
    private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    /** The captcha each passed check's token was issued for, by token; used once. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** The session ids the login answers gave. */
    private static final Map<String, Boolean> SESSIONS = new ConcurrentHashMap<>();
    /** The code each phone passed the SMS check with; used once. */
    private static final Map<String, String> VALIDATED = new ConcurrentHashMap<>();
    private static final AtomicInteger serial = new AtomicInteger();
    private static final Random random = new Random();

    private VerifyEndpoints() {
    }

    /**
     * From now on the account's sign-in asks for this check: 2 the slider captcha, 3 the click
     * captcha, 4 the slider captcha of a session, 5 a refusal with its exit notice, any other the
     * SMS check; 0 asks for none.
     */
    public static void ask(String name, int type) {
        if (type == 0) {
            ASKED.remove(name);
        } else {
            ASKED.put(name, type);
        }
    }

    /**
     * The answer that asks the sign-in of this name for its check, or null when it may go on: it
     * asks for none, or the login brings a captcha that a check here passed.
     */
    static StubServer.Answer asked(String name, String captcha) throws Exception {
        Integer type = ASKED.get(name);
        if (type == null || passed(captcha)) {
            return null;
        }
        JSONObject result = new JSONObject().put("type", type);
        if (type == 5) {
            result.put("config", new JSONObject().put("title", "帐号存在异常，暂时无法登录")
                    .put("btn_ok", new JSONObject().put("name", "我知道了").put("func", "exit_popup")));
            return reply(104, "帐号存在异常，暂时无法登录", result);
        }
        String session = "session-" + serial.incrementAndGet();
        SESSIONS.put(session, true);
        result.put("token", HOST + (type == 3 ? "click.html" : "jigsaw.html") + "?refer=sdk").put("session_id", session);
        return reply(103, "请完成安全验证", result);
    }

    private static boolean passed(String captcha) {
        try {
            JSONObject json = new JSONObject(captcha);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                if (!FIELDS.contains(keys.next())) {
                    return false;
                }
            }
            if (json.has("session_id") && SESSIONS.remove(json.getString("session_id")) == null) {
                return false;
            }
            if (json.has("v_token")) {
                return json.optString("captcha_id").equals(TOKENS.remove(json.getString("v_token")));
            }
            String phone = json.optString("phone");
            return !phone.isEmpty() && json.optString("sms_code").equals(VALIDATED.remove(phone));
        } catch (Exception notJson) {
            return false;
        }
    }

    static void install(StubServer server) throws Exception {
        AccountEndpoints.LABELS.put("sdk_captcha_sms", new JSONObject().put("tips", "为了你的帐号安全，请验证手机号码"));
        server.handle("/captcha/jigsaw.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return jigsaw();
            }
        });
        server.handle("/captcha/jigsaw-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String id = request.param("captchaId");
                String x = ANSWERS.remove(id);
                int sent = new JSONObject(decrypt(request.param("v"))).optInt("x", -100);
                return x != null && Math.abs(sent - Integer.parseInt(x)) <= 4 ? pass(id) : reply(2001, "验证失败，请重试", null);
            }
        });
        server.handle("/captcha/click.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                return click();
            }
        });
        server.handle("/captcha/click-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String id = request.param("captchaId");
                String points = ANSWERS.remove(id);
                return points != null && tapped(points, new JSONObject(request.param("v"))) ? pass(id) : reply(2001, "验证失败，请重试", null);
            }
        });
        // with a phone, the check before its code is sent; without, a picture code for the SMS
        server.handle("/openapiv2/oauth-captcha.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                if (!request.param("phone").isEmpty()) {
                    // a refusal the SDK shows as a dialog comes as a served answer (100), which
                    // alone reaches the caller with its fields; 200 lets the code be sent
                    return mobile(AntiEndpoints.decodeParam(request.param("phone"))) ? reply(200, "ok", new JSONObject())
                            : reply(100, "无法发送验证码", new JSONObject().put("config", new JSONObject()
                            .put("content", "该号码无法接收验证码，请换一个手机号码")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "我知道了")))));
                }
                return code();
            }
        });
        server.handle("/openapiv2/oauth-smPhoneSms.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String phone = AntiEndpoints.decodeParam(request.param("phone"));
                if (!mobile(phone)) {
                    return reply(10211, "手机号码有误", null);
                }
                String code = ANSWERS.remove(request.param("captcha_id"));
                if (code == null || !code.equals(request.param("captcha_code"))) {
                    return reply(10212, "图形验证码错误", null);
                }
                SMS.put(phone, String.format("%06d", random.nextInt(1000000)));
                return reply(200, "验证码已发送", new JSONObject());
            }
        });
        server.handle("/openapiv2/oauth-doPhoneValidate.html", new StubServer.Handler() {
            @Override
            public StubServer.Answer answer(StubServer.Request request) throws Exception {
                String phone = AntiEndpoints.decodeParam(request.param("phone"));
                String code = request.param("sms_code");
                if (code.isEmpty() || !code.equals(SMS.get(phone))) {
                    return reply(10213, "短信验证码错误", null);
                }
                SMS.remove(phone);
                VALIDATED.put(phone, code);
                return reply(200, "验证成功", new JSONObject());
            }
        });
    }

    /** A background with a gap, and the piece that fills it at the top of a strip three times its height. */
    private static StubServer.Answer jigsaw() throws Exception {
        int x = PIECE + random.nextInt(W - 3 * PIECE), y = 10 + random.nextInt(H - PIECE - 20);
        BufferedImage background = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        BufferedImage piece = new BufferedImage(PIECE, 3 * H, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < W; i++) {
            for (int j = 0; j < H; j++) {
                int color = 0xff000000 | (40 + i * 200 / W) << 16 | (90 + j) << 8 | 160;
                boolean gap = i >= x && i < x + PIECE && j >= y && j < y + PIECE;
                background.setRGB(i, j, gap ? 0xff303030 : color);
                if (gap) {
                    piece.setRGB(i - x, j, color);
                }
            }
        }
        String id = "jigsaw-" + serial.incrementAndGet();
        ANSWERS.put(id, String.valueOf(x));
        shown = String.valueOf(x);
        return reply(100, "ok", new JSONObject().put("captchaId", id).put("img", png(piece)).put("img2", png(background)));
    }

    /** A picture with a red, a green and a blue square, to be tapped in the order the text names. */
    private static StubServer.Answer click() throws Exception {
        int[] colors = {0xffe53935, 0xff43a047, 0xff1e88e5};
        String[] names = {"红", "绿", "蓝"};
        BufferedImage picture = new BufferedImage(CLICK_W, CLICK_H, BufferedImage.TYPE_INT_RGB);
        fill(picture, 0, 0, CLICK_W, CLICK_H, 0xfff5f0e1);
        StringBuilder points = new StringBuilder();
        StringBuilder text = new StringBuilder();
        int first = random.nextInt(3);
        for (int n = 0; n < 3; n++) {
            int k = (first + n) % 3;
            // one square in each third of the width, at its own height
            int left = k * CLICK_W / 3 + random.nextInt(CLICK_W / 3 - TARGET), top = random.nextInt(CLICK_H - TARGET);
            fill(picture, left, top, TARGET, TARGET, colors[k]);
            points.append(n == 0 ? "" : " ").append(left + TARGET / 2).append(',').append(top + TARGET / 2);
            text.append(n == 0 ? "" : "、").append(names[k]);
        }
        String id = "click-" + serial.incrementAndGet();
        ANSWERS.put(id, points.toString());
        shown = points.toString();
        return reply(100, "ok", new JSONObject().put("captchaId", id).put("img", png(picture)).put("text", text));
    }

    /** A picture of four digits for the SMS's picture code. */
    private static StubServer.Answer code() throws Exception {
        String code = String.format("%04d", random.nextInt(10000));
        BufferedImage picture = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        fill(picture, 0, 0, 100, 40, 0xffeeeeee);
        for (int d = 0; d < 4; d++) {
            String glyph = DIGITS[code.charAt(d) - '0'];
            for (int cell = 0; cell < 15; cell++) {
                if (glyph.charAt(cell) == '1') {
                    fill(picture, 8 + d * 23 + cell % 3 * 5, 7 + cell / 3 * 5, 5, 5, 0xff333399);
                }
            }
        }
        String id = "code-" + serial.incrementAndGet();
        ANSWERS.put(id, code);
        shown = code;
        return reply(200, "ok", new JSONObject().put("captcha_id", id).put("image", png(picture)));
    }

    /** Each tap within a square's reach of its point, in order, scaled from the frame the SDK names. */
    private static boolean tapped(String points, JSONObject sent) {
        String[] expected = points.split(" ");
        JSONArray taps = sent.optJSONArray("c");
        if (taps == null || taps.length() != expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            String[] xy = expected[i].split(",");
            JSONObject tap = taps.optJSONObject(i);
            int x = tap.optInt("x") * CLICK_W / sent.optInt("w", CLICK_W), y = tap.optInt("y") * CLICK_H / sent.optInt("h", CLICK_H);
            if (Math.abs(x - Integer.parseInt(xy[0])) > TARGET / 2 || Math.abs(y - Integer.parseInt(xy[1])) > TARGET / 2) {
                return false;
            }
        }
        return true;
    }

    private static StubServer.Answer pass(String id) throws Exception {
        String token = "vt-" + id + "-" + random.nextInt(1000000);
        TOKENS.put(token, id);
        return reply(100, "验证通过", new JSONObject().put("token", token));
    }

    /** The slider's position as the SDK sends it: AES with its placeholder key, else plain Base64. */
    private static String decrypt(String value) throws Exception {
        byte[] raw = Base64.getMimeDecoder().decode(value);
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_KEY_SEED".getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("YOUR_16_BYTE_IV_".getBytes("UTF-8")));
            return new String(cipher.doFinal(raw), "UTF-8");
        } catch (Exception plain) {
            return new String(raw, "UTF-8");
        }
    }

    static boolean mobile(String phone) {
        return phone.matches("1[3-9]\\d{9}");
    }

    private static void fill(BufferedImage image, int left, int top, int width, int height, int color) {
        for (int i = left; i < left + width; i++) {
            for (int j = top; j < top + height; j++) {
                image.setRGB(i, j, color);
            }
        }
    }

    private static String png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static StubServer.Answer reply(int code, String message, JSONObject result) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("message", message);
        return StubServer.Answer.json((result == null ? json : json.put("result", result)).toString());
    }
}
