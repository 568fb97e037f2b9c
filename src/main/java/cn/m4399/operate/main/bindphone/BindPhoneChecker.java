/*
 * Asks the server whether the current user has a phone bound and turns the reply into a small
 * result code for the caller's ResultCallback. The request carries the user's state and the device
 * info. The typed response callback reports to the caller first, then hands the HTTP code and
 * message to AccountManager.handleErrorCode.
 */
package cn.m4399.operate.main.bindphone;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class BindPhoneChecker {

    public static void checkBindPhone(final ResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        RequestBuilder.newPost()
                .setUrl("https://m.api.example/openapiv2/oauth-userInfoCheck.html")
                .addBodyParams(params)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (result.getCode() == 200) {
                            // Only the exact string "1" in bind_phone counts as bound; a missing
                            // key gives an empty string, so the caller gets 0.
                            boolean ok = "1".equals(result.getData().getData().optString("bind_phone"));
                            callback.onResult(ok ? 2 : 0, result.getMessage());
                        } else {
                            if(result.getCode() == 606){
                                callback.onResult(6, result.getMessage());
                            }else{
                                callback.onResult(3, result.getMessage());
                            }

                        }
                        // Runs for every outcome, including 200, after the caller has already been
                        // told.
                        AccountManager.handleErrorCode(DeviceManager.getInstance().getActivity(),
                                result.getCode(), result.getMessage());
                    }
                });
    }
}
