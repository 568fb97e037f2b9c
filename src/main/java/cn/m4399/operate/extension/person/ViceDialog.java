/*
 * Shows a web page in a full-width side dialog over an owner activity, with a JavaScript bridge, a
 * close button driven by load progress, and a layout that follows the display. Three constructors
 * choose between two modes. The first constructor gives a themed, animated mode (normalMode false)
 * that adjusts for the notch and closes the dialogs when the user touches outside them. The other
 * two give a plain mode with no animation. show() lays the dialog out, registers a close receiver
 * and, on API 17 and later, a display listener that re-runs the layout. dismiss() unregisters
 * both, so the two calls come in pairs.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.AbsWebDialog;
import cn.m4399.operate.extension.index.DialogLayoutHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.component.progress.CircleProgress;
import cn.m4399.operate.support.component.webview.AlWebView;

public class ViceDialog extends AbsWebDialog {

    /**
     * Set in show() only on API 17 and later; otherwise it stays null and is still passed to
     * unregisterDisplayListener2 on dismiss.
     */
    private DialogLayoutHelper.DisplayChangeListener listener;
    /**
     * Close receiver registered in show() under the "vice" tag and unregistered in dismiss().
     */
    private BroadcastReceiver receiver;
    private final boolean vertical;
    /**
     * False only for the first constructor; it gates both outside-touch closing and notch
     * adjustment.
     */
    private final boolean normalMode;

    /**
     * Translucency picks between two themes. This mode uses the user-center animation and flags
     * DialogLayoutHelper to refresh its layout.
     */
    public ViceDialog(Activity owner, String url, boolean vertical, int type, boolean isTranslucent) {
        super(owner, url, type, new AbsDialog.Builder()
                .setLayout(ResUtils.layoutId("m4399_ope_uc_vice_dialog"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable2(true)
                .setTheme(ResUtils.styleId(
                        isTranslucent ?
                                "m4399.Operate.Pay.ViceDialog.Translucent.Theme" :
                                "m4399.Operate.Pay.ViceDialog.Theme"
                ))
                .setAnimations(ResUtils.styleId("m4399.Operate.Anim.New.UserCenterDialog"))
        );
        setOwnerActivity(owner);
        this.vertical = vertical;
        this.normalMode = false;

        DialogLayoutHelper.setNeedRefresh(true);
    }

    /**
     * The caller's builder has its layout, width, cancelability, theme and animation overwritten,
     * so only its other settings take effect; the type passed is 0.
     */
    public ViceDialog(Activity owner, String url, AbsDialog.Builder builder, boolean vertical) {
        super(owner, url, 0, builder
                .setLayout(ResUtils.layoutId("m4399_ope_uc_vice_dialog"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable2(true)
                .setTheme(ResUtils.styleId("m4399.Operate.ViceDialog.Theme"))
                .setAnimations(0));
        setOwnerActivity(owner);
        this.vertical = vertical;
        this.normalMode = true;
    }

    /**
     * Same plain-mode setup as the builder constructor, but with a fresh builder and type 2.
     */
    public ViceDialog(Activity activity, String url, boolean vertical) {
        super(activity,
                url,
                2,
                new AbsDialog.Builder()
                        .setLayout(ResUtils.layoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResUtils.styleId("m4399.Operate.ViceDialog.Theme"))
                        .setAnimations(0)
        );
        setOwnerActivity(activity);
        this.vertical = vertical;
        this.normalMode = true;
    }

    @Override
    public void dismiss() {
        // The receiver and listener may still be null here if show() never ran, or ran below API
        // 17.
        super.dismiss();
        DialogLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
        DialogLayoutHelper.unregisterDisplayListener2(getOwnerActivity(), listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only when the finger lifts, in non-normal mode. In portrait, a touch above the top
        // padding height counts as outside; in landscape, a touch right of the vice width does.
        // For example, with viceWidth 600 a lift at x 700 calls closeDialogs for the owner
        // activity.
        if (!normalMode && event.getAction() == MotionEvent.ACTION_UP) {
            // 点击副窗口以外的区域时关闭
            if (AppConfigHolder.getInstance().getConfig().isPortrait() ?
                    event.getY() < DialogLayoutHelper.getLayoutSize(getWindow(), "heightPadding") :
                    event.getX() > DialogLayoutHelper.getLayoutSize(getWindow(), "viceWidth")) {
                DialogLayoutHelper.closeDialogs(getOwnerActivity());
            }
        }
        // The event reaches super whether or not closeDialogs was called.
        return super.onTouchEvent(event);
    }

    @Override
    protected void initData() {
        super.initData();
        // Settings are initialised before the bridge and chrome client are attached.
        webView.initSettings();
        // 1. 注册 javascript 交互接口
        UserCenterJsInterface jsInterface = new UserCenterJsInterface(
                getOwnerActivity(),
                webView,
                ViceDialog.this,
                "",
                new Callback<Void>() {
                    // The bridge's result is ignored.
                    @Override
                    public void onResult(Result<Void> result) {
                    }
                }
        );
        webView.addJsInterface(jsInterface, "opeNativeApi");
        // 2. 监听加载进度
        webView.setWebChromeClient(new ProgressClient(webView));

        // 3. 拦截导航栏的点击事件，防止穿透
        View mNavigationBar = findViewById(ResUtils.viewId("m4399_navigation_bar"));
        // The layout may lack a navigation bar, so the listener is set only when the view is
        // found; its empty handler consumes clicks.
        if (mNavigationBar != null) {
            mNavigationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        CircleProgress.setup((ImageView) findViewById(ResUtils.viewId("m4399_ope_id_iv_cpb")),
                ResUtils.getColor(ResUtils.colorId("m4399_ope_color_c6c6c6")),
                1);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Notch adjustment runs only in non-normal mode, and before the layout pass.
        if (!normalMode) {
            DialogLayoutHelper.adjustNotch(window);
        }
        // Runs after super.show(), and runs again on each display change through the listener
        // below.
        DialogLayoutHelper.layoutDialog(this, normalMode, vertical);
        // Registered on every show; dismiss() unregisters it.
        receiver = DialogLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        if (window != null) {
            // FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_INSET_DECOR
            window.setFlags(65792, 65792);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Each display change re-runs layoutDialog with the same mode and orientation flag.
            listener = new DialogLayoutHelper.DisplayChangeListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    DialogLayoutHelper.layoutDialog(ViceDialog.this, normalMode, vertical);
                }
            };
            DialogLayoutHelper.registerDisplayListener2(getOwnerActivity(), listener);
        }
    }

    /**
     * Chrome client whose only override forwards load progress to the close-button visibility
     * logic.
     */
    private class ProgressClient extends AlWebView.ChromeClient {
        public ProgressClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView reports progress from 0 to 100; DialogLayoutHelper decides from it whether
            // the close button is visible.
            DialogLayoutHelper.updateCloseVisibility(ViceDialog.this, progress);
        }
    }
}
