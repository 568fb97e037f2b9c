/*
 * Gives the page hosted by this translucent fragment a JavaScript bridge object that reports
 * client details as a JSON string: the platform, device model, OS release, SDK name and version,
 * app id, app version and a foreign-user support flag.
 */
package cn.m4399.operate.aga.anti;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.AppInfo;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends TranslucentFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before the parent's onViewCreated runs, so the interface is already attached
        // by the time the parent finishes its view setup.
        jsBridge.addInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {
        @JavascriptInterface
        public String getClient() {
            JSONStringer stringer = new JSONStringer();
            try {
                return stringer.object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(DeviceManager.getSdkVersion())
                        .key("appId").value(DeviceManager.getInstance().getTokenManager().basic.clientId)
                        .key("appVersion").value(AppInfo.getVersionName())
                        .key("supportForeignUser").value(true)
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException, so the page always receives valid JSON, here an
            // empty object.
            return "{}";
        }
    }
}
