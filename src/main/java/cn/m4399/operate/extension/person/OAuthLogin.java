/*
 * Sends an asynchronous OAuth login POST with the device info, the current user's state and the
 * stored login source, then hands the parsed OauthModel result to the caller's callback.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class OAuthLogin {

    /**
     * 请求 oauth 登录
     */
    public static void requestLogin(final Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        // The source falls back to "4399" when no "key_login_type" preference has been stored.
        params.put("source", Preferences.getString("key_login_type", "4399"));

        RequestBuilder.newPost()
                .setUrl("https://api.example/openapiv2/oauth.html")
                .addBodyParams(params)
                .enqueueTyped(OauthModel.class, callback);
    }
}
