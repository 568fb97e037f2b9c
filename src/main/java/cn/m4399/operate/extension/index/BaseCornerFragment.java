/*
 * Base fragment for rounded-corner web pages. In wide mode, onCreate and close apply a bottom
 * slide transition unless the shared static skipSlideAnim is set; the same flag also decides
 * translucency and the corner padding. onViewCreated exposes an account bridge to page scripts,
 * registers a close broadcast receiver that onDestroy unregisters, and sends taps on the parent
 * container to onParentClick for subclasses. openDialog is a static helper that starts an
 * HtmlFragment subclass inside OperateActivity.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.provider.DeviceManager;

import org.json.JSONObject;

/**
 * 用来作为带圆角的框架页的基类
 */
public class BaseCornerFragment extends TranslucentFragment {
    /**
     * Static, so one value is shared by every instance. When true, shouldMakeTranslucent returns
     * true, both slide transitions are skipped, and applyCornerPadding receives it.
     */
    protected static boolean skipSlideAnim = false;
    /**
     * Set by registerCloseReceiver from onViewCreated, released in onDestroy.
     */
    private BroadcastReceiver closeReceiver;

    @Override
    protected boolean shouldMakeTranslucent() {
        return skipSlideAnim;
    }

    @Override
    protected int getLayoutRes() {
        // The layout must contain m4399_ope_id_rl_parent as a RelativeLayout, because
        // onViewCreated casts it.
        return ResUtils.layout("m4399_ope_uc_general_html");
    }

    @Override
    public void close() {
        super.close();
        // Repeats the check in onCreate, so the same slide-in and slide-out pair is used when the
        // page closes.
        if (null != getActivity()) {
            if (AppConfigHolder.get().getConfig().isWideMode()) {
                if (!skipSlideAnim) {
                    getActivity().overridePendingTransition(
                            ResUtils.anim("m4399_ope_dialog_slide_in_bottom"),
                            ResUtils.anim("m4399_ope_dialog_slide_out_bottom"));
                }
            }
        }
    }

    /**
     * bottom top动画
     *
     * @param savedInstanceState 恢复数据
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (null != getActivity()) {
            if (AppConfigHolder.get().getConfig().isWideMode()) {
                if (!skipSlideAnim) {
                    getActivity().overridePendingTransition(
                            ResUtils.anim("m4399_ope_dialog_slide_in_bottom"),
                            ResUtils.anim("m4399_ope_dialog_slide_out_bottom"));
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The field is nulled after unregistering, so a second onDestroy does not unregister the
        // same receiver again.
        if (closeReceiver != null && null != getActivity()) {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Page scripts reach kickOut through the global name accountAction.
        jsBridge.addJavascriptInterface(new AccountActionJsInterface(), "accountAction");

        makeTranslucent(getActivity());

        if (null != getActivity()) {
            registerCloseReceiver(getActivity());
        }
        // A ClassCastException is thrown here if the layout's view with this id is not a
        // RelativeLayout.
        RelativeLayout container = (RelativeLayout) findView(ResUtils.id("m4399_ope_id_rl_parent"));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onParentClick();
            }
        });
        HtmlDialogHelper.applyCornerPadding(getActivity(), container, skipSlideAnim);
    }

    @Keep
    public static class AccountActionJsInterface {
        @JavascriptInterface
        public void kickOut(String data) {
            try {
                // data must be a JSON object text; a missing toast field gives an empty string
                // from optString. Malformed input throws, and the exception is printed and
                // swallowed.
                JSONObject json = new JSONObject(data);
                // Uses the activity held by DeviceManager rather than this fragment's, because the
                // bridge class is static and holds no fragment.
                AccountManager.handleErrorCode(DeviceManager.getInstance().getActivity(),
                        606, json.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Catches Throwable so a failure while dismissing cannot escape from
                    // onReceive.
                    dismissOnParentClick();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(closeReceiver, HtmlDialogHelper.createCloseFilter());
    }

    /**
     * Turns the host to the page's orientation: 0 landscape, 1 portrait; any other value leaves
     * the game's. API 26 refuses an orientation to a translucent host, so callers skip it there.
     */
    protected void applyCorner(int orientation) {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setScreenOrientation(orientation);
        }
    }

    protected void onParentClick() {
        throw null;
    }

    /**
     * The arguments go straight to the HtmlFragment builder, and the page is hosted in
     * OperateActivity with logo passed to start.
     */
    protected static void openDialog(Activity activity,
                                     Class<? extends HtmlFragment> clazz,
                                     int content, int logo, String title, String actionUrl) {
        HtmlFragment.builder().withFragment(clazz)
                .withTitle(title)
                .withContent(content)
                .withUrl(actionUrl)
                .start(activity, logo, OperateActivity.class);
    }
}
