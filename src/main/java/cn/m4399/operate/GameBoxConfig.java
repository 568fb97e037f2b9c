/*
 * Holds the game box settings read from a config JSON: the download url, images, tip texts, mini
 * version names and two dialog descriptions. parse fills the fields in place. Absent keys become
 * empty strings, but fields under a missing tips or mini_versions object keep their earlier
 * values, which are null before the first parse.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoxConfig {

    String downloadUrl;
    String logo;
    String card;

    String forumMsg;
    String giftBagMsg;
    String raidersMsg;
    String websiteMsg;
    public String switchTip;

    public String loginTip;
    String qa;
    String miniDefault;
    String miniWelfare;
    String miniChat;
    String quitTitle;

    String couponTip;
    String emptyDescription;
    String downMsgAsk;

    DialogInfo download;
    DialogInfo upgrade;

    /**
     * The entry that asked for a download last: its text, the download dialog's message.
     */
    final Source source = new Source();

    void parse(JSONObject json) {
        downloadUrl = json.optString("apk_download_url");
        logo = json.optString("logo");
        card = json.optString("card");

        JSONObject tips = json.optJSONObject("tips");
        if (tips != null) {
            forumMsg = tips.optString("game_box_game_forum_msg");
            giftBagMsg = tips.optString("game_box_gift_bag_msg");
            raidersMsg = tips.optString("game_box_user_raiders_msg");
            websiteMsg = tips.optString("game_box_website_msg");
            emptyDescription = tips.optString("game_box_empty_description");
            downMsgAsk = tips.optString("game_box_down_msg_ask");
            couponTip = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            qa = tips.optString("game_box_qa");
            loginTip = tips.optString("game_box_login");
            switchTip = tips.optString("game_box_switch");
        }

        JSONObject minis = json.optJSONObject("mini_versions");
        if (minis != null) {
            miniDefault = minis.optString("default");
            miniWelfare = minis.optString("welfare");
            miniChat = minis.optString("chat");
        }

        // Both are rebuilt on every parse. A missing object gives a DialogInfo whose fields are
        // all null.
        download = new DialogInfo(json.optJSONObject("download"));
        upgrade = new DialogInfo(json.optJSONObject("upgrade"));
    }

    /**
     * Holds only a url. The config keeps one final instance of it, which parse never touches.
     */
    static class Source {
        String url;
    }

    static class DialogInfo {
        String title;
        String tips;
        String firstButton;
        String secondButton;

        DialogInfo(JSONObject json) {
            if (json != null) {
                title = json.optString("title");
                tips = json.optString("tips");

                // Reads only the name of the first two buttons and ignores any further entries. A
                // missing or non-object entry leaves its field null.
                JSONArray buttons = json.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject buttonJson = buttons.optJSONObject(0);
                    if (buttonJson != null) {
                        firstButton = buttonJson.optString("name");
                    }
                    buttonJson = buttons.optJSONObject(1);
                    if (buttonJson != null) {
                        secondButton = buttonJson.optString("name");
                    }
                }
            }
        }
    }
}
