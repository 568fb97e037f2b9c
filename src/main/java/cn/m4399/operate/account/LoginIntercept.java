/*
 * Shows a dialog asking the user to log in again, but only when the token manager's login settings
 * enable it. The dialog text comes from a POST to the label-index API; when that request fails,
 * local string resources are used instead, so the dialog is shown either way. Its button starts a
 * new login. The dialog observes LoginManager so it can close itself when a user update arrives.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginIntercept {
    /**
     * Posts the device info, the current user's state and the "sdk_login_popup" key, and parses
     * the response into InterceptModel.
     */
    private static void fetchInterceptPopup(Callback<InterceptModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");

        RequestBuilder.newPost()
                .setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .enqueueTyped(InterceptModel.class, callback);
    }

    /**
     * The login's own callback does nothing; the dialog learns of a new user through its
     * LoginManager observer instead.
     */
    private static void relogin(Activity activity) {
        AccountManager.login(activity, 10, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> ret) {
            }
        });
    }

    public static void showInterceptPopup(final Activity activity) {
        if (DeviceManager.getInstance().getTokenManager().login.interceptEnabled) {
            fetchInterceptPopup(new Callback<InterceptModel>() {
                @Override
                public void onResult(Result<InterceptModel> ret) {
                    // Built from either outcome; a failed fetch falls back to the default title,
                    // button label and content.
                    new InterceptDialog(activity, ret).show();
                }
            });
        }
    }

    /**
     * Registers with LoginManager on construction and unregisters in dismiss, so each dialog must
     * be dismissed to stop receiving updates.
     */
    private static class InterceptDialog extends ConfirmDialog implements Observer {
        private InterceptDialog(final Activity activity, Result<InterceptModel> ret) {
            super(activity, new AbsDialog.Builder().setTitle2(ret.isSuccess() ? ret.getData().title : ResUtils.getString(
                    ResUtils.getStringId("m4399_ope_account_intercept_dialog_title")
            )).setPositiveButton(ret.isSuccess() ? ret.getData().buttonName
                            : ResUtils.getString(ResUtils.getStringId("m4399_ope_account_intercept_dialog_action")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When offline, only a toast shows and the dialog stays open for
                            // another try.
                            if (ActivityUtils.isNetworkConnected()) {
                                relogin(activity);
                            } else {
                                Navigator.showToast(ResUtils.getStringId("m4399_network_error_no_connection"));
                            }
                        }
                    }
            ), ret.isSuccess() ? ret.getData().content
                    : ResUtils.getString(ResUtils.getStringId("m4399_ope_account_intercept_dialog_content")));

            LoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            // Unregisters before dismissing, so the observer is dropped even if the super call
            // throws; any such throw is swallowed.
            LoginManager.getInstance().deleteObserver(this);
            try {
                super.dismiss();
            } catch (Throwable ignore) {

            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Closes on a valid user, or on any UserModel update when closeInterceptOnUpdate is
            // set.
            if (arg instanceof UserModel && (((UserModel) arg).isValid()
                    || DeviceManager.getInstance().getTokenManager().login.closeInterceptOnUpdate)) {
                dismiss();
            }
        }
    }

    /**
     * Counts only a response with code 200 and a non-empty result as success; otherwise the dialog
     * uses local strings.
     */
    private static class InterceptModel implements JsonModel {
        String content;
        String title;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return new JsonChecker().requireValue(200, "code").requireNonEmpty("result").check(json);
        }

        @Override
        public void parse(JSONObject js) {
            content = js.optString("content");
            title = js.optString("title");

            // Only the first button is read; with no buttons, buttonName stays null.
            JSONArray buttons = js.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject button = buttons.optJSONObject(0);
                if (button != null) {
                    buttonName = button.optString("name");
                    buttonFunc = button.optString("func");
                }
            }
        }
    }
}
