/*
 * Provides entry points for signing a user in, binding a user, logging out and reading the current
 * user, and handles server notices that force a logout. Each login variant first asks LoginManager
 * for agreement data. When that request succeeds, an AgreementDialog is shown, and the button the
 * user presses decides whether the login goes ahead, the app exits, or the caller gets a failure.
 * When the request fails, the login step runs directly with no dialog. The three callback classes
 * differ only in which LoginManager method finishes the login, and user state itself lives in
 * DeviceManager.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.User;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONArray;

public class AccountManager {

    /**
     * This is the standard flow: once the agreement step passes, or the agreement fetch fails,
     * LoginManager.login runs with the same activity, request code and callback.
     */
    public static void login(final Activity activity, final int requestCode,
                             final Callback<UserModel> callback) {
        LoginManager.getInstance()
                .fetchLoginLabels(new LoginCallback(activity, requestCode, callback));
    }

    /**
     * Uses the same agreement step as login but finishes through switchAccountNoCallback instead.
     */
    public static void loginOnly(final Activity activity, final int requestCode,
                                 final Callback<UserModel> callback){
        LoginManager.getInstance()
                .fetchLoginLabels(new LoginOnlyCallback(activity, requestCode, callback));
    }

    /**
     * agreedCallback passes through the agreement step unchanged and goes to switchUser together
     * with callback. The agreement dialog itself reports only to its inner callback.
     */
    public static void loginWithAgreement(final Activity activity, final int requestCode,
                                          final Callback<UserModel> callback,
                                          final Callback<Void> agreedCallback) {
        LoginManager.getInstance()
                .fetchLoginLabels(
                        new LoginAgreedCallback(activity, requestCode, callback, agreedCallback));
    }

    /**
     * Skips the agreement step and logs in again with the given model.
     */
    public static void bindUser(
            final Activity activity, final UserModel user, final int requestCode,
            final Callback<UserModel> callback) {
        LoginManager.getInstance().reloginWithModel(activity, user, requestCode, callback);
    }

    public static void exitLogin(boolean showLoginOnExit) {
        LogoutHelper.exitLogin(showLoginOnExit);
    }

    public static void logout() {
        DeviceManager.getInstance().clearUser();
    }

    public static User getUser() {
        // Converts DeviceManager's stored model into the public User type on every call.
        return DeviceManager.getInstance().getUser().toUser();
    }

    /**
     * Receives the agreement fetch result. It keeps the login arguments so the inner agreement
     * callback can reach them through outer after the dialog closes.
     */
    static class LoginCallback implements Callback<AgreementData> {

        final Activity activity;
        final int requestCode;
        final Callback callback;

        LoginCallback(Activity activity, int requestCode,
                      Callback callback) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.callback = callback;
        }

        @Override
        public void onResult(Result<AgreementData> result) {
            if (result.isSuccess()) {
                new AgreementDialog(activity, result.getData(),
                        new LoginAgreementCallback(this)).show();
            } else {
                // No agreement data, because the request failed or failed its checks, means no
                // dialog: the login proceeds as if the user had already agreed.
                LoginManager.getInstance().login(activity, requestCode, callback);
            }
        }

        class LoginAgreementCallback implements Callback<Void> {

            final LoginCallback outer;

            LoginAgreementCallback(LoginCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    LoginManager.getInstance().login(outer.activity, outer.requestCode,
                            outer.callback);
                } else {
                    // Code 5 is what AgreementDialog reports for its kill_process button, and the
                    // app is exited through DeviceManager's current activity, not the one passed
                    // in. Any other failure, e.g. code 1 from the cancel button, reaches the
                    // caller as a failed Result with code 24 and the dialog's message.
                    int exitRes = 5;
                    if (result.getCode() == exitRes) {
                        AppInfo.exitApp(DeviceManager.getInstance().getActivity());
                    } else {
                        outer.callback.onResult(
                                new Result<UserModel>(24, false, result.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Mirrors LoginCallback but finishes through switchAccountNoCallback; the code-5 exit and
     * code-24 failure handling match it.
     */
    static class LoginOnlyCallback implements Callback<AgreementData>{

        final Activity activity;
        final int requestCode;
        final Callback callback;

        LoginOnlyCallback(Activity activity, int requestCode, Callback callback) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.callback = callback;
        }

        @Override
        public void onResult(Result<AgreementData> result) {
            if (result.isSuccess()) {
                new AgreementDialog(activity, result.getData(),
                        new LoginOnlyAgreementCallback(this)).show();
            } else {
                LoginManager.getInstance().switchAccountNoCallback(activity, requestCode, callback);
            }
        }

        class LoginOnlyAgreementCallback implements Callback<Void> {

            final LoginOnlyCallback outer;

            LoginOnlyAgreementCallback(LoginOnlyCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    LoginManager.getInstance().switchAccountNoCallback(outer.activity, outer.requestCode,
                            outer.callback);
                } else {
                    int exitRes = 5;
                    if (result.getCode() == exitRes) {
                        AppInfo.exitApp(DeviceManager.getInstance().getActivity());
                    } else {
                        outer.callback.onResult(new Result<UserModel>(24, false, result.getMessage()));
                    }
                }
            }
        }

    }

    /**
     * Mirrors LoginCallback but also holds agreedCallback, so both callbacks reach switchUser
     * whether the dialog was shown or skipped.
     */
    static class LoginAgreedCallback implements Callback<AgreementData> {

        final Activity activity;
        final int requestCode;
        final Callback callback;
        final Callback agreedCallback;

        LoginAgreedCallback(Activity activity,
                            int requestCode,
                            Callback callback,
                            Callback agreedCallback) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.callback = callback;
            this.agreedCallback = agreedCallback;
        }

        @Override
        public void onResult(Result<AgreementData> result) {
            if (result.isSuccess()) {
                new AgreementDialog(activity, result.getData(),
                        new LoginAgreedAgreementCallback(this)).show();
            } else {
                LoginManager.getInstance().switchUser(
                        activity, requestCode, callback, agreedCallback);
            }
        }

        class LoginAgreedAgreementCallback implements Callback<Void> {

            final LoginAgreedCallback outer;

            LoginAgreedAgreementCallback(LoginAgreedCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    LoginManager.getInstance().switchUser(
                            outer.activity, outer.requestCode,
                            outer.callback, outer.agreedCallback);
                } else {
                    int exitRes = 5;
                    if (result.getCode() == exitRes) {
                        AppInfo.exitApp(DeviceManager.getInstance().getActivity());
                    } else {
                        outer.callback.onResult(new Result<UserModel>(24, false, result.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Only codes 606 to 609 act; any other code is ignored. The work goes through runOnUiThread
     * because it closes a dialog and shows UI. It runs at once when already on the UI thread and
     * is posted otherwise.
     */
    public static void handleErrorCode(final Activity activity, int code, final String message) {
        final boolean handled = code == 606
                || code == 607
                || code == 608
                || code == 609;
        if (handled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //关闭网页游戏
                    HtmlDialogHelper.closeHtmlDialog(activity);
                    //登出
                    exitLogin(false);
                    //提示
                    Navigator.showNotice(message);
                }
            });
        }
    }

    /**
     * Does nothing unless a user is logged in. Type 104 forces the logout path with code 606 and
     * an empty message, then shows a confirm dialog titled with noticeMessage. Its one button,
     * labelled from the "name" of btns entry 0, exits the app. Every other type goes to
     * handleErrorCode, so type 607 logs out and shows noticeMessage, while type 500 does nothing.
     */
    public static void showNotice(final Activity activity, int type, String noticeMessage, JSONArray btns) {
        if (!DeviceManager.getInstance().isLoggedIn()) return;
        if (type == 104) {
            handleErrorCode(activity, 606, "");
            new ConfirmDialog(activity, new AbsDialog.Builder()
                    .setTitle2(noticeMessage)
                    .setPositiveButton(btns.optJSONObject(0).optString("name"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppInfo.exitApp(activity);
                        }
                    })).show();
        }else {
            handleErrorCode(activity,type,noticeMessage);
        }
    }

}
