/*
 * A mutable holder of one link from a popup's JSON. parse fills it in place from the keys name,
 * url, title, tid and forums_id.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A link in a server-described popup: its text and address, and, when it points at a forum post,
 * the post's title, thread id and forum id (0 when absent). A popup keeps an empty link when the
 * JSON has none, so its fields can be read without null checks.
 */
public class LinkInfo {
    public String text;
    public String url;
    public String title;
    public int postId;
    public int forumId;

    void parse(JSONObject json) {
        if (json == null) {
            // A null object leaves every field as it was, which on a fresh link means null strings
            // and 0 ids.
            return;
        }
        text = json.optString("name");
        url = json.optString("url");
        title = json.optString("title");
        // optInt gives 0 for a missing or non-numeric tid, the same as having no post.
        postId = json.optInt("tid");
        forumId = json.optInt("forums_id");
    }
}
