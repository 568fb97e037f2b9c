/*
 * Opens a titled URL either as an HTML dialog over the game or as a full page in OperateActivity,
 * depending on whether the page's orientation matches the game's. openPage and openLandscape first
 * set the static landscape flag, and openPageOrDialog then makes the choice. The fragment reads
 * the same flag in initView to set its orientation and restores the game's configured orientation
 * in onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.webkit.WebView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.support.component.webview.WebBridge;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.dialog.FragmentLauncher;

public class OrientationWebActivity extends TranslucentFragment {

    private static boolean landscape;

    private static void openPageOrDialog(Activity owner, String title, String url) {
        final boolean portrait = AppConfigHolder.getInstance().getConfig().isPortrait();
        // A matching orientation shows a dialog, as with a portrait game and a portrait page. A
        // mismatch, such as a portrait game with a landscape page, launches the fragment so that
        // it can rotate.
        if ((portrait && !landscape) || (!portrait && landscape)) {
            final AbsDialog.Builder builder = new AbsDialog.Builder().setTitle2(title);
            new SupportHtmlDialog(owner, url, builder).show();
        } else {
            FragmentLauncher.create()
                    .fragment(OrientationWebActivity.class)
                    .url(url)
                    .title(title)
                    .start(owner, OperateActivity.class);
        }
    }

    public static void openPage(Activity owner, final String title,
                                final String url, final String orientation) {
        // "follow_game" copies the game's orientation. Any other value, including null, means
        // landscape only when it equals "horizontal".
        if ("follow_game".equals(orientation)) {
            landscape = !AppConfigHolder.getInstance().getConfig().isPortrait();
        } else {
            landscape = "horizontal".equals(orientation);
        }
        openPageOrDialog(owner, title, url);
    }

    private static String landscapeParam(String arg) {
        return "&" + arg + "=landscape";
    }

    public static void openLandscape(Activity owner, CharSequence title,
                                     String url, String arg) {
        // The marker is a query parameter. For example, arg "o" with URL "a?x=1&o=landscape" sets
        // landscape to true and opens "a?x=1".
        landscape = url.contains(landscapeParam(arg));
        url = url.replace(landscapeParam(arg), "");
        // The cast requires title to be a String at run time.
        openPageOrDialog(owner, (String) title, url);
    }

    @Override
    protected void initView() {
        super.initView();
        // 根据页面方向设置横屏或竖屏
        int option = landscape ? 0 : 1;
        setScreenOrientation(option);
    }

    @Override
    protected WebBridge[] createWebBridges() {
        return new WebBridge[]{
                new WebBridge() {

                    @Override
                    public boolean handle(WebView webView, final String subUrl) {
                        return false;
                    }

                    @Override
                    public boolean canHandle(String subUrl) {
                        return subUrl.startsWith("m4399://");
                    }
                }
        };
    }

    @Override
    public void onDestroy() {
        // Restores the game's configured orientation before the superclass teardown, undoing the
        // choice made in initView.
        final int orientation = AppConfigHolder.getInstance().getConfig().getOrientation();
        setScreenOrientation(orientation);
        super.onDestroy();
    }
}
