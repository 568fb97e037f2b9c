/*
 * Wraps a WebView and a progress bar from an inflated layout, and the SDK's clients call back into
 * it: findBridge for each link, onLoadError on a main-frame failure, and showProgress as a page
 * loads. bind records the url, error handler and bridges, and every later load and script goes
 * through runOnMain. evaluate is a one-shot round trip. It stores one pending check and handler
 * and loads the script, and the page's call to the Reply object takes that pair on the main
 * thread. initSettings must run before anything relies on the clients or the reply object.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.ResUtils;

/**
 * The SDK's web view: a WebView (id {@code m4399_native_webview}) under a thin progress bar (id
 * {@code m4399_smooth_progress_bar}), from the layout {@code m4399_ope_support_webview}.
 * <p>
 * A page is bound with its error handler and its bridges ({@link #bind}); the bridges take over
 * the links they claim. Its loads and scripts may be started from any thread: they run on the
 * main thread.
 */
public class AlWebView extends FrameLayout {
    /**
     * The object through which the scripts of {@link #evaluate} hand back their answer:
     * {@code window.TimeoutCheck.checkResponse(data)}.
     */
    public static final String REPLY_INTERFACE = "TimeoutCheck";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WebView webView;
    private final ProgressBar progressBar;
    /**
     * Kept in bind order; findBridge returns the first that claims a url.
     */
    private final List<WebBridge> bridges = new ArrayList<>();
    private WebErrorHandler errorHandler;
    private String boundUrl;
    /**
     * Set by onLoadError and cleared by reload; isBound reads it.
     */
    private boolean loadFailed;
    /**
     * Only one check is pending at a time. A second evaluate before the first answer replaces the
     * pair, and the answer then goes to the newer check.
     */
    private WebBridge pendingCheck;
    private WebErrorHandler pendingCheckError;

    public AlWebView(Context context) {
        this(context, null);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResUtils.layoutId("m4399_ope_support_webview"), this, true);
        webView = (WebView) findViewById(ResUtils.viewId("m4399_native_webview"));
        progressBar = (ProgressBar) findViewById(ResUtils.viewId("m4399_smooth_progress_bar"));
    }

    /**
     * Turns on JavaScript and storage, adds the SDK's name to the user agent, and puts in the
     * SDK's clients and the reply object of {@link #evaluate}.
     */
    public void initSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        String suffix = AppContext.options().userAgentSuffix;
        // The check keeps the suffix from being appended twice when initSettings runs again, for
        // example through setup.
        if (suffix != null && !settings.getUserAgentString().endsWith(suffix)) {
            settings.setUserAgentString(settings.getUserAgentString() + " " + suffix);
        }
        // Replacing these through setWebViewClient or setWebChromeClient drops bridge routing,
        // error reporting and the progress bar, unless the replacement extends these classes and
        // calls super.
        webView.setWebViewClient(new BaseWebViewClient(getContext(), this));
        webView.setWebChromeClient(new ChromeClient(this));
        // A JavaScript interface becomes visible to the page only at its next load, so interfaces
        // go in before bind or are followed by start.
        webView.addJavascriptInterface(new Reply(), REPLY_INTERFACE);
    }

    public void setup() {
        initSettings();
    }

    public void addJsInterface(Object jsInterface, String name) {
        webView.addJavascriptInterface(jsInterface, name);
    }

    public void bindInterface(Object jsInterface, String name) {
        addJsInterface(jsInterface, name);
    }

    public void addInterface(Object jsInterface, String name) {
        addJsInterface(jsInterface, name);
    }

    public void addJavascriptInterface(Object jsInterface, String name) {
        addJsInterface(jsInterface, name);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /**
     * Files the page links to are handed to the listener instead of the browser.
     */
    public void setDownloader(DownloadListener listener) {
        webView.setDownloadListener(listener);
    }

    /**
     * Binds the page to this view with its error handler and bridges (null for none), and loads it.
     */
    public void bind(String url, WebErrorHandler handler, WebBridge... pageBridges) {
        // bind always reloads, so interfaces added afterwards need another start.
        boundUrl = url;
        errorHandler = handler;
        // Bridges are replaced, not merged, and null entries are skipped.
        bridges.clear();
        if (pageBridges != null) {
            for (WebBridge bridge : pageBridges) {
                if (bridge != null) {
                    bridges.add(bridge);
                }
            }
        }
        start();
    }

    /**
     * @return true while the page bound under this url is in the view and has not failed to load
     */
    public boolean isBound(String url) {
        // A null url is never bound. A failed page counts again once reload clears loadFailed.
        return url != null && url.equals(boundUrl) && !loadFailed;
    }

    /**
     * Loads the bound page (again), e.g. once its JavaScript interfaces are added.
     */
    public void start() {
        if (boundUrl != null) {
            reload(boundUrl);
        }
    }

    public void load(final String url) {
        // The WebView is driven on the main thread only; calls from other threads are posted
        // there.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Loads the url anew, e.g. after a load error, whatever the view shows now.
     */
    public void reload(String url) {
        // The flag is cleared on the caller's thread at once, before the posted load runs.
        loadFailed = false;
        load(url);
    }

    /**
     * Runs a script given as a {@code javascript:} url.
     */
    public void loadJs(String script) {
        // The script reaches loadUrl unchanged, so it must carry its own javascript: prefix.
        load(script);
    }

    /**
     * Runs the script in the page; the callback (may be null) gets its value as JSON (API 19 and
     * later).
     */
    public void evaluateScript(final String script, final ValueCallback<String> callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, callback);
                } else {
                    // Before KitKat the script runs as a javascript: url, and the callback is
                    // never called.
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    /**
     * Calls the page's function with the arguments: strings are quoted, numbers, booleans and JSON
     * objects or arrays are passed as they are.
     */
    public void callJs(String function, Object... args) {
        // callJs("f", "a\"b", 3, true, null) builds f("a\"b",3,true,null), with the string escaped
        // by JSONObject.quote.
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            script.append(i == 0 ? "" : ",").append(toJsValue(args[i]));
        }
        evaluateScript(script.append(')').toString(), null);
    }

    /**
     * Calls the page's function with a result object {@code {code, message}}.
     */
    public void callJsWithResult(String function, int code, String message) {
        // callJsWithResult("done", 0, "ok") calls done with the object {"code":0,"message":"ok"},
        // passed unquoted.
        callJs(function, new JSONObject(new ChainedMap<String, Object>()
                .with("code", code)
                .with("message", message)));
    }

    /**
     * Runs a script that checks the page and hands its answer to
     * {@code window.TimeoutCheck.checkResponse(data)}. An answer the bridge claims
     * ({@link WebBridge#canHandle}) goes to its {@link WebBridge#handle} with the page's url; any
     * other answer goes to the error handler with the answer as its content.
     */
    public void evaluate(String script, WebErrorHandler handler, WebBridge check) {
        pendingCheck = check;
        pendingCheckError = handler;
        // The script is loaded as a url, so it needs the javascript: prefix.
        load(script);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    /**
     * Returns null when no bridge claims the url, and the client then decides by scheme.
     */
    WebBridge findBridge(String url) {
        for (WebBridge bridge : bridges) {
            if (bridge.canHandle(url)) {
                return bridge;
            }
        }
        return null;
    }

    void onLoadError(String url, String error) {
        loadFailed = true;
        if (errorHandler != null) {
            errorHandler.onLoadError(url, error);
        }
    }

    /**
     * Shows the bar while the page loads, with its progress from 0 to 100.
     */
    void showProgress(int progress) {
        progressBar.setProgress(progress);
        // 100 hides the bar; onPageFinished also sends 100, so the bar hides even if the last
        // progress event is lower.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    private void runOnMain(Runnable task) {
        // Runs synchronously on the main thread. Posts from one other thread keep their order
        // through the handler's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private static String toJsValue(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            // null becomes the bare word null, and JSON objects and arrays are written out as JSON
            // text.
            return String.valueOf(value);
        }
        return JSONObject.quote(value.toString());
    }

    /**
     * Receives the answers of {@link #evaluate}'s scripts, one answer for each call.
     */
    @Keep
    private class Reply {
        @JavascriptInterface
        public void checkResponse(final String data) {
            // JavascriptInterface methods run on a WebView thread, so the answer is handled on the
            // main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebBridge check = pendingCheck;
                    WebErrorHandler handler = pendingCheckError;
                    // The pair is cleared before dispatch, so each pending check takes one answer;
                    // later answers with nothing pending are dropped.
                    pendingCheck = null;
                    pendingCheckError = null;
                    if (check == null) {
                        return;
                    }
                    // The answer itself is tested by canHandle, while handle gets the page's
                    // current url; handle's return value is ignored.
                    if (check.canHandle(data)) {
                        check.handle(webView, getUrl());
                    } else if (handler != null) {
                        // The handler gets the answer in place of a url, and a fixed check-failed
                        // string as the error.
                        handler.onLoadError(data, ResUtils.getString("m4399_ope_web_check_failed"));
                    }
                }
            });
        }
    }

    /**
     * The SDK's chrome client: it shows the load progress on the bar. Subclasses that override
     * {@link #onProgressChanged} call super to keep the bar.
     */
    public static class ChromeClient extends WebChromeClient {
        protected final AlWebView owner;

        public ChromeClient(AlWebView owner) {
            this.owner = owner;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            owner.showProgress(newProgress);
        }
    }
}
