package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.account.login.provider.LoginManager;

/**
 * One of the accounts bound to the phone number of a one-key login, as the server lists them.
 */
public class AccountInfo {
    private final String uid;
    private final String username;
    private final String nick;
    private final String loginTime;
    private final String avatarUrl;

    public AccountInfo(String uid, String username, String nick, String loginTime, String avatarUrl) {
        this.uid = uid;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatarUrl = avatarUrl;
    }

    public String getUid() {
        return uid;
    }

    /**
     * @return the nickname, or the user name when the account has none
     */
    public String getName() {
        return TextUtils.isEmpty(nick) ? username : nick;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Goes on with the pending one-key login as this account.
     */
    public void login() {
        LoginManager.getInstance().handleNegotiation(this);
    }

    @Override
    public String toString() {
        return "AccountInfo{" +
                "uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                ", nick='" + nick + '\'' +
                ", loginTime='" + loginTime + '\'' +
                '}';
    }
}
