/*
 * Routes an AlWebView's navigation. A claimed link goes to the bridge's handle, an http(s) link
 * loads in place, and any other scheme becomes an ACTION_VIEW intent. Page completion hides the
 * owner's progress bar, and a received error is forwarded to the owner, which marks the page
 * failed and tells its handler.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.util.Logger;

/**
 * The client of an {@link AlWebView}: links go to its bridges first, links of other schemes than
 * http(s) open in the app that serves them, and a main frame that fails to load goes to its error
 * handler. Subclasses that override a method call super to keep this.
 */
public class BaseWebViewClient extends WebViewClient {
    private final Context context;
    private final AlWebView owner;

    public BaseWebViewClient(Context context, AlWebView owner) {
        this.context = context;
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Bridges are asked first, so one can take even http(s) links.
        WebBridge bridge = owner.findBridge(url);
        if (bridge != null) {
            // The bridge's answer decides whether the web view still loads the url.
            return bridge.handle(view, url);
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        // tel:, mailto:, app schemes...: the web view can't load them
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The context may not be an activity, and starting one from a non-activity context
            // needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // When no app can open the link it is only logged. True is still returned, so the web
            // view never tries the url itself.
            Logger.warn("No app opens %s: %s", url, e);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        owner.showProgress(100);
    }

    /**
     * Called for the main frame only (the newer callback passes only main-frame errors here).
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The owner marks the page failed, so isBound turns false until a reload.
        owner.onLoadError(failingUrl, description);
    }
}
