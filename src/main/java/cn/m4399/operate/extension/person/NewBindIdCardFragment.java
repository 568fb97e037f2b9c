/*
 * Runs the identity-card binding page as an HtmlFragment inside OperateActivity. `start` stores
 * the caller's callback statically and launches it. `onViewCreated` checks the login, registers
 * the `AppBridge` and a close receiver, and adapts the layout to portrait or landscape. `send`
 * sets `bindDone`, and `onDestroy` then re-fetches the user and reports success. Unless `send`
 * reported a binding, destroying the page sends the caller nothing.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogLayoutHelper;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.progress.CircleProgress;
import cn.m4399.operate.PopupConfig2;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBindIdCardFragment extends HtmlFragment {

    /**
     * Shared by every instance and replaced on each `start`; it is nulled only after a success is
     * delivered.
     */
    private static Callback<Void> resultCallback;
    private boolean bindDone;
    private BroadcastReceiver receiver;

    public static void start(Activity activity, String title, String url, final Callback<Void> callback) {
        NewBindIdCardFragment.resultCallback = callback;
        HtmlFragment.builder().fragment(NewBindIdCardFragment.class)
                .title(title).type(0).url(url)
                .start(activity, ResUtils.styleId("m4399.Operate.ViceDialog.Theme"), OperateActivity.class);
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.layoutId("m4399_ope_uc_new_bind_id_layout");
    }

    @Override
    protected void onInitWindow() {
        super.onInitWindow();
        // The layout flags are applied only once the window is ready, and only while the fragment
        // is still attached.
        runWhenWindowReady(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (getActivity() == null) {
                    return;
                }
                // `setFlags` takes the flag set and a mask; passing the same value for both turns
                // on both bits.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            }
        });
    }

    @Override
    public void onHostFinish() {
        super.onHostFinish();
        if (getActivity() != null) {
            // Zero animation ids make the host finish without an exit animation.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Refreshes the user and the anti-cheat popup config after a binding. A failed fetch only
     * toasts and keeps the callback, so the caller gets no result.
     */
    private void checkBindStatus() {
        DeviceManager.getInstance().fetchUser(new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (!result.isSuccess()) {
                    Navigator.toast((result.message()));
                    return;
                }

                DeviceManager.getInstance().getAntiCheat()
                        .requestPopupConfig(result.data(), false, true, new Callback<PopupConfig2>() {
                            @Override
                            public void onResult(Result<PopupConfig2> result) {
                                // An auth error only toasts. Otherwise a success code logs the
                                // account out, and the timer is reset in every non-auth-error
                                // case.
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

                // Success is reported right after the popup-config request is issued, not after
                // its answer.
                if (null != resultCallback) {
                    resultCallback.onResult(Result.SUCCESS);
                    resultCallback = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only a binding reported through `send` triggers the status check; otherwise nothing is
        // sent to the caller.
        if (bindDone) {
            checkBindStatus();
        }
        super.onDestroy();
        // Unregisters the receiver saved in `onViewCreated`, after `super.onDestroy` has run.
        DialogLayoutHelper.unregisterCloseReceiver(getActivity(), receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (null != getActivity()) {
            // Suppresses the enter animation of the host activity.
            getActivity().overridePendingTransition(0, 0);
        }
        setTranslucentWindow(getActivity());
        OAuthLogin.requestLogin(new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                OauthModel oauthModel = result.data();
                // 还没有登录完成，需要关闭当前页面
                if (oauthModel == null || !oauthModel.isLoginSuccess()) {
                    close();
                    if (result.code() == 606
                            || result.code() == 607
                            || result.code() == 608
                            || result.code() == 609) {
                        AccountManager.handleErrorCode(DeviceManager.getInstance().getActivity(), result.code(), result.message());
                    } else { // toast error message
                        Navigator.toast((result.message()));
                    }
                }
            }
        });
        jsBridge.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
        // The receiver is kept in a field so that `onDestroy` can unregister it.
        this.receiver = DialogLayoutHelper.registerCloseReceiver(getActivity(), null, "vice");
        // In landscape both close buttons are hidden, rounded corners are turned off, and the
        // window's attribute width and height are set to `MATCH_PARENT`.
        if (!AppConfigHolder.getInstance().getConfig().isPortrait()) {
            findView(ResUtils.viewId("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(ResUtils.viewId("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);

            ((CornerLinearLayout) findView(ResUtils.viewId("m4399_ope_id_cl_placeholder_container"))).setCornerDisabled(true);
            ((CornerLinearLayout) findView(ResUtils.viewId("m4399_ope_id_cl_container"))).setCornerDisabled(true);

            if (null != getActivity()) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            }

        } else {
            // In portrait the activity's buttons are laid out by `DialogLayoutHelper` instead.
            DialogLayoutHelper.layoutActivityButtons(getActivity());
        }
        // Attaches a circular progress indicator in colour c6c6c6 to the progress image view.
        CircleProgress.attach((ImageView) findView(ResUtils.viewId("m4399_ope_id_iv_cpb")), ResUtils.color(ResUtils.colorId("m4399_ope_color_c6c6c6")), 1);
    }

    private void setTranslucentWindow(Activity activity) {
        // Only API 26 takes the translucent conversion; every other version returns at once.
        if (Build.VERSION.SDK_INT != 26) {
            return;
        }

        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            //设置透明Theme所在View背景色
            activity.getWindow().getDecorView().setBackground(null);

            // Uses reflection to read the activity's options and find the nested class whose
            // simple name contains `TranslucentConversionListener`, keeping the last match. It
            // then calls `convertToTranslucent` with a null listener and those options.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object opts = getActivityOptions.invoke(activity);

            Class translucentConversionListenerClazz = null;
            Class[] classes = Activity.class.getDeclaredClasses();
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, opts);
        } catch (Throwable t) {
            // Any reflection failure is only printed, leaving the window as it was.
            t.printStackTrace();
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
            // Any of these three event names marks binding done without closing. Otherwise a
            // `params.ok` of "1" marks it done and closes; for example, ok "0" or missing params
            // does nothing.
            if ("sec:abroad/realname/success".equals(name) || "sec:guardian/updated".equals(name) || "sec:realname/updated".equals(name)) {
                bindDone = true;
            } else if (!(params == null || !"1".equals(params.optString("ok")))) {
                bindDone = true;
                close();
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }
}
