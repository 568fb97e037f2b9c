/*
 * Holds the result of an OAuth login request. isSuccess records the code and message and refreshes
 * the bind-phone settings; parse then fills only the fields that code uses. Codes 100 and 200 give
 * a user, 101, 103 and 104 a captcha model, 102 and 10219 a user with sync dialog text, and 607
 * and 608 four alternate login URLs. isSuccess must run before parse, since parse branches on the
 * stored code.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.JsonModel;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements JsonModel, Serializable {
    UserModel user;
    VerifyModel verifyModel;
    int code;
    String message;

    // when code = 607 or 608
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    OauthSyncUi syncUiModel;

    /**
     * Text for a dialog, built from the config object of a 102 or 10219 response; each field
     * defaults to an empty string.
     */
    static class OauthSyncUi {
        String title;
        String content;
        String account;
        String nickname;
        String confirmText;

        void parseConfig(JSONObject js) {
            title = js.optString("title", "");
            content = js.optString("content", "");
            account = js.optString("account", "");
            nickname = js.optString("nickname", "");
            JSONObject btnOk = js.optJSONObject("btn_ok");
            if (btnOk != null) {
                confirmText = btnOk.optString("name", "");
            }

            // With no btn_ok or an empty name, the button falls back to the localized confirm
            // text.
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = ResUtils.getString(ResUtils.getStringId("m4399_action_confirm"));
            }
        }
    }

    /**
     * check the user is need verify.
     *
     * @return true means user need captcha, otherwise, false.
     */
    public boolean isNeedVerify() {
        return code == 101 || code == 103 || code == 104;
    }

    public boolean isLoginSuccess() {
        return code == 100 || code == 200;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Sets code and message even for rejected responses, and reads the bind-phone config from
        // every response through LoginBindPhone.
        code = json.optInt("code");
        message = json.optString("message");

        LoginBindPhone.parseBindPhoneConfig(json);

        return code == 200
                || code == 100
                || code == 101
                || code == 102
                || code == 10219
                || code == 103
                || code == 104
                || code == 607
                || code == 608;
    }

    @Override
    public void parse(JSONObject js) {
        // user is always created, so it is non-null after parse even when the code carries no user
        // data.
        user = new UserModel();
        // For 100 and 200, the user fields are read from the top-level object; for 101, 102 and
        // 10219, from the nested "user" object when present.
        if (code == 200 || code == 100) {
            user.parse(js);
        } else if (code == 101) {
            JSONObject userJson = js.optJSONObject("user");
            if (userJson != null) {
                user.parse(userJson);
            }
            verifyModel = new VerifyModel();
            // The verify model receives the response message as well as the object.
            verifyModel.parse(js, message);
        } else if (code == 103 || code == 104) {
            verifyModel = new VerifyModel();
            verifyModel.parse(js, message);
        } else if (code == 102 || code == 10219) {
            JSONObject userJson = js.optJSONObject("user");
            if (userJson != null) {
                user.parse(userJson);
            }
            syncUiModel = new OauthSyncUi();
            JSONObject config = js.optJSONObject("config");
            if (config != null) {
                syncUiModel.parseConfig(config);
            }
        } else if (code == 607 || code == 608) {
            webMainUrl = js.optString("login_url");
            webBackupUrl = js.optString("login_url_backup");
            smsMainUrl = js.optString("login_url_phone");
            smsBackupUrl = js.optString("login_url_backup_phone");
        }
    }

    @Override
    public String toString() {
        return "OauthModel{" +
                ", code=" + code +
                ", user=" + user +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';
    }
}
