/*
 * Parses the token-exchange response. isSuccess records the response code and parse depends on it,
 * so isSuccess must run first: code 100 fills the token fields, while any other accepted code
 * fills the phone and the candidate account list used for negotiation.
 */
package cn.m4399.operate.account.login.provider;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.support.network.JsonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResponse implements JsonModel {
    final List<AccountInfo> accounts = new ArrayList<>();
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;
    protected String uid;
    private int code;
    String phone;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegistered() {
        return register;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject response) {
        code = response.optInt("code");

        return httpCode == 200 &&
                !response.isNull("result") &&
                (code == 100 || code == 100001);
    }

    @Override
    public void parse(JSONObject json) {
        if (code == 100) {
            uid = json.optString("uid");
            accessToken = json.optString("accessToken");
            refreshToken = json.optString("refreshToken");
            // Only an explicit 1 counts as registered; a missing field defaults to 0.
            register = json.optInt("register", 0) == 1;
        } else {
            // An absent phone falls back to a fixed placeholder; entries of data that are not
            // objects are skipped, and missing account fields become empty strings.
            phone = json.optString("phone", "1**********");
            JSONArray array = json.optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        accounts.add(new AccountInfo(
                                object.optString("uid"),
                                object.optString("username"),
                                object.optString("nick"),
                                object.optString("loginTime"),
                                object.optString("sface")));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }
}
