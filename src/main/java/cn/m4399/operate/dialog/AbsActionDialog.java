/*
 * Adds a row of at most two buttons to the base dialog's content. initContent lets the base dialog
 * build its content first, then inflates only the stubs it needs, in the order negative, divider,
 * positive. It binds each button to the builder's text and listener. The single flag passed to
 * bindButton is true when the other button is absent.
 */
package cn.m4399.operate.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * A dialog with action buttons: the builder's negative and positive buttons are put in the frame's
 * button row (negative on the left), split by a line when both are there. A button with an empty
 * text is left out; a lone button gets the full-width background.
 */
public abstract class AbsActionDialog extends AbsDialog {

    public AbsActionDialog(Context context, Builder builder) {
        super(context, builder);
    }

    @Override
    protected void initContent() {
        // Called first, so the base dialog's content is in place before the button stubs are
        // inflated.
        super.initContent();

        Builder builder = builder();
        // isEmpty treats null as empty, so a text that was never set leaves its button out.
        boolean hasNegative = !TextUtils.isEmpty(builder.negativeText);
        boolean hasPositive = !TextUtils.isEmpty(builder.positiveText);
        if (hasNegative) {
            inflateStub(ResUtils.id("m4399_id_stub_negative_container"));
            // Example: with only a negative text there is one button with the single background
            // and no divider; with both texts there are two plain buttons with the divider
            // between.
            bindButton(ResUtils.id("m4399_id_tv_negative"), builder.negativeText,
                    builder.negativeListener, DialogInterface.BUTTON_NEGATIVE, !hasPositive);
        }
        if (hasNegative && hasPositive) {
            inflateStub(ResUtils.id("m4399_id_stub_vertical_divider"));
        }
        if (hasPositive) {
            inflateStub(ResUtils.id("m4399_id_stub_positive_container"));
            bindButton(ResUtils.id("m4399_id_tv_positive"), builder.positiveText,
                    builder.positiveListener, DialogInterface.BUTTON_POSITIVE, !hasNegative);
        }
    }

    /**
     * A click goes to the listener with the button's {@code which}; a button without a listener
     * closes the dialog.
     */
    private void bindButton(int viewId, CharSequence text,
                            final DialogInterface.OnClickListener listener, final int which, boolean single) {
        TextView button = (TextView) findViewById(viewId);
        button.setText(text);
        // Only a lone button gets a different background; a button in a pair keeps the one from
        // its layout.
        if (single) {
            button.setBackgroundResource(ResUtils.drawable("m4399_ope_support_dialog_btn_single_bg"));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener decides whether to dismiss; unless it does, the dialog stays open.
                if (listener != null) {
                    listener.onClick(AbsActionDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }
}
