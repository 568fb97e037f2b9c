/*
 * Reads one popup notice from JSON, after BaseConfig has parsed its own fields. Missing keys leave
 * empty strings or zero.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class PopupNotice extends BaseConfig {
    public boolean onlyFirst;
    public String id;
    public String content;
    public String funcName;
    public String tips;
    public String title;
    public int sort;
    public int type;

    @Override
    void parse(JSONObject notice) {
        super.parse(notice);

        // Only the value 1 sets the only-first flag.
        this.onlyFirst = notice.optInt("only_first", 0) == 1;
        this.id = notice.optString("id");
        this.content = notice.optString("content");
        this.funcName = notice.optString("funcname");
        this.tips = notice.optString("tips");
        this.title = notice.optString("title");
        this.sort = notice.optInt("sort", 0);
        this.type = notice.optInt("type", 0);
    }
}
