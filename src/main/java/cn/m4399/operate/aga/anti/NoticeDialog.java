/*
 * Shows a popup notice in a closable dialog with three styled text blocks: title, body and tips. A
 * click on an inline label in any block is routed through this dialog's onResult to
 * ActionDispatcher. Touch events go to the verify manager before normal handling. Binding the data
 * also fires the verify manager's anti-addiction trigger, and touching outside the dialog does not
 * close it.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.MotionEvent;

import cn.m4399.operate.PopupNotice;
import cn.m4399.operate.ball.FabController;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;

class NoticeDialog extends ClosableDialog implements Callback<String> {
    private final PopupNotice notice;

    NoticeDialog(Activity activity, PopupNotice notice, AbsDialog.Builder builder) {
        super(activity, builder);
        this.notice = notice;

        setCanceledOnTouchOutside(false);
        // The owner activity must be set because onResult dispatches actions against
        // getOwnerActivity().
        setOwnerActivity(activity);
    }

    @Override
    public void onResult(Result<String> result) {
        // The result data is the clicked label's action string, and it is dispatched together with
        // the owner activity and this dialog.
        ActionDispatcher.dispatchAction(getOwnerActivity(), this,
                result.getData());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The verify manager sees every touch first, and the dialog's own handling still decides
        // the return value.
        DeviceManager.getInstance().getVerifyManager().onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void initData() {
        // These casts expect the builder's layout to contain all three ids; if findViewById
        // returns null, the setStyledText calls below throw a NullPointerException.
        AlignTextView title =
                (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView body =
                (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_destroy"));
        AlignTextView foot =
                (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_tip"));

        title.setStyledText(notice.title,
                ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        body.setStyledText(notice.content,
                ResUtils.color("m4399_ope_color_ffa92d"), 4, 14);
        foot.setStyledText(notice.tips,
                ResUtils.color("m4399_ope_color_bbbbbb"), 3, 12);
        title.setOnALabelClick(this);
        body.setOnALabelClick(this);
        foot.setOnALabelClick(this);

        DeviceManager.getInstance().getVerifyManager().trigger(FabController.Trigger.ANTI);
    }
}
