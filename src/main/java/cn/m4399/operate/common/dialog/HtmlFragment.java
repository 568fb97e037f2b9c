/*
 * Hosts an SDK web page in a fragment. It checks the url argument, then sets up the web view,
 * error view, navigation bar and window in initView, and binds the page in the first onStart.
 * Subclasses hook in by overriding createWebBridges, onInitWindow and onPageLoadError. Back
 * presses first walk the page's history, then close the page when it is cancelable.
 */
package cn.m4399.operate.common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.AbsFragment;
import cn.m4399.operate.dialog.AbsWebDialog;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebBridge;
import cn.m4399.operate.support.component.webview.WebErrorHandler;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.dialog.FragmentLauncher;

/**
 * A web page of the SDK, shown by an {@link AbsActivity} and opened with {@link #builder()}.
 * <p>
 * Arguments: the url ({@link #KEY_ENTRY_URL}, required), the title
 * ({@link AbsFragment#KEY_FRAGMENT_TITLE}) and the navigation mode ({@link #KEY_NAVIGATION}: 0
 * shows the navigation bar with the title, any other value hides it). The page is loaded in
 * {@link #onStart()}, so the JavaScript interfaces a subclass adds in {@code onViewCreated} are
 * there for it. A page that fails to load is replaced by an error view; a tap on it loads the page
 * again.
 */
public class HtmlFragment extends AbsFragment implements WebErrorHandler {
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    /**
     * The page's web view.
     */
    protected AlWebView jsBridge;
    /**
     * The page's url, under which it is bound to the web view.
     */
    protected String webKey;

    private View errorView;
    /**
     * When false, the back key never leaves the page, but it is still consumed.
     */
    private boolean cancelable = true;
    /**
     * Makes the bind in onStart happen once per fragment, though onStart runs again on every
     * return to the foreground.
     */
    private boolean pageStarted;

    public static FragmentLauncher builder() {
        return FragmentLauncher.create();
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.layout("m4399_ope_support_fragment_html");
    }

    /**
     * A web page needs its url.
     */
    @Override
    protected boolean isStateValid() {
        Bundle arguments = getArguments();
        // webKey is set here from the arguments and is null when there are none.
        webKey = arguments == null ? null : arguments.getString(KEY_ENTRY_URL);
        if (TextUtils.isEmpty(webKey)) {
            Logger.warn("No url for %s", getClass().getName());
            return false;
        }
        // The url check comes first; the base class's own checks run only when a url is present.
        return super.isStateValid();
    }

    @Override
    protected void initView() {
        jsBridge = AbsWebDialog.findWebView(rootView);
        jsBridge.initSettings();
        // The error view is tied to the web view; its tap hides it, shows the web view again and
        // reloads the url under webKey.
        errorView = AbsWebDialog.attachErrorView(jsBridge, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                jsBridge.setVisibility(View.VISIBLE);
                jsBridge.reload(webKey);
            }
        });
        initNavigation();
        // Runs after the views are set up, so an override can use them.
        onInitWindow();
    }

    private void initNavigation() {
        View bar = findView(ResUtils.id("m4399_navigation_bar"));
        if (bar == null) {
            return;
        }
        Bundle arguments = getArguments();
        // A missing KEY_NAVIGATION reads as 0, so by default the bar shows with the title.
        if (arguments.getInt(KEY_NAVIGATION, 0) != 0) {
            bar.setVisibility(View.GONE);
            return;
        }
        new NavigationBar(bar).setTitle(arguments.getString(KEY_FRAGMENT_TITLE))
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back in the bar behaves like the back key: history first, then close if
                        // cancelable.
                        handleBackPress();
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePage();
                    }
                });
    }

    /**
     * Sets up the host's window for the page: the page shrinks above the soft keyboard.
     */
    protected void onInitWindow() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Runs the callback once the host's window is laid out.
     */
    protected void runWhenWindowReady(final Callback<Void> callback) {
        // post queues the callback on the main thread's message queue instead of calling it at
        // once.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The callback always gets SUCCESS; there is no failure path.
                callback.onResult(new Result<Void>(Result.SUCCESS));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!pageStarted) {
            pageStarted = true;
            // Skips bind when the web view is already bound under this url, so it isn't bound a
            // second time.
            if (!jsBridge.isBound(webKey)) {
                jsBridge.bind(webKey, this, createWebBridges());
            }
        }
    }

    /**
     * @return the bridges that take over the page's links; none by default
     */
    protected WebBridge[] createWebBridges() {
        // An empty array, so the page runs with no bridges unless a subclass returns some.
        return new WebBridge[0];
    }

    @Override
    public void onLoadError(String url, String error) {
        // Routes the error to onPageLoadError, which subclasses can override.
        onPageLoadError(url, error);
    }

    /**
     * Shows the error view in place of the page.
     */
    protected void onPageLoadError(String url, String error) {
        Logger.warn("Web page failed, %s: %s", url, error);
        // The web view is hidden, not cleared, so the error view's tap only needs to show it again
        // and reload.
        jsBridge.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public void closePage() {
        close();
    }

    /**
     * The page's backdrop was tapped, or the close broadcast came: the page closes.
     */
    protected void dismissOnParentClick() {
        close();
    }

    protected void setNavVisible(int viewId, boolean visible) {
        setViewVisibility(viewId, visible);
    }

    /**
     * Whether the back key may close the page (when it doesn't go back in the page's history).
     */
    protected void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * @return true when the back key goes back in the page's history rather than leaving it: when
     * there is history
     */
    public boolean canGoBack() {
        return page().canGoBack();
    }

    @Override
    public boolean handleBackPress() {
        // canGoBack is public and may be overridden; checking the web view itself as well keeps
        // goBack from running without history.
        if (canGoBack()) {
            WebView page = page();
            if (page.canGoBack()) {
                page.goBack();
            }
            // The back press is consumed in every branch, so the host never handles it itself.
            return true;
        }
        if (cancelable) {
            onBackPressed();
        }
        return true;
    }

    private WebView page() {
        // Looks up the inner WebView by id inside the AlWebView on each call rather than keeping a
        // reference.
        return (WebView) jsBridge.findViewById(ResUtils.id("m4399_native_webview"));
    }
}
