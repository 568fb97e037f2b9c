/*
 * Holds payment settings parsed from the pay object of a server reply, plus channel data that is
 * set separately. isSuccess decides whether a reply is accepted, and parse then reads the pay
 * fields with defaults. applyChannelInfo sets the channel list and type from a ChannelInfo.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.util.ResUtils;

public class PayConfig implements JsonModel {
    public CurrencyConfig currencyConfig;
    public int orderLifetime;
    public boolean virtualRechargeSwitch;
    public String virtualRechargeUrl;
    public String couponSelectUrl;
    public String gameUnion;
    public String customerTel;
    public String customerQq;
    public String commonProblemUrl;

    /**
     * parse does not fill this; it stays empty until applyChannelInfo runs.
     */
    List<ChannelItem> channelList = new ArrayList<>();
    int channelType;

    public void applyChannelInfo(ChannelInfo channel) {
        // Stores a reference to the channel's list, so later changes to that list also show here.
        channelList = channel.channels;
        channelType = channel.type;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // A reply is accepted only when JsonChecker passes with the keys result and pay required.
        return new JsonChecker().requireExists("result", "pay").check(json);
    }

    @Override
    public void parse(JSONObject root) {
        JSONObject d = root.optJSONObject("pay");
        this.currencyConfig = new CurrencyConfig(d);
        // The order lifetime is 48 when the key is missing.
        this.orderLifetime = d.optInt("pay_order_lifetime", 48);
        this.gameUnion = d.optString("game_union");
        this.customerTel = d.optString("customer_tel");
        // The QQ contact falls back to a bundled string resource.
        this.customerQq = d.optString("customer_qq", ResUtils.getString(ResUtils.findStringId("m4399_ope_pay_help_qq_value")));
        this.commonProblemUrl = d.optString("common_problem_url");
        // The switch is on only for the value 1; any other value or a missing key leaves it off.
        this.virtualRechargeSwitch = d.optInt("virtual_recharge_switch", 0) == 1;
        this.virtualRechargeUrl = d.optString("virtual_recharge_url");
        this.couponSelectUrl = d.optString("coupon_select_url");
    }

    @Override
    public String toString() {
        // Prints only some of the fields; a null channel list prints as "null", otherwise each
        // entry goes on its own indented line.
        return "PayConfig {" +
                "\n\tcurrency=" + currencyConfig +
                "\n\torderLifetime=" + orderLifetime +
                "\n\tbzTestSwitched=" + virtualRechargeSwitch +
                "\n\tbzTestUrl=" + virtualRechargeUrl +
                "\n\tchannelList=" + (channelList == null ? "null" : TextUtils.join("\n\t", channelList)) +
                "\n\t}";
    }
}
