/*
 * Decides whether a flow may continue, based on a server check. start() posts device info and user
 * state on a foreground task, and handleCheck picks a branch from the parsed CheckResult. A reply
 * that is not allowed shows a non-cancellable intercept dialog; if it carries a countdown, the
 * dialog later closes itself and calls start() again. An allowed reply that needs a check, on a
 * device not yet active, shows an activation prompt that watches the host activity's resume. Any
 * other allowed reply reports activation in the background and reports success. cancel() dismisses
 * both dialogs and sets the cancelled flag, which stops later dialogs and callbacks.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;

/**
 * 根据服务端检查结果决定是否放行：
 * <p>
 * - allow 为 true 时，若 need_check 为 true 且本地未激活，则弹出激活窗口；否则直接放行并上报激活。
 * <p>
 * - allow 为 false，则直接弹窗，不再做其他校验及动作。
 */
public class ActivationInterceptor implements Cancellable {
    private final Activity activity;
    private final Callback<Void> callback;
    /**
     * Set only by cancel(). Once true, notifyResult and both show paths do nothing, although a
     * check already in flight still completes.
     */
    private boolean cancelled;
    /**
     * Intercept dialog built by showInterceptDialog, kept so cancel() can dismiss it.
     */
    private AbsDialog dialog;
    /**
     * Activation prompt built by showActivatedDialog, kept for the same reason.
     */
    private AbsDialog confirmDialog;

    /**
     * onDone receives SUCCESS when the flow is let through and FAILED when the user closes the
     * intercept dialog.
     */
    ActivationInterceptor(Activity activity, Callback<Void> onDone) {
        this.activity = activity;
        this.callback = onDone;
    }

    /**
     * For example, allow=false goes to the intercept dialog whatever need_check says. allow=true
     * with need_check=true on an inactive device shows the activation prompt. allow=true with
     * need_check=false, or on an already active device, passes at once.
     */
    private void handleCheck(CheckResult result) {
        if (!result.isAllowed()) {
            interceptIfNeeded(result);
        } else if (result.needsCheck() && !isAlreadyActive()) {
            showActivatedIfActive();
        } else {
            finishAllowed();
        }
    }

    /**
     * The task's own callback is handed to enqueueTyped, so the parsed CheckResult flows back to
     * the onDone given here.
     */
    private void requestCheck(Callback<CheckResult> onDone) {
        TaskRunner.foreground(activity, new Task<CheckResult>() {
            @Override
            public void execute(Callback<CheckResult> onDone) {
                // Parameters are read when the task executes, so a rerun from the countdown sends
                // the user state current at that moment.
                final Map<String, String> params = new HashMap<>();
                params.put("device", DeviceManager.getInstance().getDeviceInfo());
                params.put("state", DeviceManager.getInstance().getUser().state);

                RequestBuilder.newPost()
                        .setUrl("https://m.api-host.example/openapiv2/dujia-check.html")
                        .addBodyParams(params)
                        .enqueueTyped(CheckResult.class, onDone);
            }
        }, onDone).start();
    }

    /**
     * Maps the flag to Result.SUCCESS or Result.FAILED. After cancel() the caller is not called at
     * all.
     */
    private void notifyResult(boolean defaultResult) {
        if (!cancelled) {
            callback.onResult(defaultResult ? Result.SUCCESS : Result.FAILED);
        }
    }

    /**
     * The activation report runs in the background and its outcome never changes the success
     * reported here.
     */
    private void finishAllowed() {
        reportActivated();

        notifyResult(true);
    }

    /**
     * The dialog shows the server's content text and the first button's name. Because
     * setCancelable2(false) is used, only the close button, the countdown or cancel() end it.
     */
    private void showInterceptDialog(final CheckResult result) {
        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .setLayout(ResUtils.layout("m4399_ea_activation_intercept_dialog"))
                .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .setCancelable2(false);
        dialog = new AbsDialog(activity, builder) {
            // Dismisses the dialog and reruns the whole check, so a later reply may now be
            // allowed.
            private final Runnable dismissRunnable = new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    ActivationInterceptor.this.start();
                }
            };

            @Override
            protected void initContent() {
            }

            @Override
            protected void initData() {
                final TextView tvContent = findViewById(ResUtils.id("m4399_ope_id_tv_message"));
                // Lets long server text scroll inside the fixed-width dialog.
                tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
                tvContent.setText(result.getContent());

                showCharSequence(ResUtils.id("m4399_ope_id_btn_ok"), result.getButtonName());
                bindClick(ResUtils.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Error code 606 goes to AccountManager before FAILED is reported. This
                        // click is the only path in the class that reports FAILED.
                        AccountManager.handleErrorCode(activity, 606, "");
                        dismiss();
                        notifyResult(false);
                    }
                });
                bindClick(ResUtils.id("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launches the action described by the first button's enter object and
                        // leaves the dialog open. When enter is missing the click does nothing.
                        final JSONObject enter = result.getEnterInfo();
                        if (enter != null) {
                            ActionLauncher.ActionResponse response = new ActionLauncher.ActionResponse();
                            response.parse(enter);
                            ActionLauncher.launch(activity, response);
                        }
                    }
                });

                // The server value is passed unchanged as the delay to UiThread.postDelayed. A
                // reply without countdown never auto-dismisses.
                final Long countdown = result.getCountdown();
                if (countdown != null) {
                    UiThread.postDelayed(dismissRunnable, countdown);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Touches are forwarded to the verify manager before normal dialog handling.
                DeviceManager.getInstance().getVerifyManager().onTouch(event);
                return super.onTouchEvent(event);
            }

            @Override
            public void dismiss() {
                // Cancelling the runnable after dismiss keeps a dialog closed by the user or by
                // cancel() from rerunning start() later.
                super.dismiss();
                UiThread.cancel(dismissRunnable);
            }
        };
        dialog.show();
    }

    private void showActivatedDialog() {
        // Title, button text and button URL all come from the dujia config held by the token
        // manager.
        final ConfigModel.DuJia config = DeviceManager.getInstance().getTokenManager().dujia;
        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .setTitle2(config.activatePopupTitle)
                .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.style("m4399.Theme.Dialog.Base"))
                .setCancelable2(false)
                .setPositiveButton(config.activatePopupBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the configured page in an HTML dialog. The prompt itself stays
                        // open.
                        new GameBoxLauncher()
                                .setUrl("" + config.activatePopupBtnUrl)
                                .setTitle(ResUtils.getString(ResUtils.string("m4399_action_return")))
                                .setHtmlDialog(true)
                                .show3(activity);
                    }
                });
        confirmDialog = new ConfirmDialog(activity, builder) {
            @Override
            protected void initData() {
                // No button confirms activation directly. Instead, each time this same activity
                // resumes, for instance after returning from the opened page, isAlreadyActive is
                // checked again. When it holds, the flow passes and the prompt closes.
                activity.getApplication()
                        .registerActivityLifecycleCallbacks(
                                new ActivityLifecycleAdapter() {
                                    @Override
                                    public void onActivityResumed(Activity act) {
                                        if (activity == act) {
                                            if (isAlreadyActive()) {
                                                finishAllowed();
                                                dismiss();
                                                // Unregistered only after a successful pass. A
                                                // resume while still inactive leaves the listener
                                                // waiting for the next one.
                                                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onActivityDestroyed(Activity act) {
                                        if (activity == act) {
                                            // Unregistering on destroy keeps the listener from
                                            // outliving its activity.
                                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                                        }
                                    }
                                }
                        );
            }
        };
        confirmDialog.show();
    }

    private void interceptIfNeeded(final CheckResult check) {
        if (!cancelled) {
            showInterceptDialog(check);
        }
    }

    private void reportActivated() {
        // Posts the same device and state parameters to the activation endpoint. The empty
        // callback discards the reply.
        TaskRunner
                .background(activity, new Task<JsonResult>() {
                    @Override
                    public void execute(Callback<JsonResult> onDone) {
                        final Map<String, String> params = new HashMap<>();
                        params.put("device", DeviceManager.getInstance().getDeviceInfo());
                        params.put("state", DeviceManager.getInstance().getUser().state);

                        RequestBuilder.newPost()
                                .setUrl("https://m.api-host.example/openapiv2/dujia-activated.html")
                                .addBodyParams(params)
                                .enqueueTyped(JsonResult.class, onDone);
                    }
                }, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                    }
                })
                .start();
    }

    private void showActivatedIfActive() {
        if (!cancelled) {
            showActivatedDialog();
        }
    }

    /**
     * True when ActivityUtils reports activation, or when the config's activateKbSwitch is on and
     * one specific companion package is installed.
     */
    private boolean isAlreadyActive() {
        return ActivityUtils.isActivated() ||
                (DeviceManager.getInstance().getTokenManager().dujia.activateKbSwitch &&
                        ActivityUtils.isInstalled("com.xmcy.hykb"));
    }

    @Override
    public void start() {
        // Each call issues a fresh check request, including the calls made by the countdown
        // runnable.
        requestCheck(new Callback<CheckResult>() {
            @Override
            public void onResult(Result<CheckResult> result) {
                handleCheck(result.data());
            }
        });
    }

    @Override
    public void cancel() {
        // Both dialogs are nulled after dismissal, so a repeated cancel() does not touch them
        // again.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        cancelled = true;
    }

    /**
     * Parses allow, need_check, config.content, the first entry of config.buttons and countdown
     * from the check reply.
     */
    private static class CheckResult implements JsonModel {
        private boolean allowed;
        private boolean needCheck;
        private String content;
        /**
         * Boxed, so null means the reply had no countdown key.
         */
        private Long countdown;
        private String buttonFunc;
        private String buttonName;
        private JSONObject enterInfo;

        public JSONObject getEnterInfo() {
            return enterInfo;
        }

        public String getButtonName() {
            return buttonName;
        }

        public String getContent() {
            return content;
        }

        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean needsCheck() {
            return needCheck;
        }

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // Delegates to JsonChecker with required value 200 under key code.
            return new JsonChecker().requireValue(200, "code").check(data);
        }

        @Override
        public void parse(JSONObject json) {
            // A missing key defaults to false, so a reply without allow leads to the intercept
            // dialog.
            allowed = json.optBoolean("allow", false);
            needCheck = json.optBoolean("need_check", false);
            Object configObj = json.opt("config");
            // When config is absent or not an object, content, button name and enter info stay
            // null.
            if (configObj instanceof JSONObject) {
                JSONObject config = (JSONObject) configObj;
                JSONArray buttons = config.optJSONArray("buttons");
                if (buttons != null) {
                    // Only entry 0 is read; further buttons are ignored.
                    JSONObject button = buttons.optJSONObject(0);
                    if (button != null) {
                        buttonName = button.optString("name");
                        buttonFunc = button.optString("func");
                        enterInfo = button.optJSONObject("enter");
                    }
                }
                content = config.optString("content");
            }
            // The has check keeps countdown null when the key is absent, since optLong would
            // otherwise give 0.
            if (json.has("countdown")) {
                countdown = json.optLong("countdown");
            }
        }
    }
}
