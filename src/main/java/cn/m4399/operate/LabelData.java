/*
 * Parses a notice from the label service. isSuccess gates the answer; parse then lets BaseConfig
 * read its part before reading the title and the text.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONObject;

/**
 * A notice loaded from the label service: a title, a text and the two buttons of BaseConfig.
 */
public class LabelData extends BaseConfig implements JsonModel {
    private String title;
    private String content;

    /**
     * Accepted only when "code" is 200 and "result" is non-empty.
     */
    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new JsonChecker()
                .requireValue(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // BaseConfig reads the same object first. title and content come from its top level, and
        // an absent key gives an empty string.
        super.parse(json);
        title = json.optString("title");
        content = json.optString("content");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
