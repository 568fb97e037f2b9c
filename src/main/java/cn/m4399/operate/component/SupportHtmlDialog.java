/*
 * Full-screen, cancelable web dialog that loads a URL using a fixed layout and the black no-title
 * fullscreen theme, then fits its window once its data is initialised. Its single bridge matches
 * links of one custom scheme but handles none of them.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.AbsWebDialog;
import cn.m4399.operate.support.component.webview.WebBridge;

public class SupportHtmlDialog extends AbsWebDialog {

    public SupportHtmlDialog(Activity activity, String url, AbsDialog.Builder builder) {
        // The shorter constructor uses animation style 0.
        this(activity, url, 0, builder);
    }

    public SupportHtmlDialog(Activity activity, String url, int animStyle, AbsDialog.Builder builder) {
        super(activity, url, animStyle,
                builder.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setLayout(ResUtils.layoutId("m4399_ope_support_fragment_html"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true));
        // The owner activity is set to the activity that created the dialog.
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        super.initData();
        DeviceUtil.fitDialogWindow(this);
    }

    @Override
    protected WebBridge[] createJsInterfaces() {
        return new WebBridge[]{
                new WebBridge() {
                    @Override
                    public boolean canHandle(String url) {
                        // Only the custom scheme matches; handle returns false for every URL, so
                        // matched links are reported as not handled.
                        return url.startsWith("m4399://");
                    }

                    @Override
                    public boolean handle(WebView view, String url) {
                        return false;
                    }
                }
        };
    }
}
