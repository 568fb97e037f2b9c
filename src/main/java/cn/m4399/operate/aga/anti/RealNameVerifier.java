/*
 * Verifies a real name and ID number with the server and updates the user's ID state. A valid ID
 * for which isOfAge returns true first goes through a confirmation step: the agree flag is cleared
 * and confirmation labels are fetched. VerifyCallback may then call verifyRealName again, and that
 * call skips the step because the flag is now false. Otherwise a loading dialog shows during the
 * request. Success refreshes the account through the anti-cheat check, which closes the dialog,
 * and failure shows the dialog again.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.PayRequestSigner;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.dialog.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class RealNameVerifier {
    static void verifyRealName(final Activity activity, String realName,
                               String idNumber, final RealNameDialog dialog, final DialogInterface dialogInterface
            , final Callback<VerifyResult> callback) {
        // isOfAge is true only while the 18th birthday has not passed and the agree flag is set.
        // Clearing the flag here stops any later call for the same input from entering this branch
        // again.
        if (isValidIdCard(idNumber) && isOfAge(idNumber)) {
            DeviceManager.getInstance().agreeFlag.setAgreed(false);
            requestLabelThenVerify(activity, realName, idNumber, dialog, callback);
            return;
        }

        Dialog loading = LoadingDialog.create(activity, ResUtils.string("m4399_ope_loading"));
        loading.show();
        final UserModel user = DeviceManager.getInstance().getUser();

        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", user.state);
        // Both values are encoded with PayRequestSigner.base64Param and the given key strings
        // before they are posted.
        params.put("real_name", PayRequestSigner.base64Param("zExv8", realName));
        params.put("id_serial", PayRequestSigner.base64Param("UPaGq", idNumber));

        RequestBuilder.newPost()
                .setUrl("https://api.operator.example/openapiv2/oauth-realname.html")
                .addBodyParams(params)
                .enqueueTyped(VerifyResult.class, new Callback<VerifyResult>() {
                    @Override
                    public void onResult(Result<VerifyResult> result) {
                        // The loading dialog is dismissed before either outcome is handled.
                        loading.dismiss();
                        if(result.isSuccess()) {
                            VerifyResult data = result.getData();
                            // The user model takes the returned ID card state, real-check flag,
                            // editability and validate state.
                            user.change(data.idcardState, data.checkedReal, data.editable,
                                    data.validateState);
                            refreshAccount(dialog);
                        } else {
                            // The dialog may have been hidden by VerifyCallback, so a failure
                            // brings it back for the user to correct the input.
                            dialog.show();
                        }

                        // The caller's callback gets every result after the dialog handling, and a
                        // confirmation dialog, if one was passed in, is dismissed last.
                        callback.onResult(result);
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                });
    }

    private static void requestLabelThenVerify(Activity activity, String name, String id,
                                               RealNameDialog dialog, Callback<VerifyResult> callback) {
        RealNameEntry.requestConfirmLabel(new VerifyCallback(activity, name, id, dialog, callback));
    }

    /**
     * 对身份证号码的验证：有效性、合法性，并且不支持外国人身份证件。
     *
     * @param identity 身份证号码
     * @return true，身份证号码合法、有效；反之，不合法或无效
     */
    private static boolean isValidIdCard(String identity) {
        // A null or empty value, or one shorter than 18 characters, is rejected before the pattern
        // is tried.
        if (TextUtils.isEmpty(identity) || identity.length() < 18) {
            return false;
        }

        // 简单验证格式
        String patt =
                "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|" +
                        "10|20|30|31)\\d{3}[0-9Xx]$)|" +
                        "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)" +
                        "\\d{3}$)";
        boolean matches = identity.matches(patt);

        // 对校验码校验
        if (matches && identity.length() == 18) {
            try {
                char[] chars = identity.toCharArray();
                // 加权因子
                int[] factor = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                // 校验位
                String[] parity = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                int sum = 0;
                int ai;
                int wi;
                // Each of the first 17 digits is multiplied by its weight and added up, and sum %
                // 11 indexes the expected last character, compared case-insensitively. Example: a
                // sum of 100 gives 100 % 11 = 1, so the last character must be "0". Any exception
                // counts as invalid.
                for (int i = 0; i < 17; i++) {
                    ai = Integer.parseInt(String.valueOf(chars[i]));
                    wi = factor[i];
                    sum += ai * wi;
                }
                char last = chars[17];

                if (!parity[sum % 11].equalsIgnoreCase(String.valueOf(last))) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return matches;
    }

    private static void refreshAccount(final RealNameDialog dialog) {
        // Fetch the latest account state before closing the dialog.
        DeviceManager.getInstance().getAntiCheat().check(
                DeviceManager.getInstance().getUser(), false, false,
                new Callback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        if (AccountStates.isAuthError(result)) {
                            Navigator.toast(result.getMessage());
                        } else {
                            if (AccountStates.isSuccessCode(result)) {
                                AccountStates.logout();
                            }
                            dialog.dismiss();
                            DeviceManager.getInstance().getAntiCheat().resume();
                        }
                    }
                });
    }

    private static boolean isOfAge(String idNumber) {
        try {
            // Adds 18 to the birth year in characters 6 to 9, appends the month and day from
            // characters 10 to 13, and parses the result as yyyyMMdd. Example: "20100305" becomes
            // the date 20280305. Short or unparsable input returns false.
            int y = Integer.parseInt(idNumber.substring(6, 10)) + 18;
            String birth = idNumber.substring(10, 14);
            Date date = new SimpleDateFormat("yyyyMMdd").parse(y + birth);

            return !new Date().after(date) && DeviceManager.getInstance().agreeFlag.isAgreed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static class VerifyResult implements JsonModel {
        private int idcardState;
        private boolean checkedReal;
        private boolean editable;
        private int validateState;

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            JSONObject jsonObject = object.optJSONObject("result");
            // A response counts as successful only with code 200 and a result object that contains
            // id_info.
            return object.optInt("code") == 200 && jsonObject != null && jsonObject.optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject object) {
            if (object == null) {
                return;
            }
            // Missing keys fall back to 0 or false through the opt getters, and a missing id_info
            // leaves all four fields at their defaults.
            JSONObject idInfo = object.optJSONObject("id_info");
            if (idInfo != null) {
                this.idcardState = idInfo.optInt("idcard_state");
                this.checkedReal = idInfo.optBoolean("id_checked_real");
                this.editable = idInfo.optBoolean("idcard_editable");
                this.validateState = idInfo.optInt("validateState");
            }
        }
    }
}
