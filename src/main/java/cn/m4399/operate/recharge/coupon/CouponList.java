/*
 * Requests the coupons that can be used for a recharge amount and keeps the last good answer in
 * response. load() posts device, uid, state and money, and replaces response only when the body's
 * code is 200. CouponListResponse sorts the entries into a usable and an unusable list.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponList {
    private static final String COUPON_URL = "https://m.sdk-api.example/openapiv2/coupon-usable.html";

    /**
     * Public and mutable. RechargeManager hands out its usable list, which the selector bridge
     * rewrites in place.
     */
    public CouponListResponse response = new CouponListResponse();

    /**
     * Loads the signed-in account's coupons for a recharge of this money (yuan): those it can use,
     * the best first, and those it can't; the callback hears them.
     */
    public void load(String money, final Callback<CouponListResponse> callback) {
        UserModel user = DeviceManager.getInstance().getUser();
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("uid", user.uid);
        params.put("state", user.state);
        // money is sent as the caller formatted it; RechargeManager passes String.valueOf of the
        // payment money.
        params.put("money", money);
        RequestBuilder.newPost()
                .setUrl(COUPON_URL)
                .addBodyParams(params)
                .enqueueTyped(CouponListResponse.class, new Callback<CouponListResponse>() {
                    @Override
                    public void onResult(Result<CouponListResponse> result) {
                        // On failure the previous response stays, which is empty at first.
                        if (result.isSuccess()) {
                            response = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public static class CouponListResponse implements JsonModel {
        public List<Coupon> usable;
        public List<Coupon> unusable;

        public CouponListResponse() {
            usable = new ArrayList<>();
            unusable = new ArrayList<>();
        }

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // Only the body's "code" field decides success; the code argument is not read.
            return response.optInt("code") == 200;
        }

        /**
         * Appends to the lists rather than replacing them, so a second parse on the same object
         * would add the entries again.
         */
        @Override
        public void parse(JSONObject response) {
            if (null == response) {
                return;
            }

            // "best" goes first, so the recharge page's default choice, usable.get(0), is this
            // coupon. Nothing removes it from the lists below, so it can appear twice.
            JSONObject best = response.optJSONObject("best");
            if (null != best) {
                Coupon coupon = new Coupon();
                coupon.fillFrom(best);
                usable.add(coupon);
            }

            JSONArray useAbles = response.optJSONArray("useAbleList");
            if (null != useAbles && useAbles.length() > 0) {
                for (int i = 0; i < useAbles.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fillFrom(useAbles.optJSONObject(i));
                    usable.add(coupon);
                }
            }

            // VIP coupons follow the ordinary ones in the same usable list.
            JSONArray vipUseAbles = response.optJSONArray("vipUseAbleList");
            if (null != vipUseAbles && vipUseAbles.length() > 0) {
                for (int i = 0; i < vipUseAbles.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fillFrom(vipUseAbles.optJSONObject(i));
                    usable.add(coupon);
                }
            }

            JSONArray unUseAbles = response.optJSONArray("unUseAbleList");
            if (null != unUseAbles && unUseAbles.length() > 0) {
                for (int i = 0; i < unUseAbles.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fillFrom(unUseAbles.optJSONObject(i));
                    unusable.add(coupon);
                }
            }
        }
    }
}
