/*
 * Holds the data behind the face-verification status dialog. An instance is usually built with a
 * status code and title taken from VerifyStatus, and then parse overlays the server fields. The
 * status code selects the dialog's image, and the buttons, link and close button control which
 * controls the dialog shows and what they say. LinkInfo carries the optional link, which the
 * dialog renders as HTML text.
 */
package cn.m4399.operate.faceverify;

import android.text.TextUtils;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.faceverify.FaceVerifyHelper.VerifyStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyInfo {

    public boolean onlyFirst;
    /**
     * The default 4 matches none of the VerifyStatus codes (0 to 3). A status dialog for an info
     * that keeps this value therefore sets no status image.
     */
    public int status = 4;
    public String title;
    public String content;
    public ButtonInfo closeButton;
    public ButtonInfo changeAccountButton;
    public LinkInfo link;
    public ButtonInfo primaryButton;
    public ButtonInfo secondaryButton;

    /**
     * Every nested object is created up front, so parse and the dialogs can read their fields
     * without null checks even when the server omits them.
     */
    public FaceVerifyInfo() {
        link = new LinkInfo();
        closeButton = new ButtonInfo();
        changeAccountButton = new ButtonInfo();
        primaryButton = new ButtonInfo();
        secondaryButton = new ButtonInfo();
    }

    public FaceVerifyInfo(int status, String title) {
        this();
        this.status = status;
        this.title = title;
        // Maintain (code 0) gets a quit-game label with func "exit_game". Every other code, limit
        // included, gets the success-action label with "fv_exit_popup".
        this.primaryButton.name = ResUtils.getString(ResUtils.stringId(
                status == VerifyStatus.maintain.getCode() ? "m4399_ope_quit_game"
                        : "m4399_ope_fv_status_success_action"));
        this.primaryButton.func =
                status == VerifyStatus.maintain.getCode() ? "exit_game" : "fv_exit_popup";
    }

    public void parse(JSONObject data) {
        if (null == data) {
            return;
        }
        // Only the exact value 1 sets the flag; a missing key reads as 0.
        onlyFirst = data.optInt("only_first") == 1;
        // optString returns an empty string for a missing key, so a title set by the constructor
        // is replaced with "" when the data has no title.
        title = data.optString("title");
        content = data.optString("content");

        JSONObject jsonBtn = data.optJSONObject("btn_change_account");
        changeAccountButton.parse(jsonBtn);

        JSONObject jsonLink = data.optJSONObject("link");
        link.parse(jsonLink);

        JSONObject jsonCloseButton = data.optJSONObject("close_button");
        closeButton.parse(jsonCloseButton);

        // Only the first two entries are read. A non-object entry yields null from optJSONObject,
        // which ButtonInfo.parse ignores, so that button keeps its earlier values, such as the
        // constructor's primary button.
        JSONArray jarr = data.optJSONArray("buttons");
        if (null != jarr) {
            if (jarr.length() > 0) {
                JSONObject json = jarr.optJSONObject(0);
                primaryButton.parse(json);
            }
            if (jarr.length() > 1) {
                JSONObject json = jarr.optJSONObject(1);
                secondaryButton.parse(json);
            }
        }

        // An empty icon, or one not listed below, returns early and leaves status as the
        // constructor or the default set it.
        String icon = data.optString("icon");
        if (TextUtils.isEmpty(icon)) {
            return;
        }
        VerifyStatus verifyStatus;
        switch (icon) {
            case "face_detect":
                // 受限
                verifyStatus = VerifyStatus.limit;
                break;
            case "face_detect_success":
                // 认证成功
                verifyStatus = VerifyStatus.success;
                break;
            case "face_detect_fail":
                // 认证失败
                verifyStatus = VerifyStatus.fail;
                break;
            case "face_detect_maintain":
                // 维护中
                verifyStatus = VerifyStatus.maintain;
                break;
            default:
                return;
        }

        status = verifyStatus.getCode();
    }

    /**
     * The link's numeric ids fall back to 0 when absent. parse is private, but the enclosing class
     * can still call it.
     */
    public static class LinkInfo {
        public int forumsId;
        public int threadId;
        public String url;
        public String name;

        private void parse(JSONObject data) {
            if (null == data) {
                return;
            }
            url = data.optString("url");
            name = data.optString("name");
            forumsId = data.optInt("forums_id");
            threadId = data.optInt("tid", 0);
        }
    }
}
