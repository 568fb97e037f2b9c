/*
 * Gives a dialog a fixed full-screen frame and leaves two steps to its subclass: filling the
 * content area and deciding what a close request does. onCreate sets the frame layout, passes its
 * content container to populate, then wires the close button. The back key goes to the same
 * onCloseRequested, so both ways of closing share one path.
 */
package cn.m4399.operate.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.util.ResUtils;

/**
 * A dialog over the whole screen, on black (layout {@code m4399_ope_support_dialog_fullscreen}):
 * the subclass fills its content area and says what closing it means. The back key and the close
 * button ask for closing.
 */
public abstract class FullscreenDialog extends Dialog {

    public FullscreenDialog(Context context) {
        // The platform's black full-screen theme makes the dialog cover the screen without a title
        // bar.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout("m4399_ope_support_dialog_fullscreen"));
        // populate runs once the frame exists, so the container is already in place; onCreate runs
        // once per dialog, the first time it is shown.
        populate((FrameLayout) findViewById(ResUtils.id("m4399_ope_id_fl_fullscreen_content")));
        findViewById(ResUtils.id("m4399_ope_id_tv_fullscreen_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        });
    }

    /**
     * Puts the dialog's content in the container.
     */
    protected abstract void populate(FrameLayout container);

    /**
     * The user asks to close the dialog.
     */
    protected abstract void onCloseRequested();

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never dismisses the dialog by itself; only
        // onCloseRequested decides.
        onCloseRequested();
    }
}
