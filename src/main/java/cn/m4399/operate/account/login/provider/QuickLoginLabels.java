/*
 * Fetches and caches the labels shown with quick login: up to two extra button names and URLs, a
 * privacy list, and whether the agreement box starts checked. fetchLabels reuses the cached Entry
 * for three minutes after it was parsed; otherwise it posts device info and user state and caches
 * a successful reply. bindLabels, hasPrivacy and getPrivacies read that cached entry directly, so
 * they depend on an earlier successful fetch.
 */
package cn.m4399.operate.account.login.provider;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLoginLabels {

    /**
     * Replaced only on success, so a failed refresh leaves the previous, possibly expired, entry
     * in place.
     */
    private Entry labels;

    /**
     * Returns without changes when the current layout lacks either label view.
     */
    public void bindLabels(Activity activity) {
        final TextView left = (TextView) activity.findViewById(ResUtils.viewId("m4399_ope_extra_login_left"));
        final TextView right = (TextView) activity.findViewById(ResUtils.viewId("m4399_ope_extra_login_right"));
        if (left == null || right == null) {
            return;
        }

        final Entry entry = labels;
        boolean leftValid = !TextUtils.isEmpty(entry.leftName);
        if (leftValid) {
            left.setText(entry.leftName);
        }
        // An empty name hides the label with GONE, so it takes no space in the layout.
        left.setVisibility(leftValid ? View.VISIBLE : View.GONE);

        boolean rightValid = !TextUtils.isEmpty(entry.rightName);
        if (rightValid) {
            right.setText(entry.rightName);
        }
        right.setVisibility(rightValid ? View.VISIBLE : View.GONE);

        // This third view is shown only when both labels are; with one label or none it is hidden.
        activity.findViewById(ResUtils.viewId(""))
                .setVisibility(rightValid && leftValid ? View.VISIBLE : View.GONE);
    }

    public void fetchLabels(final Callback<Entry> callback) {
        final Entry entry = labels;
        // Example: an entry parsed 100 seconds ago is still within its 180-second window and is
        // returned without a request; at 181 seconds a new POST is sent.
        if (entry != null && entry.isValid()) {
            Logger.verbose("Use cached quick login labels: %s", labels);
            callback.onResult(new Result<Entry>(Result.SUCCESS, entry));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("top_bar", "1");
        final String apiQuickEnterLabel = "https://m.gameapi.example/openapiv2/oauth-oneKeyEnter.html";
        RequestBuilder.newPost()
                .setUrl(apiQuickEnterLabel)
                .addBodyParams(params)
                .enqueueTyped(Entry.class, new Callback<Entry>() {
                    @Override
                    public void onResult(Result<Entry> result) {
                        if (result.isSuccess()) {
                            labels = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public boolean hasPrivacy() {
        return labels.agreementChecked;
    }

    public JSONArray getPrivacies() {
        // A missing "privacies" array becomes a fresh empty array, so callers can iterate without
        // a null check.
        JSONArray privacyArray = labels.privacyArray;
        if (privacyArray == null) {
            privacyArray = new JSONArray();
        }
        return privacyArray;
    }

    /**
     * One parsed label reply; the public fields are read by callers, and expiredAt limits how long
     * QuickLoginLabels reuses it.
     */
    public static class Entry implements JsonModel {

        public String leftName;
        public String leftUrl;
        public String rightName;
        public String rightUrl;
        public JSONArray privacyArray;
        public boolean agreementChecked;
        private long expiredAt;

        boolean isValid() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // A reply counts as successful only with "code" equal to 200 and a non-empty "result".
            return new JsonChecker()
                    .requireValue(200, "code")
                    .requireNonEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Only the first two buttons are read; element 0 fills the left label, element 1 the
            // right, and any further elements are ignored.
            final JSONArray buttons = json.optJSONArray("buttons");
            if (buttons != null) {
                int length = buttons.length();
                if (length > 0) {
                    final JSONObject leftBtn = buttons.optJSONObject(0);
                    leftName = leftBtn.optString("name");
                    leftUrl = leftBtn.optString("url");
                }
                if (length > 1) {
                    final JSONObject rightBtn = buttons.optJSONObject(1);
                    rightName = rightBtn.optString("name");
                    rightUrl = rightBtn.optString("url");
                }
            }

            // Only the value 1 means checked; a missing field or any other number gives false.
            agreementChecked = json.optInt("agreement_checked", 0) == 1;
            privacyArray = json.optJSONArray("privacies");
            // 180000 ms is three minutes from parse time; isValid compares the current time
            // against this value.
            expiredAt = System.currentTimeMillis() + 180000L;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + leftName + '\'' +
                    ", urlLeft='" + leftUrl + '\'' +
                    ", nameRight='" + rightName + '\'' +
                    ", urlRight='" + rightUrl + '\'' +
                    ", privacyArray=" + privacyArray +
                    '}';
        }
    }
}
