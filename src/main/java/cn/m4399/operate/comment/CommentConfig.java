/*
 * Holds the comment-prompt settings parsed from a server JSON reply: prompt text, an optional
 * close icon, three buttons, the active-time cycle, daily and total limits, and the texts shown
 * after a comment attempt. parse takes the "auto" block, falls back to "manual", and reads the
 * separate "comment" block for the result texts.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.JsonModel;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentConfig implements JsonModel, Serializable {
    String content;
    boolean hasCloseButton;
    ButtonInfo topButton = new ButtonInfo();
    ButtonInfo negativeButton = new ButtonInfo();
    ButtonInfo positiveButton = new ButtonInfo();

    /**
     * 提示前需累计的时长，为0时关闭窗口后重新检测
     */
    int cycle;

    String notCommentText;
    String commentSuccessText;

    /**
     * 每天"再体验"次数上限
     */
    int times;
    /**
     * "不再提示"累计次数上限
     */
    int totalTimes;

    static class ButtonInfo implements Serializable {
        String name;
        String function;

        /**
         * A null entry leaves name and function null, and the dialog then hides that button.
         */
        private void parse(JSONObject object) {
            if (null == object)
                return;

            name = object.optString("name");
            function = object.optString("func");
        }
    }

    /**
     * Missing numeric keys read as 0 and missing strings as empty text.
     */
    private void parseConfig(JSONObject object) {
        times = object.optInt("times");
        totalTimes = object.optInt("total_times");
        cycle = object.optInt("cycle");

        content = object.optString("content");

        // Any object under btn_x shows the close icon; its contents are not read.
        hasCloseButton = object.optJSONObject("btn_x") != null;

        JSONArray buttons = object.optJSONArray("buttons");
        // Fresh buttons on each parse stop names from an earlier reply from surviving a shorter
        // array. Positions 0, 1 and 2 map to top, negative and positive, so a two-item array
        // leaves the positive button without a name.
        topButton = new ButtonInfo();
        negativeButton = new ButtonInfo();
        positiveButton = new ButtonInfo();
        if (buttons != null) {
            if(buttons.length() > 0)
                topButton.parse(buttons.optJSONObject(0));
            if (buttons.length() > 1)
                negativeButton.parse(buttons.optJSONObject(1));
            if (buttons.length() > 2)
                positiveButton.parse(buttons.optJSONObject(2));
        }

    }

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        // Success is judged from the JSON body alone, requiring code 200 and a non-empty result.
        return new JsonChecker().requireValue(200, "code").requireNonEmpty("result").check(object);
    }

    @Override
    public void parse(JSONObject object) {
        if (null == object)
            return;

        JSONObject auto = object.optJSONObject("auto");
        JSONObject manual = object.optJSONObject("manual");

        // If neither block is present, the buttons stay empty and the limits and cycle stay 0.
        if (null != auto)
            parseConfig(auto);
        else if (null != manual)
            parseConfig(manual);

        JSONObject comment = object.optJSONObject("comment");
        if (null != comment) {
            notCommentText = comment.optString("not_comment");
            commentSuccessText = comment.optString("comment_success");
        }
    }

}
