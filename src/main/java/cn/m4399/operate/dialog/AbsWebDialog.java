/*
 * Wraps an AlWebView in an AbsDialog. The constructor puts a default page layout on the builder.
 * initContent fills or hides the page's own navigation bar instead of the frame's title. initData
 * finds the web view, sets it up and adds a hidden error view beside it. The first onStart binds
 * the URL with this dialog as error handler. Load errors swap the web view for the error view, and
 * a tap swaps them back and reloads the same URL. The back key walks the page's history before
 * closing the dialog.
 */
package cn.m4399.operate.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebBridge;
import cn.m4399.operate.support.component.webview.WebErrorHandler;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

/**
 * A dialog that shows a web page in the {@link AlWebView} of its layout (by default
 * {@code m4399_ope_support_fragment_html}).
 * <p>
 * The page is loaded when the dialog is first shown, so the JavaScript interfaces a subclass adds
 * in {@link #initData()} (after super) are there for it. A page that fails to load is replaced by
 * an error view (layout {@code m4399_ope_support_webview_error}); a tap on it loads the page again.
 */
public abstract class AbsWebDialog extends AbsDialog implements WebErrorHandler {
    protected final String url;
    private final int type;
    protected AlWebView webView;
    protected View errorView;
    private boolean pageStarted;

    /**
     * @param type 0 shows the layout's navigation bar ({@code m4399_navigation_bar}) with the
     *             builder's title; any other value hides it
     */
    public AbsWebDialog(Activity activity, String url, int type, Builder builder) {
        // The builder passed in is changed in place: one without a layout leaves with the default
        // page layout set.
        super(activity, builder.layout != 0 ? builder
                : builder.setLayout(ResUtils.layout("m4399_ope_support_fragment_html")));
        this.url = url;
        this.type = type;
    }

    /**
     * The title goes to the page's navigation bar rather than to the frame's title line.
     */
    @Override
    protected void initContent() {
        // A layout without the bar still works; the frame's title line is then left as the layout
        // has it, since super is not called.
        View bar = findViewById(ResUtils.id("m4399_navigation_bar"));
        if (bar == null) {
            return;
        }
        if (type != 0) {
            bar.setVisibility(View.GONE);
            return;
        }
        // The bar's back button goes through the dialog's onBackPressed, so it steps back in the
        // page's history like the back key, while close dismisses at once.
        new NavigationBar(bar).setTitle(builder().title)
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDialog();
                    }
                });
    }

    @Override
    protected void initData() {
        // The search starts at the frame's content container, so the first AlWebView in the
        // builder's layout is the one used.
        webView = findWebView(findViewById(ResUtils.id("m4399_id_fl_dialog_content")));
        webView.initSettings();
        errorView = attachErrorView(webView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is hidden before the web view is shown and reloaded, so a further
                // failure can show it again through onLoadError.
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.reload(url);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, so the flag binds the page once; showing the dialog again
        // keeps the loaded page.
        if (!pageStarted) {
            pageStarted = true;
            // The dialog itself is passed as the WebErrorHandler, which is how onLoadError gets
            // called.
            webView.bind(url, this, createJsInterfaces());
        }
    }

    /**
     * @return the bridges that take over the page's links; none by default
     */
    protected WebBridge[] createJsInterfaces() {
        return new WebBridge[0];
    }

    /**
     * Shows the error view in place of the page.
     */
    @Override
    public void onLoadError(String url, String error) {
        Logger.warn("Web page failed, %s: %s", url, error);
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    protected void onWebError(String content, String error) {
        onLoadError(content, error);
    }

    public void closeDialog() {
        dismiss();
    }

    /**
     * Back goes back in the page's history first.
     */
    @Override
    public void onBackPressed() {
        // The platform WebView inside the AlWebView holds the history; without history, Dialog's
        // back cancels the dialog if it is cancelable.
        WebView page = (WebView) webView.findViewById(ResUtils.id("m4399_native_webview"));
        if (page.canGoBack()) {
            page.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * @return the first {@link AlWebView} in the view tree under root
     */
    public static AlWebView findWebView(View root) {
        if (root instanceof AlWebView) {
            return (AlWebView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first in child order. Example: for a LinearLayout holding a FrameLayout that
            // holds an AlWebView, followed by a second AlWebView, the one inside the FrameLayout
            // is returned.
            for (int i = 0; i < group.getChildCount(); i++) {
                AlWebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Puts the error view (hidden) beside the web view, with the web view's place in the layout;
     * a tap on its {@code m4399_webview_error_view_container} calls the listener.
     *
     * @return the error view
     */
    public static View attachErrorView(AlWebView webView, View.OnClickListener retry) {
        ViewGroup parent = (ViewGroup) webView.getParent();
        View errorView = LayoutInflater.from(webView.getContext())
                .inflate(ResUtils.layout("m4399_ope_support_webview_error"), parent, false);
        errorView.setVisibility(View.GONE);
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_container")).setOnClickListener(retry);
        // Inserted right after the web view so it stands in the web view's place, by order or by
        // layout rules, while the web view is gone.
        parent.addView(errorView, parent.indexOfChild(webView) + 1, copyParams(webView.getLayoutParams(),
                errorView.getLayoutParams()));
        return errorView;
    }

    /**
     * A copy of the web view's layout params for the common parents; the inflated ones otherwise.
     */
    private static ViewGroup.LayoutParams copyParams(ViewGroup.LayoutParams source, ViewGroup.LayoutParams inflated) {
        if (source instanceof RelativeLayout.LayoutParams) {
            // A new params object copied from the web view's, so the two views never share one
            // instance and changing one's layout can't move the other.
            return new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) source);
        } else if (source instanceof LinearLayout.LayoutParams) {
            return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source);
        } else if (source instanceof FrameLayout.LayoutParams) {
            return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) source);
        }
        return inflated;
    }
}
