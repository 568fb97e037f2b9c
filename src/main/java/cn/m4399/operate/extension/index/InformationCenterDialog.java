/*
 * A UserCenterDialog titled with a category, with a navigation bar whose back button calls
 * onBackPressed and whose single tool calls dismissOnParentClick. For categories other than the
 * information-center string, and only when the game-center router action is supported, it adds a
 * web bridge that opens numeric game-center pages natively. dismiss also destroys the inner
 * WebView.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameCenterRouter;
import cn.m4399.operate.support.component.webview.WebBridge;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.NavigationBar;

public class InformationCenterDialog extends UserCenterDialog {

    private final String category;

    public InformationCenterDialog(Activity owner, String category, String url) {
        super(owner, false, url, 0);
        this.category = category;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The WebView is looked up inside the dialog's webView field and destroyed only after
        // super.dismiss has run.
        WebView webView = (WebView) this.webView.findViewById(ResUtils.getId("m4399_native_webview"));
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void initData() {
        super.initData();

        final View container = findViewById(ResUtils.getId("m4399_ope_id_ll_container"));
        // The category is compared with the localized string resource, so the match follows the
        // current locale's text. Only for the information center does the container switch to
        // software rendering.
        if (category.equals(ResUtils.getString(ResUtils.getStringId("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // 设置导航栏标题
        new NavigationBar(container).setTitle(category).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).addTool(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOnParentClick();
            }
        });
    }

    @Override
    protected WebBridge[] createJsInterfaces() {
        // Returning null adds no bridge, both for the information center and when the router
        // action is not supported.
        if (category.equals(ResUtils.getString(ResUtils.getStringId("m4399_ope_uc_information_center")))
                || !GameCenterRouter.isSupported("com.m4399.gamecenter.action.ROUTER")) {
            return null;
        }

        return new WebBridge[]{
                new WebBridge() {

                    // A URL qualifies only when the game center can be opened, the URL contains
                    // the game-center mobile prefix, and its last path segment minus ".html" is
                    // all digits and above zero. For example, "123.html" gives 123 and is
                    // accepted, while "0.html" is rejected.
                    @Override
                    public boolean canHandle(String subUrl) {
                        // 是否支持打开游戏中心的页面
                        return ActivityUtils.canOpenGameCenter()
                                && TextUtils.indexOf(subUrl, "http://a.gamecenter.example/mobile") != -1
                                && TextUtils.isDigitsOnly(Uri.parse(subUrl).getLastPathSegment().replace(".html", ""))
                                && Integer.parseInt(Uri.parse(subUrl).getLastPathSegment().replace(".html", "")) > 0;
                    }

                    @Override
                    public boolean handle(WebView webView, String subUrl) {
                        // Repeats the parsing in canHandle to get the numeric page id that is
                        // passed to the router.
                        String pageId = Uri.parse(subUrl).getLastPathSegment().replace(".html", "");
                        new GameCenterRouter()
                                .setPageId(Integer.parseInt(pageId))
                                .open(getOwnerActivity());
                        return false;
                    }
                }
        };
    }
}
