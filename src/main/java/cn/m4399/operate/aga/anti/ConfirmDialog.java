/*
 * A closable dialog that shows a title and a content text, each laid out with its own color,
 * spacing and size. Any label tapped inside either text hands its string to onResult, which
 * dispatches it as an action.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog.Builder;

class ConfirmDialog extends ClosableDialog
        implements Callback<String> {
    private final String title;
    private final String content;

    /**
     * The caller's builder is given the confirm layout before the superclass sees it. The owner
     * activity is set here so that onResult has an activity to dispatch from.
     */
    ConfirmDialog(Activity activity, Builder dialogCreator, String title, String content) {
        super(activity, dialogCreator.setLayout(ResUtils.getLayout("m4399_ope_atv_confirm_dialog")));
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
    }

    @Override
    public void onResult(Result<String> result) {
        // Label taps from both texts arrive here. Their string data goes to the dispatcher
        // together with this dialog.
        ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initData() {
        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_title"));
        AlignTextView atvContent = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_content"));

        atvTitle.setContent(title, ResUtils.getColor("m4399_ope_color_333333"),
                4.5f, 16);
        atvContent.setContent(content, ResUtils.getColor("m4399_ope_color_666666"),
                2.0f, 14);
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
    }
}
