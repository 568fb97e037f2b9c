package cn.m4399.operate;

import cn.m4399.operate.account.login.provider.LoginResponse;

/**
 * The account a one-key login ended with: its uid and the refresh token that the SDK's own
 * sign-in exchanges for the user.
 */
public class AccountJson {
    private final String uid;
    private final String refreshToken;

    private AccountJson(String uid, String refreshToken) {
        this.uid = uid;
        this.refreshToken = refreshToken;
    }

    public static AccountJson from(LoginResponse response) {
        return new AccountJson(response.getUid(), response.getRefreshToken());
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUid() {
        return uid;
    }
}
