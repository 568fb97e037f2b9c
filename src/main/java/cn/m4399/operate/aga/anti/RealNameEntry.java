/*
 * Fetches the real-name popup config from the label endpoint and shows a RealNameDialog built from
 * it, with a close listener that dismisses it. A second request with a different key fetches the
 * confirmation labels that VerifyCallback uses. Both requests post the device info, the user state
 * and a key.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.LabelData;
import cn.m4399.operate.RealNamePopup;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;

import java.util.HashMap;

public class RealNameEntry {
    public static void show(final Activity activity) {
        requestLabel(new Callback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                // requestLabel forwards only code 200. This check additionally requires isSuccess
                // before a config is parsed and the dialog is built, and when it fails nothing is
                // shown.
                if (result.isSuccess()) {
                    RealNamePopup config = new RealNamePopup();
                    config.parse(result.getData().getData());
                    final RealNameDialog dialog = new RealNameDialog(activity, config);
                    // Must be set before show(), because onCreate installs it on the close icon.
                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private static void requestLabel(final Callback<JsonResult> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_v2");

        RequestBuilder.newPost()
                .setUrl("https://api.operator.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Any code other than 200 is shown as a toast, and the caller's callback
                        // is never called, so show() never learns of the failure.
                        if (result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            Navigator.toast(result.getMessage());
                        }
                    }
                });
    }

    static void requestConfirmLabel(final Callback<LabelData> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_ok");

        RequestBuilder.newPost()
                .setUrl("https://api.operator.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .enqueueTyped(LabelData.class, new Callback<LabelData>() {
                    @Override
                    public void onResult(Result<LabelData> data) {
                        // Unlike requestLabel, every result is passed through unfiltered, and
                        // VerifyCallback handles failures itself.
                        callback.onResult(data);
                    }
                });
    }
}
