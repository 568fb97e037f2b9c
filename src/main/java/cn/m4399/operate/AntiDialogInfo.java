package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The anti-addiction notice (pop_config type 1, other_popups type 5 and the offline notice). Its
 * texts may hold %before_start%, which the dialog fills with elapsedSeconds formatted by
 * timeFormat (%day% %hour% %min% %sec%) and counts down.
 */
public class AntiDialogInfo extends BaseConfig {
    public String title;
    public String content;
    /**
     * The "detail" row and the forum post it opens; null when the notice has none.
     */
    public LinkInfo detail;
    public long elapsedSeconds;
    public long thresholdSeconds;
    public String timeFormat;
    public String countdownFormat;
    public String remainingTitle;
    public String finishedTitle;
    public String remainingTimeText;
    public float dimAmount;
    public boolean onlyFirst;
    /**
     * A blocking notice stops the play-time counting while it is shown.
     */
    public boolean blocking;
    public String popupId;

    @Override
    void parse(JSONObject json) {
        super.parse(json);
        title = json.optString("title");
        content = json.optString("content");
        JSONObject detailJson = json.optJSONObject("detail");
        if (detailJson != null) {
            detail = new LinkInfo();
            detail.parse(detailJson);
        }
        elapsedSeconds = json.optLong("before_start");
        thresholdSeconds = json.optLong("threshold");
        timeFormat = json.optString("time_format");
        countdownFormat = json.optString("countdown_format");
        remainingTitle = json.optString("remaining_title");
        finishedTitle = json.optString("finished_title");
        remainingTimeText = json.optString("remaining_time");
        dimAmount = (float) json.optDouble("transparency", 0.6);
        onlyFirst = json.optInt("only_first") == 1;
        blocking = json.optInt("blocking") == 1;
        popupId = json.optString("popup_id", "");
    }
}
