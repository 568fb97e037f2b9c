/*
 * Uses the confirm message layout as the builder's default layout, takes the message as text or
 * resource id, and in initData shows the builder's message in its message line.
 */
package cn.m4399.operate.dialog;

import android.app.Activity;

import cn.m4399.operate.util.ResUtils;

/**
 * Asks the user to confirm: a title, a message and the builder's buttons, whose listeners get the
 * user's choice ({@link android.content.DialogInterface#BUTTON_POSITIVE} or
 * {@link android.content.DialogInterface#BUTTON_NEGATIVE}). Without a layout of its own the builder
 * gets the message layout {@code m4399_ope_support_dialog_confirm_message}.
 */
public class ConfirmDialog extends AbsActionDialog {

    public ConfirmDialog(Activity activity, Builder builder) {
        // As in AbsWebDialog, the builder passed in is changed: it gets this layout when it had
        // none.
        super(activity, builder.layout != 0 ? builder
                : builder.setLayout(ResUtils.layout("m4399_ope_support_dialog_confirm_message")));
    }

    public ConfirmDialog(Activity activity, Builder builder, int messageRes) {
        // The message goes on the builder before the main constructor runs, so initData finds it
        // there.
        this(activity, builder.message(messageRes));
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        this(activity, builder.setMessage(message));
    }

    /**
     * Shows the message, or hides its line when there is none.
     */
    @Override
    protected void initData() {
        int messageId = ResUtils.id("m4399_component_tv_message");
        // A builder layout of its own may lack the message view; then no message is shown.
        if (findViewById(messageId) != null) {
            showCharSequence(messageId, builder().message);
        }
    }
}
