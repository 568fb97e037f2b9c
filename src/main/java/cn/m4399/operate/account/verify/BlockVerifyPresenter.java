/*
 * Network side of the slider captcha. loadCaptcha fetches and parses CaptchaData, keeps it in
 * captcha and notifies the listener. verifyPosition encrypts the chosen x position and sends it
 * with that captcha's id. A response code of 100 means success and yields a TokenParams with the
 * returned token, the captcha id and type 0; every other outcome passes the server message to
 * onError or onLoadError.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.support.network.RequestBuilder;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockVerifyPresenter {
    /**
     * Holds the last successfully loaded captcha. verifyPosition reads its id, so a captcha must
     * have loaded before any check is sent.
     */
    private CaptchaData captcha;
    private final Callback listener;

    BlockVerifyPresenter(Callback callback) {
        listener = callback;
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding, using the 16-byte MD5 digest of the seed as an AES-128
     * key and a fixed IV, then Base64-encodes the result.
     */
    private String encrypt(String plainText) {
        byte[] encrypted = plainText.getBytes();
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update("YOUR_KEY_SEED".getBytes("utf-8"));
            byte[] md5 = instance.digest();

            SecretKeySpec keySpec = new SecretKeySpec(md5, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec("YOUR_16_BYTE_IV_".getBytes());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

            // PKCS5 padding rounds the input up to whole 16-byte blocks, e.g. the 9-byte text
            // {"x":120} becomes 16 bytes of ciphertext.
            encrypted = cipher.doFinal(plainText.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT wraps long output and ends it with a newline, which is why the caller
        // strips line breaks.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    void verifyPosition(int position) {
        // The payload is JSON of the form {"x":120} for position 120. Newlines from the Base64
        // output are removed before the value goes into the query string.
        String encrypted = encrypt(String.format(Locale.getDefault(), "{\"x\":%d}", position)).replace("\n", "");
        RequestBuilder.newGet()
                .setUrl("https://api.example/captcha/jigsaw-check.html")
                .addParam("refer", "sdk")
                .addParam("captchaId", captcha.captchaId)
                .addParam("v", encrypted)
                .enqueueTyped(
                        JsonResult.class,
                        new cn.m4399.operate.util.Callback<JsonResult>() {
                            @Override
                            public void onResult(Result<JsonResult> result) {
                                if (result.code() == 100) {
                                    JSONObject resp = result.data().getData();
                                    listener.onVerified(new TokenParams()
                                            .with("v_token", resp.optString("token"))
                                            .with("captcha_id", captcha.captchaId)
                                            .with("type", "0"));
                                } else {
                                    listener.onLoadError(result.message());
                                }
                            }
                        }
                );
    }

    void loadCaptcha(String url) {
        RequestBuilder.newGet()
                .setUrl(url)
                .enqueueTyped(
                        CaptchaData.class,
                        new cn.m4399.operate.util.Callback<CaptchaData>() {
                            @Override
                            public void onResult(Result<CaptchaData> result) {
                                if (result.isSuccess()) {
                                    captcha = result.data();
                                    listener.onCaptchaLoaded(captcha);
                                } else {
                                    // A failed load leaves the previously stored captcha in place.
                                    listener.onError(result.message());
                                }
                            }
                        }
                );
    }

    public interface Callback {
        /**
         * 加载验证图时的错误回调
         *
         * @param almost 错误描述
         */
        void onError(String almost);

        /**
         * 校验滑块时的错误
         *
         * @param almost 错误描述
         */
        void onLoadError(String almost);

        /**
         * 验证成功
         *
         * @param token 凭证数据
         */
        void onVerified(TokenParams token);

        /**
         * 图片加载完毕
         *
         * @param data 显示验证图像所需的数据
         */
        void onCaptchaLoaded(CaptchaData data);
    }
}
