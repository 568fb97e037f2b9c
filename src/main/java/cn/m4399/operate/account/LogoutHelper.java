/*
 * Ends a user session in two ways. logout notifies the server only for a valid user, resets any
 * coupon, and clears account state only when asked. exitLogin makes the same server call and
 * coupon reset, then always tears down local login state, tells listeners the user is now empty,
 * and hands off to the login settings and intercept popup. Both queue the server request and never
 * read its reply, so local cleanup goes ahead whether or not the request succeeds.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.LoginStateNotifier;
import cn.m4399.operate.User;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

class LogoutHelper {
    private static void postLogout(UserModel user) {
        Map<String, String> params = new HashMap<>();
        // The device field is built from the user's uid, unlike exitLogin, which sends the plain
        // device info.
        params.put("device", DeviceManager.getInstance().getDeviceInfoJson(user.uid));
        params.put("state", user.state);
        RequestBuilder.newPost()
                .setUrl("https://api.sdk.example/openapiv2/oauth-out.html")
                .addBodyParams(params)
                .enqueueCallback(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> hr) {
                        // The logout response is ignored.
                    }
                });
    }

    /**
     * With requireLogin false, only the server call and coupon reset happen and local account
     * state is kept.
     */
    static void logout(UserModel user, boolean requireLogin) {
        if (user.isValid()) {
            postLogout(user);
        }

        if (null != DeviceManager.getInstance().getCoupon()) {
            DeviceManager.getInstance().getCoupon().reset();
        }
        if (requireLogin) {
            AccountManager.logout();
        }
    }

    static void exitLogin(boolean showLoginOnExit) {
        UserModel user = DeviceManager.getInstance().getUser();

        if (user.isValid()) {
            if (null != DeviceManager.getInstance().getCoupon()) {
                DeviceManager.getInstance().getCoupon().reset();
            }
            Map<String, String> params = new HashMap<>();
            params.put("device", DeviceManager.getInstance().getDeviceInfo());
            params.put("state", user.state);
            RequestBuilder.newPost()
                    .setUrl("https://api.sdk.example/openapiv2/oauth-out.html")
                    .addBodyParams(params)
                    .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                        @Override
                        public void onResult(Result<JsonResult> hr) {
                            // The logout response is ignored.
                        }
                    });
        }
        // This runs for valid and invalid users alike. The state sent above was copied into params
        // before this line clears the account, so the queued request still carries it.
        AccountManager.logout();
        LoginStateNotifier.onUserChanged(false, new User());
        DeviceManager.getInstance().getAntiCheat().stop();
        AppConfigHolder.getInstance().getLoginSettings().onLogout(showLoginOnExit);
        LoginIntercept.showInterceptPopup(DeviceManager.getInstance().getActivity());
    }
}
