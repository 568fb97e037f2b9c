/*
 * Base for the full-screen verification dialogs. It applies a full-screen theme and width, sets up
 * the navigation bar title, and holds the callback that subclasses report to.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

abstract class VerifyDialog extends AbsDialog {

    protected final Callback<VerifyResult> callback;

    public VerifyDialog(Activity hostActivity, Builder builder, Callback<VerifyResult> callback) {
        super(hostActivity, builder.setWidth(-1).setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;
        setOwnerActivity(hostActivity);
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected void initData() {
        // SmsVerifyDialog calls this first in its own initData.
        DeviceUtil.applyFullScreen(this);
        new NavigationBar(findViewById(ResUtils.getId("m4399_ope_fragment_container")))
                .setTitle(ResUtils.getString("m4399_ope_verify_dialog_title"))
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing dismisses the dialog, then reports a failed Result with code 3
                        // and the cancelled message, so the caller learns the user backed out.
                        VerifyDialog.super.dismiss();
                        callback.onResult(new Result<VerifyResult>(3,
                                false, ResUtils.getString("m4399_ope_verify_cancelled")));
                    }
                });
    }

}
