/*
 * Bridges the coupon selector's web page to the SDK through methods the page calls from
 * JavaScript. sdk() and user() give the page the device, SDK and user state. couponSelector()
 * reports a chosen coupon and rewrites the recharge's usable coupon list. The page can also open
 * the coupon-obtain dialog, launch actions or sign the user out. WebView runs bridge calls off the
 * UI thread, so every UI step here is posted to it.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.extension.person.CouponDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@Keep
class CouponSelectorDialog$CouponSelectorJsInterface {
        private final Activity activity;

        private final AlWebView alWebView;

        /**
         * The coupon id the recharge page holds; sdk() passes it on only after the player has
         * changed it.
         */
        private final String activelySelectiveCouponId;

        private final boolean couponSelectChanged;

        private final Callback<String> listener;

        /**
         * May be null, which the dismiss handler checks.
         */
        private final Callback<Void> refreshListener;

        public CouponSelectorDialog$CouponSelectorJsInterface(Activity activity, AlWebView alWebView, String activelySelectiveCouponId, boolean couponSelectChanged, Callback<String> listener, Callback<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = alWebView;
            this.activelySelectiveCouponId = activelySelectiveCouponId;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        @JavascriptInterface
        public void couponObtain(final String data) {
            // The dialog is built on the UI thread, since this method runs on the WebView's bridge
            // thread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page's data string goes to the dialog unchanged.
                    CouponDialog dialog = new CouponDialog(CouponSelectorDialog$CouponSelectorJsInterface.this.activity, DeviceManager.getInstance().getTokenManager().coupon.myEnterUrl, false, data, true);
                    dialog.show();
                    // Setting the listener after show() still catches the dismissal, which can
                    // only happen later on the same thread.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (CouponSelectorDialog$CouponSelectorJsInterface.this.alWebView != null) {
                                // Asks the page to reload its coupons once the dialog closes.
                                CouponSelectorDialog$CouponSelectorJsInterface.this.alWebView.callJs("opeApi.onRefresh");
                            }
                            if (CouponSelectorDialog$CouponSelectorJsInterface.this.refreshListener != null) {
                                CouponSelectorDialog$CouponSelectorJsInterface.this.refreshListener.onResult(Result.OK);
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void couponSelector(String json) throws JSONException {
            // Malformed JSON throws here, before anything is changed.
            final JSONObject request = new JSONObject(json);
            // Only the page's useAbleList is read; for example, "best" or VIP lists in the request
            // are not added.
            List list = new ArrayList<>();
            JSONArray usableArray = request.optJSONArray("useAbleList");
            if (usableArray != null && usableArray.length() > 0) {
                for (int i = 0; i < usableArray.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fillFrom(usableArray.optJSONObject(i));
                    list.add(coupon);
                }
            }
            // Clears and refills the live list held by RechargeManager, so the recharge page's
            // coupon count follows the page's answer.
            RechargeManager.getInstance().getCoupons().clear();
            RechargeManager.getInstance().getCoupons().addAll(list);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The selected id goes to the recharge page; a missing coupon_id gives "",
                    // which means no coupon.
                    CouponSelectorDialog$CouponSelectorJsInterface.this.listener.onResult(new Result<>(Result.OK, request.optString("coupon_id")));
                }
            });
            // The report carries the page's best coupon id and position, not the chosen id.
            JSONObject extra = new JSONObject();
            extra.put("coupon_id", request.optString("best_coupon_id"));
            extra.put("coupon_pos", request.optInt("coupon_pos"));
            ClickEventReporter.reportWithExtra(108, String.valueOf(extra));
        }

        @JavascriptInterface
        public void kickOut(String json) throws JSONException {
            // The toast text from the page goes to the error handling, which runs on the device
            // manager's current activity.
            AccountManager.handleErrorCode(DeviceManager.getInstance().getActivity(), 606, new JSONObject(json).optString("toast"));
        }

        @JavascriptInterface
        public void performAction(String json) throws JSONException {
            ActionLauncher.ActionResponse actionResponse = new ActionLauncher.ActionResponse();
            actionResponse.parse(new JSONObject(json));
            // launchOnUiThread handles the move to the UI thread.
            ActionLauncher.launchOnUiThread(this.activity, actionResponse);
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // Example: before the player picks, couponId is null; after they choose "c1", it is
            // "c1". money comes from the current recharge, so one must have been started.
            return new JSONStringer().object().key("device").value(DeviceManager.getInstance().getDeviceInfo()).key("versionName").value(AppInfo.getVersionName()).key("versionCode").value(AppInfo.getVersionCode()).key("ua").value(AppContext.getInstance().userAgent).key("isPortrait").value(AppConfigHolder.getInstance().getConfig().isPortrait()).key("couponId").value(this.couponSelectChanged ? this.activelySelectiveCouponId : null).key("money").value(RechargeManager.getInstance().getPayment().money).endObject().toString();
        }

        @JavascriptInterface
        public String user() throws JSONException {
            UserModel user = DeviceManager.getInstance().getUser();
            // accountType is the stored login type, defaulting to "4399", not the model's
            // accountType field.
            return new JSONStringer().object().key("uid").value(user.uid).key("accessToken").value(user.accessToken).key("state").value(user.state).key("avatar").value(user.avatar).key("nick").value(user.nick).key("name").value(user.name).key("server").value(user.server).key("accountType").value(Preferences.read("key_login_type", "4399")).endObject().toString();
        }
    }
