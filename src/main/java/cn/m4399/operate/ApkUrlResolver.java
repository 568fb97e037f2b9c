/*
 * Runs off the UI thread and replaces a download url with the .apk url that its server redirects
 * to. It then hands the args back to the UI thread through ResolvedUrlCallback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.dialog.LoadingDialog;

class ApkUrlResolver implements Runnable {
    final String url;
    final JSONObject json;
    final Activity activity;
    final LoadingDialog loading;

    ApkUrlResolver(String url, JSONObject json, Activity activity, LoadingDialog loading) {
        this.url = url;
        this.json = json;
        this.activity = activity;
        this.loading = loading;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = HttpMethod.HEAD.open(RequestBuilder.newHead().setUrl(url));
            conn.setInstanceFollowRedirects(false);
            String redirectUrl = conn.getHeaderField("Location");
            // Keeps the original url unless Location names an .apk. json is the caller's args
            // object and is changed in place.
            json.put("url", TextUtils.isEmpty(redirectUrl) || !redirectUrl.contains(".apk") ? url :
                    redirectUrl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posted in finally, so the dialog is dismissed and the check runs even when the
            // request fails.
            activity.runOnUiThread(new ResolvedUrlCallback(this));
        }
    }
}
