/*
 * Posts a face-verification request and turns the reply into a FaceVerifyInfo for the caller.
 * verify sends device info, user state, key and type. When the request succeeds, it seeds a
 * FaceVerifyInfo from the VerifyStatus named by the key, overlays the server data, and passes the
 * result to the callback. When the request fails, it shows a warning dialog whose only action
 * quits the app, and the callback is never called. VerifyStatus maps each status name to a numeric
 * code and a localized text, and FaceVerifyInfo and FaceVerifyStatusDialog compare against those
 * codes.
 */
package cn.m4399.operate.faceverify;

import android.content.DialogInterface;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class FaceVerifyHelper {

    /**
     * key must be exactly one of the VerifyStatus constant names (maintain, success, fail, limit).
     * Otherwise valueOf throws IllegalArgumentException inside the response callback. dialog may
     * be null.
     */
    public static void verify(DialogInterface dialog, String key, String type,
            final Callback<FaceVerifyInfo> callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("device", DeviceManager.getInstance().getDeviceInfo());
        map.put("state", DeviceManager.getInstance().getUser().state);
        map.put("key", key);
        map.put("type", type);
        // The request is asynchronous, so verify returns at once and everything below runs later
        // in the response callback.
        RequestBuilder.newPost()
                .setUrl("https://m.sdk-api.example/openapiv2/faceDetect-index.html")
                .addBodyParams(map)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // The info is seeded from the key before success is checked. For example,
                        // key "fail" gives status 2, the fail text as title, and a primary button
                        // with func "fv_exit_popup". parse may then replace these values.
                        FaceVerifyInfo info =
                                new FaceVerifyInfo(VerifyStatus.valueOf(key).getCode(),
                                        VerifyStatus.valueOf(key).getText());
                        if (result.isSuccess()) {
                            info.parse(result.getData().getData());
                            callback.onResult(new Result<FaceVerifyInfo>(Result.SUCCESS, info));
                        } else {
                            // On failure no result reaches the caller. The only way out of this
                            // warning is its negative button, which exits the app.
                            new ConfirmDialog(DeviceManager.getInstance().getActivity(),
                                    new AbsDialog.Builder()
                                            .setTitleRes(ResUtils.stringId(
                                                    "m4399_ope_warning"))
                                            .setNegativeButtonRes(
                                                    ResUtils.stringId("m4399_ope_quit_game"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                int which) {
                                                            AppInfo.exitApp(
                                                                    DeviceManager.getInstance()
                                                                            .getActivity());
                                                        }
                                                    }),
                                    ResUtils.stringId("m4399_ope_anti_error")).show();
                        }
                        // The passed dialog is dismissed in both branches, after the caller's
                        // callback or the warning dialog has been triggered.
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Codes 0 to 3 are the values stored in FaceVerifyInfo.status. FaceVerifyInfo.parse maps
     * server icon strings onto these constants, and FaceVerifyStatusDialog picks its image by
     * comparing against getCode.
     */
    public enum VerifyStatus {
        maintain("maintain") {
            @Override
            public String getText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_maintain"));
            }

            @Override
            public int getCode() {
                return 0;
            }
        },
        success("success") {
            @Override
            public String getText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_success"));
            }

            @Override
            public int getCode() {
                return 1;
            }
        },
        fail("fail") {
            @Override
            public String getText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_fail"));
            }

            @Override
            public int getCode() {
                return 2;
            }
        },
        limit("limit") {
            @Override
            public String getText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_limit"));
            }

            @Override
            public int getCode() {
                return 3;
            }
        };

        /**
         * Each constant passes its own name here, so value always equals name().
         */
        final String value;

        VerifyStatus(String value) {
            this.value = value;
        }

        public abstract String getText();

        public abstract int getCode();
    }

    /**
     * Scene names, each with a value string equal to its constant name.
     */
    public enum ActionScene {
        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");

        public final String value;

        ActionScene(String value) {
            this.value = value;
        }
    }
}
