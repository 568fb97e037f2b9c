/*
 * Network client for the SMS step. fetchCaptcha posts the device info, stores the returned captcha
 * id and decodes the image. sendSms posts that id together with the typed code and the encoded
 * phone number. Both requests treat code 200 as success, unlike the click and slider endpoints,
 * which use 100. Outcomes are reported through Callback, and sendSms tells a bad phone number
 * (code 10211) apart from other failures.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.PayRequestSigner;
import cn.m4399.operate.support.network.RequestBuilder;

import org.json.JSONObject;

class SmsVerifier {
    /**
     * Overwritten by every successful fetchCaptcha. sendSms sends whichever id was stored last, so
     * a code must match the most recently shown image.
     */
    private String captchaId;
    private final Callback listener;

    SmsVerifier(Callback listener) {
        this.listener = listener;
    }

    void fetchCaptcha(String deviceId) {
        RequestBuilder.newPost()
                .setUrl("https://api.example/openapiv2/oauth-captcha.html")
                .addBodyParam("device", DeviceManager.getInstance().getDeviceInfoJson(deviceId))
                .enqueueTyped(
                        JsonResult.class,
                        new cn.m4399.operate.util.Callback<JsonResult>() {
                            @Override
                            public void onResult(Result<JsonResult> result) {
                                // On failure captchaId keeps its previous value.
                                if (result.code() == 200) {
                                    JSONObject resp = result.data().getData();
                                    captchaId = resp.optString("captcha_id");
                                    byte[] buff = Base64.decode(resp.optString("image"), Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                                    listener.onCaptchaLoaded(bitmap);
                                } else {
                                    listener.onCaptchaError(result.message());
                                }
                            }
                        }
                );
    }

    void sendSms(String code, String phone, String deviceId) {
        // Null and empty input both become an empty string, so an empty string is sent rather than
        // null.
        if (code == null || code.isEmpty()) {
            code = "";
        }
        RequestBuilder.newPost()
                .setUrl("https://api.example/openapiv2/oauth-smPhoneSms.html")
                .addBodyParam("device", DeviceManager.getInstance().getDeviceInfoJson(deviceId))
                .addBodyParam("captcha_id", captchaId)
                .addBodyParam("captcha_code", code)
                .addBodyParam("phone", PayRequestSigner.base64Param("TiXOU", phone))
                .enqueueTyped(
                        JsonResult.class,
                        new cn.m4399.operate.util.Callback<JsonResult>() {
                            @Override
                            public void onResult(Result<JsonResult> result) {
                                // This local code shadows the captcha code parameter and holds the
                                // response status.
                                int code = result.code();
                                if (code == 200) {
                                    listener.onSmsSent();
                                } else if (code == 10211) {
                                    // 手机号码有误
                                    listener.onPhoneError(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_sms_phone_number_err_text")));
                                } else {
                                    // Every other status forwards the server message unchanged.
                                    listener.onSmsError(result.message());
                                }
                            }
                        }
                );
    }

    public interface Callback {
        /**
         * 短信已发送
         */
        void onSmsSent();

        /**
         * 绑定手机号码有误
         *
         * @param almost 手机号码错误描述
         */
        void onPhoneError(String almost);

        /**
         * 请求图形验证码时的错误
         *
         * @param almost 图形码获取失败描述
         */
        void onCaptchaError(String almost);

        /**
         * 图形验证码加载完毕
         *
         * @param captcha 验证图像位图
         */
        void onCaptchaLoaded(Bitmap captcha);

        /**
         * 发送短信错误回调
         *
         * @param almost 错误描述
         */
        void onSmsError(String almost);
    }
}
