/*
 * Network side of the click captcha. loadCaptcha decodes the image, remembers captchaId and builds
 * a localized hint from the returned text. verifyClick then sends the tapped points as plain JSON
 * together with that id. Code 100 means success for both calls. A passed check yields a
 * TokenParams with the token, captcha id and type 0, and all other results pass the server message
 * to onError or onLoadError.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.List;

import org.json.JSONObject;

class ClickVerifyPresenter {
    private final Callback listener;
    /**
     * Set by each successful loadCaptcha and read by verifyClick, so a check always refers to the
     * most recently loaded image.
     */
    private String captchaId;

    ClickVerifyPresenter(Callback callback) {
        listener = callback;
    }

    /**
     * Builds the check payload with fixed dimensions of 544 by 306, e.g. points (10,20) and
     * (30,40) give {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String buildPointsJson(List<Pair<Integer, Integer>> points) {
        StringBuilder result = new StringBuilder();
        result.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> pair : points) {
            result.append("{\"x\":").append(pair.first).append(",\"y\":").append(pair.second).append("},");
        }
        // 移除最后的逗号
        int idx = result.lastIndexOf(",");
        // Every point appends a trailing comma, and the last comma in the builder is the one after
        // the final point object.
        result.replace(idx, idx + 1, "");
        result.append("]}");
        return result.toString();
    }

    void loadCaptcha(String url) {
        RequestBuilder.newGet()
                .setUrl(url)
                .enqueueTyped(
                        JsonResult.class,
                        new cn.m4399.operate.util.Callback<JsonResult>() {
                            @Override
                            public void onResult(Result<JsonResult> result) {
                                if (result.code() == 100) {
                                    JSONObject resp = result.data().getData();
                                    // The image arrives as a Base64 string in the img field of the
                                    // response data.
                                    byte[] buff = Base64.decode(resp.optString("img"), Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                                    captchaId = resp.optString("captchaId");
                                    // The hint is the localized template filled with the server
                                    // text that describes what to tap.
                                    String hint = ResUtils.format(ResUtils.stringId("m4399_ope_verify_click_captcha_text"), resp.optString("text"));
                                    listener.onCaptchaLoaded(bitmap, hint);
                                } else {
                                    listener.onError(result.message());
                                }
                            }
                        }
                );
    }

    void verifyClick(List<Pair<Integer, Integer>> points) {
        RequestBuilder.newGet()
                .setUrl("https://api.example/captcha/click-check.html")
                .addParam("refer", "sdk")
                .addParam("captchaId", captchaId)
                .addParam("v", buildPointsJson(points))
                .enqueueTyped(
                        JsonResult.class,
                        new cn.m4399.operate.util.Callback<JsonResult>() {
                            @Override
                            public void onResult(Result<JsonResult> result) {
                                if (result.code() == 100) {
                                    JSONObject resp = result.data().getData();
                                    listener.onVerified(new TokenParams()
                                            .with("v_token", resp.optString("token"))
                                            .with("captcha_id", captchaId)
                                            .with("type", "0"));
                                } else {
                                    // The dialog compares this message with the network-error text
                                    // to decide whether to reload automatically.
                                    listener.onLoadError(result.message());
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
         * 校验点击位置时的错误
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
         * <b>验证图加载完毕。</b>
         *
         * @param captcha 验证码位图
         * @param hint    要求依次点击的位置描述
         */
        void onCaptchaLoaded(Bitmap captcha, String hint);
    }
}
