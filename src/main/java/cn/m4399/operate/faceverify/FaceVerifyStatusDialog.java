/*
 * Dialog that shows a FaceVerifyInfo result. It displays a status image picked by code, the title
 * and narrative text, an optional change-account row, an optional close icon, and an optional HTML
 * link. The primary and secondary buttons become the negative and positive actions with
 * caller-supplied listeners. The caller sets the account, close and doubt click listeners through
 * fluent setters, and initData attaches them to the views. Links inside the two text blocks come
 * back through onResult to ActionDispatcher with the owner activity.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.faceverify.FaceVerifyHelper.VerifyStatus;

public class FaceVerifyStatusDialog extends AbsActionDialog implements Callback<String> {

    private final FaceVerifyInfo info;

    /**
     * initData attaches whatever these fields hold when it runs, so the setters need to be called
     * before then. A null field leaves that view without a click handler.
     */
    private View.OnClickListener accountListener;
    private View.OnClickListener closeListener;
    private View.OnClickListener doubtListener;

    public FaceVerifyStatusDialog(Activity activity, FaceVerifyInfo info,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {

        // The primary button is wired as the negative action and the secondary button as the
        // positive action. FaceVerifyInfo's constructor guarantees both objects exist.
        super(activity,
                new AbsDialog.Builder()
                        .setLayout(ResUtils.layoutId("m4399_ope_face_verify_status"))
                        .setWidth(ResUtils.dimenId("m4399_ope_dialog_width_big"))
                        .setNegativeButton(info.primaryButton.name, negative)
                        .setPositiveButton(info.secondaryButton.name, positive));

        this.info = info;
        setOwnerActivity(activity);
    }

    public FaceVerifyStatusDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FaceVerifyStatusDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }

    public FaceVerifyStatusDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
    }

    /**
     * On every focus change, gained or lost, the placeholder is hidden and then shown again 500 ms
     * later through a post on the view itself.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final View placeholder = findViewById(ResUtils.viewId("m4399_ope_id_fv_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initData() {
        final View llAccount = findViewById(ResUtils.viewId("m4399_ope_id_fv_ll_account"));
        final TextView tvAccount =
                (TextView) findViewById(ResUtils.viewId("m4399_ope_id_fv_tv_account"));
        final View ivClose = findViewById(ResUtils.viewId("m4399_ope_id_fv_iv_close"));
        final View viewPlaceholder = findViewById(ResUtils.viewId("m4399_ope_id_fv_view_placeholder"));
        final ImageView ivStatus =
                (ImageView) findViewById(ResUtils.viewId("m4399_ope_id_fv_iv_status"));
        // Success (1), fail (2) and maintain (0) each get their own image. Limit (3) and the
        // default 4 leave the image from the layout.
        if (info.status == VerifyStatus.success.getCode()) {
            ivStatus.setImageResource(ResUtils.drawableId("m4399_ope_face_verify_success"));
        } else if (info.status == VerifyStatus.fail.getCode()) {
            ivStatus.setImageResource(ResUtils.drawableId("m4399_ope_face_verify_failure"));
        } else if (info.status == VerifyStatus.maintain.getCode()) {
            ivStatus.setImageResource(ResUtils.drawableId("m4399_ope_face_verify_maintenance"));
        }
        final AlignTextView atvStatus =
                (AlignTextView) findViewById(ResUtils.viewId("m4399_ope_id_fv_atv_status"));
        final AlignTextView atvNarrative =
                (AlignTextView) findViewById(ResUtils.viewId("m4399_ope_id_fv_atv_narrative"));
        final TextView tvDoubt = (TextView) findViewById(ResUtils.viewId("m4399_ope_id_fv_tv_doubt"));
        // show account
        llAccount.setVisibility(TextUtils.isEmpty(info.changeAccountButton.name) ? View.GONE : View.VISIBLE);
        tvAccount.setText(info.changeAccountButton.name);
        llAccount.setOnClickListener(accountListener);

        // show close
        if (TextUtils.isEmpty(info.closeButton.func)) {
            // With no close func, the icon becomes INVISIBLE while the account row shows, which
            // keeps its space. Otherwise it becomes GONE.
            ivClose.setVisibility(llAccount.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            ivClose.setVisibility(View.VISIBLE);
        }
        // the placeholder takes the close button's space when that button is gone
        viewPlaceholder.setVisibility(ivClose.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        ivClose.setOnClickListener(closeListener);


        // The title goes into the status view and the content into the narrative view, each with
        // its own size and line spacing.
        atvStatus.setStyledText(info.title, ResUtils.colorValue("m4399_ope_color_333333"), 4.5f, 16);
        atvNarrative.setStyledText(info.content, ResUtils.colorValue("m4399_ope_color_333333"), 4f, 14);

        // The link name is parsed as HTML. The doubt listener is attached only when the link row
        // is visible.
        if (TextUtils.isEmpty(info.link.name)) {
            tvDoubt.setVisibility(View.GONE);
        } else {
            tvDoubt.setVisibility(View.VISIBLE);
            tvDoubt.setText(Html.fromHtml(info.link.name));
            tvDoubt.setOnClickListener(doubtListener);
        }

        // Registering the dialog here routes taps on links in either text block through onResult.
        atvStatus.setOnALabelClick(this);
        atvNarrative.setOnALabelClick(this);
    }
}
