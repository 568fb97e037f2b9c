/*
 * Runs the bind-phone step after login. parseBindPhoneConfig fills static settings from each login
 * response, and launchBindPhone later uses them to decide whether to open a web page for binding.
 * When the page opens, the callback is parked in a static field, and BindPhoneFragment reports to
 * it from onDestroy, so the outcome is known only when the page is torn down. The page closes on a
 * JavaScript result, on back, on its nav action, or when DeviceManager publishes a UserModel. A
 * launch relies on an earlier parse, and only one pending callback is kept at a time.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.main.bindphone.BindPhoneChecker;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {
    // Values from web service.
    private static String bindPhoneUrl;
    private static String bindPhoneTitle;
    private static boolean bindPhoneEnabled;
    private static boolean skipEnabled;

    /**
     * Static so the fragment, which the activity creates, can reach it; a second launch replaces
     * the first callback.
     */
    private static Callback<Void> bindCallback;

    public static void launchBindPhone(final Activity activity, Callback<Void> callback) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        // Passes at once when the last parsed config disabled binding or gave no usable URL; no
        // page is shown.
        if (!bindPhoneEnabled || TextUtils.isEmpty(bindPhoneUrl)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        // Stored only when the page may open; the pass-through branches above and below answer the
        // callback directly.
        bindCallback = callback;

        BindPhoneChecker.checkBindPhone(new ResultCallback() {
            @Override
            public void onResult(int code, String result) {
                // The page opens only on code 0 from the checker; an already bound phone (2) passes,
                // and a failed check (3, 6) ends with its code.
                if (code == 0) {
                    HtmlFragment.builder().fragment(BindPhoneFragment.class).setTitle(bindPhoneTitle)
                            .setUrl(bindPhoneUrl).setMode(0).start(activity, OperateActivity.class);
                } else if (code == 2) {
                    callback.onResult(Result.SUCCESS);
                } else {
                    callback.onResult(new Result<Void>(code, false, result));
                }
            }
        });
    }

    /**
     * Reads connects.event; binding turns off when either object is missing or the event type is
     * not "redirect".
     */
    public static void parseBindPhoneConfig(JSONObject json) {
        JSONObject connects = json.optJSONObject("connects");
        if (connects == null) {
            bindPhoneEnabled = false;
            return;
        }

        JSONObject event = connects.optJSONObject("event");
        if (event == null || !event.optString("type").equals("redirect")) {
            bindPhoneEnabled = false;
            return;
        }

        JSONObject urlObj = event.optJSONObject("url");
        // A url of any other type leaves every field, including bindPhoneEnabled, as the last call
        // set it.
        if (urlObj == null || !urlObj.optString("type").equals("phone")) {
            return;
        }

        // Skipping is allowed whenever the event has any btn_skip object, whatever it contains.
        skipEnabled = event.optJSONObject("btn_skip") != null;
        bindPhoneTitle = event.optString("title");
        bindPhoneEnabled = true;

        String url = urlObj.optString("value");
        // The query goes in before the fragment, so "page#/bind" becomes "page?isHideTop=1#/bind";
        // a url without '#' leaves bindPhoneUrl unchanged.
        String[] urlParts = url.split("#");
        if (urlParts.length > 1) {
            bindPhoneUrl = urlParts[0] + "?isHideTop=1#" + urlParts[1];
        }
    }

    /**
     * The binding web page. JavaScript reaches it under the name bindPhoneCallback and sets the
     * result fields that onDestroy reports.
     */
    public static class BindPhoneFragment extends TranslucentFragment implements Observer {
        private int resultCode;
        private String resultData;

        @Override
        protected void initView() {
            super.initView();

            if (!ActivityUtils.isActivityValid(getActivity())) {
                return;
            }

            // Without skip, the dialog cannot be cancelled, and canGoBack keeps back navigation
            // inside the page.
            setCancelable(skipEnabled);

            DeviceManager.getInstance().addObserver(this);
            jsBridge.addInterface(this, "bindPhoneCallback");
            new NavigationBar(findView(ResUtils.getViewId("m4399_navigation_bar")))
                    .setRightAction(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePage();
                        }
                    });
            // When skip is off, the right nav button is hidden. When skip is on, that button shows
            // the skip text and the return button is hidden instead.
            int resId = ResUtils.getViewId("m4399_operate_nav_right");
            if (skipEnabled) {
                TextView btnSkip = (TextView) findView(resId);
                btnSkip.setText(ResUtils.getString(ResUtils.getStringId("m4399_ope_account_bind_skip")));
                btnSkip.setTextSize(14.0F);
                btnSkip.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_bind_skip")));

                resId = ResUtils.getViewId("m4399_nav_return");
            }

            setNavVisible(resId, false);
        }

        @Override
        public void onDestroy() {
            // Codes 1 and 2 from the page, or any close while skipping is allowed, count as
            // success. Any other close logs the account out and fails with code 1. resultCode
            // starts at 0, so closing before the page answers fails.
            if (resultCode == 2 || resultCode == 1 || skipEnabled) {
                bindCallback.onResult(new Result<>(0, true, resultData));
            } else {
                AccountManager.exitLogin(false);
                bindCallback.onResult(new Result<Void>(1, false, resultData));
            }
            DeviceManager.getInstance().removeObserver(this);
            super.onDestroy();
        }

        @JavascriptInterface
        @Keep
        public void onResult(int resultCode, String resultData) {
            // Records the outcome and closes; the callback fires later, in onDestroy.
            this.resultCode = resultCode;
            this.resultData = resultData;
            closePage();
        }

        @Override
        public boolean canGoBack() {
            return !skipEnabled;
        }

        /**
         * Records a result without closing; code 1 also hides the right nav button.
         */
        @JavascriptInterface
        @Keep
        public void result(int resultCode, String resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;

            switch (resultCode) {
                case 1:
                    setNavVisible(ResUtils.getViewId("m4399_operate_nav_right"), false);
                    break;
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Any UserModel notification closes the page, and the stored result code then decides
            // the outcome.
            if (arg instanceof UserModel) {
                closePage();
            }
        }

        @Override
        protected void onBackPressed() {
            closePage();
        }
    }
}
