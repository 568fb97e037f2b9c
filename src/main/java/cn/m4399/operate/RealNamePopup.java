/*
 * Holds the server's settings for the real-name card as public fields, filled by a single parse
 * call on a JSON object. The account rows, links and actions are final objects that parse their
 * own parts, so none of them is ever null, even when its key is missing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The real-name card (pop_config type 3, and the label "sdk_smrz_window_v2" that the real-name
 * entry loads): the name and id form with its labels, hints, warning, links and the actions of its
 * close icon and account row. Every part is present after construction, empty when the JSON lacks
 * it.
 */
public class RealNamePopup {
    public final Header header = new Header();
    /**
     * The account row shown when the dialog reports its result to a caller.
     */
    public final Section callbackSection = new Section();
    /**
     * The account row for the ordinary case, read from "account"; callbackSection is read from
     * "account_callback" instead.
     */
    public final Section defaultSection = new Section();
    /**
     * Each string field below gets "" when its key is absent, because optString defaults to the
     * empty string; warnType gets 0 in that case.
     */
    public String titleText;
    public String nameWarnText;
    /**
     * 1 shows the warning icon.
     */
    public int warnType;
    public String nameLabel;
    public String idLabel;
    public String nameHint;
    public String idHint;
    public String tipText;
    /**
     * Its url is a format string taking the uid, the access token and the current token.
     */
    public final LinkInfo foreignAction = new LinkInfo();
    public final LinkInfo link = new LinkInfo();
    public final LinkInfo commitAction = new LinkInfo();
    public final LinkInfo destroyAction = new LinkInfo();
    public final PopupAction closeAction = new PopupAction();
    public final PopupAction confirmAction = new PopupAction();
    public float dimAmount;
    public boolean onlyFirst;
    public String popupId;

    /**
     * json must not be null. A second parse overwrites what it reads, but a Header or Section that
     * is missing from the new JSON keeps the values from the earlier call.
     */
    public void parse(JSONObject json) {
        JSONObject headerJson = json.optJSONObject("header");
        if (headerJson != null) {
            header.iconUrl = headerJson.optString("icon_url");
        }
        callbackSection.parse(json.optJSONObject("account_callback"));
        defaultSection.parse(json.optJSONObject("account"));
        titleText = json.optString("title");
        nameWarnText = json.optString("warn_tip");
        warnType = json.optInt("warn_level");
        nameLabel = json.optString("name_label");
        idLabel = json.optString("id_label");
        nameHint = json.optString("name_hint");
        idHint = json.optString("id_hint");
        tipText = json.optString("tip");
        foreignAction.parse(json.optJSONObject("foreign"));
        link.parse(json.optJSONObject("link"));
        commitAction.parse(json.optJSONObject("commit"));
        destroyAction.parse(json.optJSONObject("destroy"));
        closeAction.parse(json.optJSONObject("close_action"));
        confirmAction.parse(json.optJSONObject("account_action"));
        // optDouble falls back to 0.6 when "transparency" is absent or not a number; for example,
        // "transparency": 0.3 gives 0.3 and no key gives 0.6.
        dimAmount = (float) json.optDouble("transparency", 0.6);
        // Only the exact value 1 turns this on; 0, 2 or a missing key all leave it false.
        onlyFirst = json.optInt("only_first") == 1;
        popupId = json.optString("popup_id", "");
    }

    public static class Header {
        /**
         * The close icon shows only when this is not empty.
         */
        public String iconUrl;
    }

    public static class Section {
        public boolean visible;
        public String text;

        void parse(JSONObject json) {
            // A missing object leaves visible false and text null, or keeps whatever an earlier
            // parse stored.
            if (json == null) {
                return;
            }
            // The row is shown only for "show": 1; any other number or a missing key hides it.
            visible = json.optInt("show") == 1;
            text = json.optString("text");
        }
    }
}
