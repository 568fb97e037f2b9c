/*
 * Base dialog for every authentication display: it fills the title, the link-aware message, the
 * tips, and the main, close and skip buttons from an AuthConfig, and subclasses bind the main
 * button to runFirstStep or runSecondStep. finishWith reports to the callback at most once, then
 * dismisses, and dismiss removes the state observer and both receivers registered in the
 * constructor and in show. A change of user ends the dialog with 56, and a close broadcast ends it
 * with 55. On show, the dialog broadcasts its action tag so any other open dialog with the same
 * tag dismisses itself, and then it listens for that tag.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;

import java.util.Observable;
import java.util.Observer;

class LogicDialog extends AbsActionDialog {
    /**
     * The game key is part of the tag, so only dialogs of the same game react to one another.
     */
    private final static String actionTag =
            "cm.m4399.operate.LogicDialog." + AppConfigHolder.getInstance().getConfig().getGameKey();
    AuthConfig config;
    ResultCallback callback;
    private AuthStep.Step firstStep, secondStep;
    private boolean finished;
    /**
     * Sets finished first, so no new step can start, then reports 56 whenever DeviceManager
     * signals a UserModel change.
     */
    private final Observer stateObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof UserModel) {
                finished = true;
                finishWithResId(
                        56, ResUtils.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishWithResId(
                        55, ResUtils.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable ignored) {
            }
        }
    };
    /**
     * This dismisses without calling finishWith, so this instance's callback never fires.
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.info("Authentication dialog REPEAT, just dismiss this");
                dismiss();
            } catch (Throwable ignored) {

            }
        }
    };

    public LogicDialog(
            final Activity activity, AuthConfig config, ResultCallback callback) {
        // The dialog can be cancelled only when the config has a skip button.
        super(activity, new AbsDialog.Builder()
                .setTitle2(config.title)
                .setWidth(ResUtils.getDimension("m4399_ope_dialog_width_304"))
                .setCancelable2(config.hasSkip())
                .setLayout(ResUtils.getLayoutId("m4399_ope_auth_logic_dialog")));
        setCanceledOnTouchOutside(false);
        this.config = config;
        this.callback = callback;
        setOwnerActivity(activity);

        Logger.debug("///=== user LogicDialog: %s", this.getClass().getName());

        // Both registrations are undone in dismiss, so every dialog must be dismissed to release
        // them.
        DeviceManager.getInstance().addObserver(stateObserver);
        activity.registerReceiver(cancelReceiver, HtmlDialogHelper.createCloseFilter());
    }

    /**
     * A missing view is ignored; a null button hides the view and otherwise shows the button's
     * name.
     */
    void setupButton(int btnId, AuthConfig.AuthButton authBtn) {
        TextView btn = (TextView) findViewById(btnId);
        if (btn != null) {
            if (authBtn != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setText(authBtn.name);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The close icon calls onDeny, which reports 52 by default; AuditDialog overrides it to report
     * 54.
     */
    private void setupCloseButton() {
        boolean hasClose = config.closeButton != null;
        ImageView close = (ImageView) findViewById(
                ResUtils.getId("m4399_ope_auth_logic_close_btn"));
        if (hasClose) {
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            close.setVisibility(View.GONE);
        }
    }

    private void setupSkipButton() {
        setupButton(ResUtils.getId("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        bindClick(ResUtils.getId("m4399_ope_auth_logic_skip_btn"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current state is recorded, so later AuthManager.start calls for the
                        // same state reply 53 without a request.
                        final String state = DeviceManager.getInstance().getUser().state;
                        AuthManager.skippedStates.add(state);
                        finishWith(53,
                                ResUtils.getString(ResUtils.getStringId("m4399_ope_auth_logic_skip")));
                    }
                });
    }

    private void setupTip() {
        TextView tips = (TextView) findViewById(ResUtils.getId("m4399_ope_auth_logic_tip_tv"));
        if (tips != null) {
            if (!TextUtils.isEmpty(config.tips)) {
                tips.setVisibility(View.VISIBLE);
                // Tips are rendered as HTML.
                tips.setText(Html.fromHtml(config.tips));
            } else {
                tips.setVisibility(View.GONE);
            }
        }
    }

    private static IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionTag);
        return filter;
    }

    protected void onDeny() {
        finishWithResId(
                52, ResUtils.getStringId("m4399_ope_auth_logic_deny"));
    }

    /**
     * Used when a link is null or names an unknown step type.
     */
    protected final void onStepError() {
        finishWithResId(
                57, ResUtils.getStringId("m4399_ope_auth_logic_error_step"));
    }

    @Override
    public void dismiss() {
        DeviceManager.getInstance().removeObserver(stateObserver);
        // repeatReceiver is registered only in show, and unregistering a receiver that was never
        // registered throws on Android; the catch swallows that.
        try {
            getOwnerActivity().unregisterReceiver(cancelReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {
        }

        super.dismiss();
    }

    @Override
    protected void initData() {
        AlignTextView message =
                (AlignTextView) findViewById(ResUtils.getId("m4399_ope_auth_logic_msg_tv"));
        message.setAlignText(config.content, ResUtils.getColor("m4399_ope_color_de000000"), 3.f, 14);
        message.setOnALabelClick(new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
            }
        });

        // AuthManager builds dialogs only when mainButton is non-null, so reading its name here
        // does not fail for those dialogs.
        showCharSequence(ResUtils.getId("m4399_ope_auth_logic_main_btn"), config.mainButton.name);
        setupTip();
        setupCloseButton();
        setupSkipButton();
    }

    @Override
    public void show() {
        super.show();

        try {
            /*
             When this dialog is displayed in master activity, send a broadcast which will dismiss
             this dialog from another stacked task.
            */
            getOwnerActivity().sendBroadcast(new Intent(actionTag));
            /*
             Receive broadcast from another stacked task, and dismiss when master HTML dialog
             from anther stacked task is displayed.
            */
            getOwnerActivity().registerReceiver(repeatReceiver, buildActionFilter());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clearing the callback makes later calls, for example from the observer after a step
     * finished, dismiss without reporting again. The cached steps are dropped at the same time.
     */
    protected void finishWith(final int code, final String message) {
        Logger.debug("===== Authenticate finished with result: %d, %s", code, message);
        if (callback != null) {
            callback.onResult(code, message);
            firstStep = secondStep = null;
            callback = null;
        }
        dismiss();
    }

    /**
     * The step created from the first link is cached and reused on later clicks, so its started
     * flag blocks a second launch. A null link or an unknown type ends the dialog with 57.
     */
    void runFirstStep(AuthConfig.Link config, ResultCallback callback) {
        if (finished) return;

        if (config != null) {
            if (firstStep == null) {
                firstStep = AuthStep.createStep(config);
            }
            Logger.debug("///=== Authenticate use firstStep: %s", String.valueOf(firstStep));
            if (firstStep != null) {
                firstStep.perform(getOwnerActivity(), config.value, callback);
                return;
            }
        }
        onStepError();
    }

    protected void finishWithResId(final int code, int messageId) {
        finishWith(code, ResUtils.getString(messageId));
    }

    void runSecondStep(AuthConfig.Link config, ResultCallback callback) {
        // Mirrors runFirstStep with its own cached slot. OrDialog uses this slot for the other
        // link, so the two buttons never share a step.
        if (finished) return;
        if (config != null) {
            if (secondStep == null) {
                secondStep = AuthStep.createStep(config);
            }
            Logger.debug("///=== Authenticate use secondStep: %s", String.valueOf(secondStep));
            if (secondStep != null) {
                secondStep.perform(getOwnerActivity(), config.value, callback);
                return;
            }
        }
        onStepError();
    }
}
