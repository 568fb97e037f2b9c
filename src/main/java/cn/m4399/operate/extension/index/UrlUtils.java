/*
 * Appends a query string to a URL with the right separator.
 */
package cn.m4399.operate.extension.index;

public class UrlUtils {

    /**
     * For example, "a" becomes "a?y=2", "a?x=1" becomes "a?x=1&y=2", and "a?" or "a?x=1&" gets no
     * extra separator.
     */
    public static String appendQuery(String url, String query) {
        StringBuilder builder = new StringBuilder(url);
        if (url.indexOf('?') == -1) {
            builder.append("?");
        } else if (!url.endsWith("&") && !url.endsWith("?")) {
            builder.append("&");
        }
        builder.append(query);
        return builder.toString();
    }
}
