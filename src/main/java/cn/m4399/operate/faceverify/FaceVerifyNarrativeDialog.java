/*
 * Dialog that shows a NarrativePopupInfo as a title and body. Its negative and positive buttons
 * carry the first and second button names, and the listeners come from the caller. initData fills
 * the two text views and registers the dialog as their link-click callback. onResult then forwards
 * the clicked link's data to ActionDispatcher with the owner activity, which the constructor sets
 * for this purpose.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;

public class FaceVerifyNarrativeDialog extends AbsActionDialog implements Callback<String> {

    private final NarrativePopupInfo info;

    public FaceVerifyNarrativeDialog(Activity activity, NarrativePopupInfo info,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {

        // The info is read here before it is stored. NarrativePopupInfo's constructor creates both
        // buttons, so their names can be read even if parse never ran (both are then null labels).
        super(activity,
                new AbsDialog.Builder()
                        .setLayout(ResUtils.layoutId("m4399_ope_face_verify_narrative"))
                        .setWidth(ResUtils.dimenId("m4399_ope_dialog_width_big"))
                        .setNegativeButton(info.firstButton.name, negative)
                        .setPositiveButton(info.secondButton.name, positive));

        this.info = info;
        setOwnerActivity(activity);
    }

    @Override
    public void onResult(Result<String> result) {
        ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initData() {
        final AlignTextView title =
                (AlignTextView) findViewById(ResUtils.viewId("m4399_ope_id_fv_atv_title"));
        final AlignTextView content =
                (AlignTextView) findViewById(ResUtils.viewId("m4399_ope_id_fv_atv_content"));
        // When the title is empty, the content moves into the title view with the title styling
        // (size 16, spacing 4.5f), and the content view gets no text.
        if (TextUtils.isEmpty(info.title) || TextUtils.isEmpty(info.content)) {
            if (TextUtils.isEmpty(info.title)) {
                title.setStyledText(info.content, ResUtils.colorValue("m4399_ope_color_333333"), 4.5f, 16);
            }
        } else {
            title.setStyledText(info.title, ResUtils.colorValue("m4399_ope_color_333333"), 4.5f, 16);
            content.setStyledText(info.content, ResUtils.colorValue("m4399_ope_color_333333"), 4f, 14);
        }
        // Both views are registered whether or not they received text, so any link in either view
        // is routed through onResult.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
    }
}
