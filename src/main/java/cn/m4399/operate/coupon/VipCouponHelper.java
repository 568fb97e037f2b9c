/*
 * Fetches a VIP coupon offer from the server and, on success, shows it as a dialog of swipeable
 * coupon pages with buttons the server configures. showVipCoupon posts the user state, game key,
 * device info and a "connects" value cached in Preferences under a per-user key.
 * VipCouponData.isSuccess writes any new "connects" object from the response back under that key,
 * so the next request sends it. parse extracts the coupons, title and button settings, which
 * VipCouponDialog.initData turns into pages and buttons. onCouponAction maps each button's func
 * string to an action and a click report, and a failed request or any dismissal ends in
 * CouponNotifier.onCouponClosed.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VipCouponHelper {
    /**
     * Response model. The raw button objects are kept so the dialog can tell which buttons the
     * server configured; the strings are pulled out of them for labels and actions.
     */
    private static class VipCouponData implements JsonModel {
        JSONObject config;
        JSONObject btnCancel;
        JSONObject btnOk;
        JSONObject btnClose;
        String title;
        String cancelText;
        String cancelUrl;
        String cancelFunc;
        String okText;
        String okFunc;
        String okUrl;
        JSONArray coupons;

        @Override
        public boolean isSuccess(int code, JSONObject originalData) {
            // This caching runs before the success check, so a "connects" value is saved even from
            // a response that then counts as failed. It is stored as the object's JSON text.
            JSONObject c = originalData.optJSONObject("connects");
            if (c != null) {
                Preferences.put(connectsKey(), String.valueOf(c));
            }
            // Success needs "code" equal to 200 and a "result" key that is present and not JSON
            // null; a missing code reads as 0 and fails.
            return originalData.optInt("code") == 200
                    && !originalData.isNull("result");
        }

        @Override
        public void parse(JSONObject data) {
            // Any missing object leaves its fields null. initData treats a missing coupons array or
            // title as empty.
            coupons = data.optJSONArray("coupons");
            // Without "config", the title and every button field stay null. The dialog then shows
            // an empty title and makes no button layout changes.
            config = data.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");
                btnCancel = config.optJSONObject("btn_cancel");
                if (btnCancel != null) {
                    // optString gives "" for a missing key, so once the button object exists these
                    // strings are never null.
                    cancelText = btnCancel.optString("name");
                    cancelFunc = btnCancel.optString("func");
                    cancelUrl = btnCancel.optString("url");
                }
                btnOk = config.optJSONObject("btn_ok");
                if (btnOk != null) {
                    okText = btnOk.optString("name");
                    okFunc = btnOk.optString("func");
                    okUrl = btnOk.optString("url");
                }
                // Only whether "btn_x" is present matters; its contents are never read.
                btnClose = config.optJSONObject("btn_x");
            }
        }
    }

    private static class VipCouponDialog extends AbsDialog {
        /**
         * Static, so each new dialog's constructor overwrites it. The click handlers and
         * currentCouponId read it at click time.
         */
        private static VipCouponData data;
        /**
         * Index of the selected pager page, starting at 0; currentCouponId uses it to pick the
         * coupon.
         */
        private int currentPage;
        /**
         * Payload for click reports, built in initData; the two claim actions add keys to it.
         */
        private String resultJson;

        private VipCouponDialog(Activity activity, VipCouponData config) {
            super(
                    activity,
                    new Builder()
                            .setLayout(ResUtils.layout("m4399_ope_vip_coupon_new_dialog"))
                            .setWidth(ResUtils.dimen("m4399_operate_vip_new_dialog_width"))
                            .setTheme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
            data = config;
            // The owner activity is what GameBoxLauncher.show3 receives in onCouponAction.
            setOwnerActivity(activity);
        }

        @Override
        protected void initContent() {
        }

        @Override
        protected void initData() {
            MaxHeightScrollView scrollView = findViewById(ResUtils.id("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(ResUtils.dimen("m4399_operate_dialog_max_height"));
            ViewPager viewPager = findViewById(ResUtils.id("m4399_ope_vip_coupon_new_viewPager"));
            CouponPagerAdapter pagerAdapter = new CouponPagerAdapter();
            // A missing "coupons" array counts as empty. An empty array gives a dialog with no pages.
            int couponCount = data.coupons == null ? 0 : data.coupons.length();
            for (int i = 0; i < couponCount; i++) {
                // optJSONObject gives null for an entry that is not an object, and the page is
                // built from that null.
                pagerAdapter.add(new CouponPagerAdapter.CouponPage(data.coupons.optJSONObject(i)));
            }
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(
                        int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps currentPage in step with the visible coupon, so a claim uses the
                    // coupon on screen.
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // Keeps every page alive off screen; for example, 4 coupons give a limit of 4. With 0
            // coupons, ViewPager raises a limit below 1 to its default of 1.
            viewPager.setOffscreenPageLimit(couponCount);
            UnderlinePageIndicator linePageIndicator = findViewById(ResUtils.id("m4399_ope_vip_coupon_line_indicator"));
            // A single page, or none, needs no indicator.
            if (couponCount <= 1) {
                linePageIndicator.setVisibility(View.GONE);
            } else {
                linePageIndicator.setViewPager(viewPager);
            }

            // The title may contain HTML markup; a null title becomes empty text.
            showCharSequence(ResUtils.id("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(data.title == null ? "" : data.title));
            // The single "get" button and the "box" button in the two-button row both run the ok
            // action.
            bindClick(ResUtils.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCouponAction(data.okFunc, data.okUrl);
                }
            });
            bindClick(ResUtils.id("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCouponAction(data.cancelFunc, data.cancelUrl);
                }
            });
            bindClick(ResUtils.id("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCouponAction(data.okFunc, data.okUrl);
                }
            });

            bindClick(ResUtils.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Layout choice: with both buttons, the two-button row is used with the cancel and ok
            // labels. With only ok, the single get button is used. With only cancel or no buttons,
            // neither branch runs.
            if (data.btnCancel != null && data.btnOk != null) {
                setViewInvisible(ResUtils.id("m4399_ope_id_rl_coupon_btn_parent"), true);
                showCharSequence(ResUtils.id("m4399_ope_id_btn_coupon_cancel"), data.cancelText);
                showCharSequence(ResUtils.id("m4399_ope_id_btn_coupon_box"), data.okText);
            } else if (data.btnOk != null) {
                setViewInvisible(ResUtils.id("m4399_ope_id_btn_coupon_get"), true);
                showCharSequence(ResUtils.id("m4399_ope_id_btn_coupon_get"), data.okText);
            }
            // The close icon's visibility follows whether the server sent "btn_x".
            if (data.btnClose == null) {
                setViewInvisible(ResUtils.id("m4399_ope_id_iv_coupon_close"), false);
            }
            try {
                // The base payload is, for example, {"vip_month":1,"uid":...}; the claim actions
                // add "coupon_id" and "goto".
                resultJson = new JSONStringer()
                        .object()
                        .key("vip_month").value(1L)
                        .key("uid").value(DeviceManager.getInstance().getUser().uid)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void onCouponAction(String func, String url) {
            // Each known func leads to one action and one report: jump-to-post-coupon opens the
            // box coupon page (36), close_get shows a toast and dismisses (39), close dismisses
            // (38), jump-to-game-box-activies opens an activity page (37). Any other value does
            // nothing.
            switch (func) {
                case "jump-to-post-coupon":
                    try {
                        JSONObject result = new JSONObject(resultJson);
                        result.put("coupon_id", currentCouponId());
                        result.put("goto", "box");
                        // Written back, so any later report from this dialog also carries these
                        // keys.
                        resultJson = String.valueOf(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new GameBoxLauncher()
                            .toCoupon(currentCouponId())
                            .show3(getOwnerActivity());
                    ClickEventReporter.reportWithExtra(36, resultJson);
                    break;
                case "close_get":
                    try {
                        JSONObject result = new JSONObject(resultJson);
                        result.put("coupon_id", currentCouponId());
                        result.put("goto", "sdk");
                        resultJson = String.valueOf(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Navigator.showToast(ResUtils.string("m4399_ope_account_coupon_dialog_get_success"));
                    // dismiss runs before the report, and it also notifies CouponNotifier.
                    dismiss();
                    ClickEventReporter.reportWithExtra(39, resultJson);
                    break;
                case "close":
                    dismiss();
                    ClickEventReporter.reportWithExtra(38, resultJson);
                    break;
                case "jump-to-game-box-activies":
                    // The activity id is the URL's last path segment without ".html"; for example,
                    // a URL ending in "/123.html" gives 123.
                    new GameBoxLauncher().toActivityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment()
                            .replace(".html", "")), url).show3(getOwnerActivity());
                    ClickEventReporter.reportWithExtra(37, resultJson);
                    break;
            }
        }

        private String currentCouponId() {
            // Falls back to "" when there are no coupons or the current entry is not an object.
            JSONObject coupon = data.coupons == null ? null : data.coupons.optJSONObject(currentPage);
            return coupon == null ? "" : coupon.optString("id");
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Every dismissal goes through here, including the close icon, so the coupon flow
            // always learns the dialog closed.
            CouponNotifier.onCouponClosed();
        }
    }

    private static String connectsKey() {
        // Keyed by uid, so each user's "connects" value is cached separately.
        return "key_vip_coupon_connects_" + DeviceManager.getInstance().getUser().uid;
    }

    public static void showVipCoupon() {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("game_key", AppConfigHolder.instance().config().gameKey());
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        // Sends "" until a response has stored a value.
        params.put("connects", Preferences.get(connectsKey(), ""));
        RequestBuilder.newPost()
                .setUrl("https://api.example/openapiv2/gbcoupon-vipNew.html")
                .addBodyParams(params)
                .enqueueTyped(VipCouponData.class, new Callback<VipCouponData>() {
                    @Override
                    public void onResult(Result<VipCouponData> result) {
                        if (result.isSuccess()) {
                            // The dialog opens on the activity DeviceManager currently holds.
                            new VipCouponDialog(DeviceManager.getInstance().getActivity(), result.data()).show();
                        } else {
                            CouponNotifier.onCouponClosed();
                        }
                    }
                });
    }
}
