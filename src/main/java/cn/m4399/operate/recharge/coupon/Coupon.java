/*
 * One coupon as the coupon lists describe it, filled field by field from a JSON object and
 * printable for logs. CouponList and the selector's JavaScript bridge build these. The id is what
 * the recharge page passes to pay().
 */
package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

public class Coupon {
    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public long expire;
    public String limitGames;
    public int status;
    public int iconType;
    public String iconTitle;

    /**
     * Missing keys give "" for strings and 0 for numbers; src must not be null.
     */
    public void fillFrom(JSONObject src) {
        id = src.optString("id", "");
        name = src.optString("name", "");
        quota = src.optInt("quota", 0);
        minRecharge = src.optInt("min_recharge");
        expireTime = src.optString("expire_time", "");
        limitGames = src.optString("limit_games", "");
        status = src.optInt("status");
        expire = src.optLong("expire");
        iconType = src.optInt("icon_type");
        iconTitle = src.optString("icon_title");
    }

    @Override
    public String toString() {
        // expire and iconType are left out of the text.
        return "Coupon{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", expireTime='" + expireTime + '\'' +
                ", limitGames='" + limitGames + '\'' +
                ", status=" + status +
                ", iconTitle=" + iconTitle +
                '}';
    }
}
