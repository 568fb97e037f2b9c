package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.support.network.JsonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponList {
    public CouponListResponse response = new CouponListResponse();

    public static class CouponListResponse implements JsonModel {
        public List<Coupon> usable;
        public List<Coupon> unusable;

        public CouponListResponse() {
            usable = new ArrayList<>();
            unusable = new ArrayList<>();
        }

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            return response.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject response) {
            if (null == response) {
                return;
            }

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
