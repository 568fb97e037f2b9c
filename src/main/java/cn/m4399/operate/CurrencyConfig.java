/*
 * Reads the game's currency name and ratio from the pay JSON once, into final fields. A missing
 * name becomes "" through optString.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game's currency in the pay settings: its name ({@code currency_name}) and how many units
 * one yuan buys ({@code currency_ratio}, 1 when absent).
 */
public class CurrencyConfig {
    public final String name;
    public final int ratio;

    public CurrencyConfig(JSONObject pay) {
        name = pay.optString("currency_name");
        // A missing or non-numeric ratio gives 1.
        ratio = pay.optInt("currency_ratio", 1);
    }

    @Override
    public String toString() {
        return "CurrencyConfig{name='" + name + "', ratio=" + ratio + '}';
    }
}
