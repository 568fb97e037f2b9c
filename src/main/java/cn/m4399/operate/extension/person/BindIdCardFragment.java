/*
 * Runs an identity-card binding web page as a corner-styled fragment. `show` stores its options
 * and the caller's callback in static fields, then requests an OAuth login. When the login answer
 * arrives it dismisses the loading dialog and opens the fragment through
 * `BaseCornerFragment.openDialog`, but only if the login succeeded or needs verification. The page
 * reports progress through `send`, which sets `bindDone`; `onDestroy` then either re-fetches the
 * user and reports success, or reports cancellation. Because every setting is static, each `show`
 * call overwrites the previous one's values, and the callback is nulled after each delivery.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.util.dialog.LoadingDialog;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.PopupConfig2;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Static and true by default; only `showWithNavSetting` changes it, and the new value stays in
     * force for later calls to `show` as well.
     */
    private static boolean navEnabled = true;
    private static Callback<Void> resultCallback;
    private boolean bindDone;
    /**
     * Stays -1 until `show` sets it; `onViewCreated` passes it to `applyCorner`, except for the
     * translucent theme on API 26.
     */
    private static int cornerStyle = -1;
    /**
     * 1 when no nav title was given, 0 otherwise; `addNavButton` adds a tool only for 0, and the
     * same value is handed to `openDialog`.
     */
    private static int showNavButton;
    private static int themeResId;

    public static void show(final Activity activity, boolean skipSlideAnim, int corner, final String navTitle,
                            String content, final Callback<Void> callback) {
        BaseCornerFragment.skipSlideAnim = skipSlideAnim;
        BindIdCardFragment.resultCallback = callback;
        cornerStyle = corner;
        // Full-screen theme when the slide animation is skipped, translucent theme otherwise;
        // `onViewCreated` compares against the translucent id to decide whether to apply corners.
        themeResId = skipSlideAnim ? android.R.style.Theme_Black_NoTitleBar_Fullscreen :
                ResUtils.styleId("m4399.Operate.Theme.Activity.Translucent");
        showNavButton = (null == navTitle) ? 1 : 0;
        final LoadingDialog loadingDialog = new LoadingDialog(activity, ResUtils.stringId("m4399_ope_loading"));

        OAuthLogin.requestLogin(new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                loadingDialog.dismiss();

                if (!result.isSuccess()) {
                    // A failed login is passed straight to the caller and the page is never
                    // opened.
                    resultCallback.onResult(new Result<>(result));
                    resultCallback = null;
                    return;
                }
                OauthModel oauthModel = result.data();
                // A successful result with a null model, or with neither flag set, goes to
                // `handleErrorCode`, and the caller's callback is not invoked on that path.
                if ((oauthModel != null && oauthModel.isLoginSuccess())
                        || (oauthModel != null && oauthModel.isNeedVerify())) {
                    BaseCornerFragment.openDialog(activity, BindIdCardFragment.class, showNavButton,
                            BindIdCardFragment.themeResId, navTitle, content);
                } else {
                    AccountManager.handleErrorCode(DeviceManager.getInstance().getActivity(), result.code(), result.message());
                }
            }
        });
    }

    /**
     * @param navEnabled 是否启用 NavigationBar
     */
    public static void showWithNavSetting(final Activity activity, boolean skipSlideAnim, int corner, final String navTitle,
                                          String content, boolean navEnabled, final Callback<Void> callback) {
        show(activity, skipSlideAnim, corner, navTitle, content, callback);
        // Assigned after `show` has started the login request; `onViewCreated` reads it when the
        // fragment's view is built.
        BindIdCardFragment.navEnabled = navEnabled;
    }

    /**
     * Re-fetches the user after the page reported a binding, refreshes the anti-cheat popup config
     * for that user, and reports the outcome to the caller.
     */
    private void checkBindStatus() {
        DeviceManager.getInstance().fetchUser(new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (!result.isSuccess()) {
                    Navigator.toast((result.message()));
                    // If the user fetch fails, that failure is passed on as this flow's result.
                    if (null != resultCallback) {
                        resultCallback.onResult(new Result<>(result));
                        resultCallback = null;
                    }
                    return;
                }

                DeviceManager.getInstance().getAntiCheat()
                        .requestPopupConfig(result.data(), false, true, new Callback<PopupConfig2>() {
                            @Override
                            public void onResult(Result<PopupConfig2> result) {
                                // An auth error only toasts. Otherwise a success code logs the
                                // account out, and the anti-cheat timer is reset in every
                                // non-auth-error case.
                                if (AccountStates.isAuthError(result)) {
                                    Navigator.toast(
                                            (result.message()));
                                } else {
                                    if (AccountStates.isSuccessCode(result)) {
                                        AccountStates.logout();
                                    }
                                    DeviceManager.getInstance().getAntiCheat().resetTimer();
                                }
                            }
                        });

                // Success is delivered right after the popup-config request is issued, without
                // waiting for its answer.
                if (null != resultCallback) {
                    resultCallback.onResult(Result.SUCCESS);
                    resultCallback = null;
                }
            }
        });
    }


    private void addNavButton() {
        // 0 means a nav title was passed to `show`, so a single-text tool is added to the
        // container's navigation bar.
        if (showNavButton == 0) {
            View container = findView(ResUtils.viewId("m4399_ope_id_ll_container"));
            int singeNavText = ResUtils.layoutId("m4399_ope_extension_nav_tools_single_text");

            NavigationBar navigationBar = new NavigationBar(container);
            navigationBar.addTool(singeNavText, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The added tool closes the page exactly as a click on the parent area does.
                    onParentClick();
                }
            });
        }
    }

    @Override
    protected void onParentClick() {
        // `getActivity` is null once the fragment is detached; in that case only the HTML dialog
        // close is skipped, and `close` still runs.
        if (getActivity() != null) {
            HtmlDialogHelper.closeHtmlDialog(getActivity());
        }
        close();
    }

    @Override
    public void onDestroy() {
        // `bindDone` is set only by `send`. Without it, a non-null callback gets `CANCELLED`, so
        // closing the page unbound counts as a cancel.
        if (bindDone) {
            checkBindStatus();
        } else if (null != resultCallback) {
            resultCallback.onResult(Result.CANCELLED);
            resultCallback = null;
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        jsBridge.addJsInterface(this, "AppBridge");
        // Corners are skipped only for the translucent theme on API 26; every other theme and
        // version gets `applyCorner`.
        if (!(themeResId == ResUtils.styleId("m4399.Operate.Theme.Activity.Translucent") && Build.VERSION.SDK_INT == 26)) {
            applyCorner(cornerStyle);
        }
        super.onViewCreated(view, savedInstanceState);
        if (navEnabled) {
            addNavButton();
        }
    }

    /**
     * 实名认证结果的js桥接
     */
    @Keep
    @JavascriptInterface
    public void send(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject params = jsonObject.optJSONObject("params");
            String name = jsonObject.optString("name", "");
            // Any of these three event names marks binding done but leaves the page open.
            // Otherwise a `params.ok` of "1" marks it done and closes, e.g.
            // `{"name":"x","params":{"ok":"1"}}`. An ok of "0", or missing params, changes
            // nothing.
            if ("sec:abroad/realname/success".equals(name) || "sec:guardian/updated".equals(name) || "sec:realname/updated".equals(name)) {
                bindDone = true;
            } else if (!(params == null || !"1".equals(params.optString("ok")))) {
                bindDone = true;
                close();
            }
        } catch (
                JSONException e) {
            // Malformed JSON is only logged, and `bindDone` keeps its previous value.
            e.printStackTrace();
        }
    }
}
