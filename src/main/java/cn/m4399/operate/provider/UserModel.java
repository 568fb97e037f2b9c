/*
 * Holds the signed-in account as parsed from a JSON response and persisted through ObjectStore.
 * parse fills it from the server fields, and clear blanks most of it and saves. toUser builds the
 * public User view, hiding the ID card state unless the token manager's basic config enables it.
 * change updates the verification fields only in memory; persist must be called to save them.
 */
package cn.m4399.operate.provider;

import android.support.annotation.Keep;
import android.text.TextUtils;

import cn.m4399.operate.ObjectStore;
import cn.m4399.operate.User;
import cn.m4399.operate.support.network.JsonModel;

import java.io.Serializable;

import org.json.JSONObject;

@Keep
public class UserModel implements Serializable, JsonModel {
    public static final long serialVersionUID = 8627285752132208436L;
    public static final String KEY_LOGIN_TYPE = "key_login_type";

    public String state = "";
    public String code = "";
    public String nick = "";
    public String name = "";
    public String uid = "";
    public String phone = "";
    public String server = "0";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    public int phoneBound;
    public boolean idCheckedReal;
    public int idCardState;
    public String vipQq = "";
    public String vipQqName = "";

    public boolean idCardEditable;
    public int validateState;
    public String vipInfo = "";
    public String level;
    boolean idChecked;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject response) {
        return httpStatus == 200 || httpStatus == 100;
    }

    @Override
    public void parse(JSONObject response) {
        // state and code keep their previous values when the keys are absent; most other fields
        // fall back to empty, false or zero instead.
        this.state = response.optString("state", this.state);
        this.code = response.optString("code", this.code);
        // isNull is true for a missing key as well as for a JSON null, so in both cases the nick
        // falls back to username.
        this.nick = !response.isNull("nick") ? response.optString("nick", "") :
                response.optString("username", "");
        this.uid = response.optString("uid");
        this.phone = response.optString("bindedphone", "");
        this.name = response.optString("username", "");
        this.avatar = response.optString("avatar_middle", "");
        this.greeting = response.optString("hello", "");
        this.accessToken = response.optString("access_token", "");
        this.accountType = response.optString("account_type");
        // Defaults to -1 when phone_bound is absent, so an absent key can be told apart from 0.
        this.phoneBound = response.optInt("phone_bound", -1);
        this.idChecked = response.optBoolean("id_checked", false);
        this.idCheckedReal = response.optBoolean("id_checked_real", false);
        this.idCardState = response.optInt("idcard_state");
        this.idCardEditable = response.optBoolean("idcard_editable");
        this.validateState = response.optInt("validateState");
        this.vipQq = response.optString("vip_qq", "");
        this.vipQqName = response.optString("vip_qq_name", "");
        // Reset to "0" on every parse; it changes otherwise only through setServer.
        this.server = "0";
        JSONObject vip = response.optJSONObject("vip_info");
        // level is read from the vip_info object, while vipInfo keeps the same field as raw text.
        // If vip_info is missing or not an object, level is empty.
        this.level = vip == null ? "" : vip.optString("level");
        this.vipInfo = response.optString("vip_info", "");

    }

    /**
     * phoneBound, idCheckedReal and idCardState are left as they were. The other fields become
     * empty, false, 0 or "0", and the cleared model is then saved through persist.
     */
    public UserModel clear() {
        this.state = "";
        this.code = "";
        this.name = "";
        this.nick = "";
        this.uid = "";
        this.phone = "";
        this.server = "0";
        this.avatar = "";
        this.greeting = "";
        this.accessToken = "";
        this.accountType = "";
        this.idCardEditable = false;
        this.validateState = 0;
        this.vipQq = "";
        this.vipQqName = "";
        this.level = "";
        this.vipInfo = "";
        this.idChecked = false;
        persist();
        return this;
    }

    public boolean isValid() {
        // Both uid and state must be non-empty; parse leaves uid empty when the key is missing.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public String toString() {
        return "UserModel{" +
                "state='" + state + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", uid='" + uid + '\'' +
                ", phone='" + phone + '\'' +
                ", server='" + server + '\'' +
                ", avatar='" + avatar + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accountType='" + accountType + '\'' +
                ", greeting='" + greeting + '\'' +
                ", phoneBound=" + phoneBound +
                ", idCheckedReal=" + idCheckedReal +
                ", idCardState=" + idCardState +
                ", vipQq='" + vipQq + '\'' +
                ", vipQqName='" + vipQqName + '\'' +
                ", idCardEditable=" + idCardEditable +
                ", validateState=" + validateState +
                ", level=" + level +
                '}';
    }

    public void persist() {
        ObjectStore.save(this);
    }

    public User toUser() {
        int idCardState = -1;

        // -1 is passed to User when the feature is disabled, whatever the stored state.
        if (DeviceManager.getInstance().getTokenManager().basic.idCardEnabled) {
            idCardState = this.idCardState;
        }
        return new User(this.uid, this.name, this.nick, this.state, this.phone, this.idCheckedReal,
                idCardState, this.idCardEditable);
    }

    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable,
                      int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

}
