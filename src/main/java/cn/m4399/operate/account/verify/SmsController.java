/*
 * Runs the two network steps of SMS verification and reports their outcomes to an SmsView.
 * sendSmsCode asks the server to text a code to a phone, and verifySmsCode submits that code. Only
 * verifySmsCode shows and hides the loading indicator around its request. Both encode the phone
 * number with PayRequestSigner.base64Param before sending, and every outcome reaches the view
 * through its callback methods.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.PayRequestSigner;
import cn.m4399.operate.support.network.RequestBuilder;

import org.json.JSONObject;

class SmsController {
    /**
     * The view that receives every outcome; it is fixed for the controller's life.
     */
    private final SmsView callback;

    SmsController(SmsView callback) {
        this.callback = callback;
    }

    void sendSmsCode(String phone, String channel) {
        RequestBuilder.newPost().setUrl("https://m.api.example/openapiv2/oauth-captcha.html")
                .addBodyParam("device", DeviceManager.getInstance().getDeviceInfoJson(channel))
                .addBodyParam("phone", PayRequestSigner.base64Param("TiXOU", phone))
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Code 200 means the code was sent. A missing network gets only a toast.
                        // Any other failure asks the view for a server dialog, passing null when
                        // there is no payload.
                        if (result.getCode() == 200) {
                            callback.onCodeSent();
                        } else if ((result.isNoNetwork())) {
                            Navigator.showToast(ResUtils.getString("m4399_network_error_no_connection"));
                        } else {
                            // the server refused; show the dialog it configured, if any
                            JsonResult resultPayload = result.getPayload();
                            callback.showServerDialog(resultPayload == null ? null
                                    : resultPayload.getData().optJSONObject("config"));
                        }
                    }
                });
    }

    void verifySmsCode(final String smsCode, final String phone) {
        callback.showLoading();
        RequestBuilder.newPost().setUrl("https://m.api.example/openapiv2/oauth-doPhoneValidate.html")
                .addBodyParam("device", DeviceManager.getInstance().getDeviceInfo())
                .addBodyParam("phone", PayRequestSigner.base64Param("TiXOU", phone))
                .addBodyParam("sms_code", smsCode)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {

                        if (result.getCode() == 200) {
                            // Builds the result from the submitted phone and code, plus type "1"
                            // and the server message, which the dialog later shows.
                            callback.onVerified(new VerifyResult().with("phone", phone)
                                    .with("sms_code", smsCode)
                                    .with("type", "1")
                                    .with("message", result.getMessage()));
                        } else {
                            callback.showError(result.getMessage());
                        }
                        // Runs on both branches so the loading indicator started above is always
                        // hidden.
                        callback.dismissLoading();
                    }
                });

    }

    public interface SmsView {
        void showLoading();

        void dismissLoading();

        void onCodeSent();

        void showError(String message);

        void showServerDialog(JSONObject config);

        void onVerified(VerifyResult result);
    }
}
