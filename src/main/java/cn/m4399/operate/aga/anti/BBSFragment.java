/*
 * Web fragment whose page can read the signed-in user's credentials through a JavaScript object
 * named operateSDK. The object is registered before delegating to the base class's view setup.
 */
package cn.m4399.operate.aga.anti;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends TranslucentFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        jsBridge.addInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Keep preserves the class and its JavascriptInterface method so the page can call getUser by
     * name.
     */
    @Keep
    private static class BBSJsInterface {
        @JavascriptInterface
        public String getUser() {
            // Returns a JSON string with uid, accessToken and the token manager's clientId. If
            // building it throws JSONException, the result is an empty string rather than JSON.
            String user = "";
            UserModel userModel = DeviceManager.getInstance().getUser();
            try {
                user = new JSONStringer().object()
                        .key("uid")
                        .value(userModel.uid)
                        .key("accessToken")
                        .value(userModel.accessToken)
                        .key("clientId")
                        .value(DeviceManager.getInstance().getTokenManager().basic.clientId)
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return user;
        }
    }
}
