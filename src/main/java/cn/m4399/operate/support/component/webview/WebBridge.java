package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the links of a web page that it claims, in place of the web view's own loading.
 */
public interface WebBridge {
    /**
     * @return true when this bridge claims the url
     */
    boolean canHandle(String url);

    /**
     * Runs for a claimed url.
     *
     * @return true when the link is handled here and the web view must not load it
     */
    boolean handle(WebView view, String url);
}
