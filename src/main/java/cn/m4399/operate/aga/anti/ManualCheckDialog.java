/*
 * Shows a manual-check dialog built from a ManualCheckPopup. onCreate looks up the views, and
 * bindViewData fills them or hides them from the popup data. bindClickListeners then wires up the
 * close, account, link, review and label taps. The close and account listeners come from the
 * chained setters and are read only when onCreate binds them, so both must be set before the
 * dialog is first shown. Link taps open in-app pages through FragmentLauncher, with user
 * credentials added to some URLs. From onCreate onward, the verify manager is started with the
 * anti trigger and is fed every touch the dialog receives.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.util.dialog.FragmentLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog.Builder;
import cn.m4399.operate.ball.FabController.Trigger;

import java.util.Locale;

class ManualCheckDialog extends ClosableDialog
        implements View.OnClickListener, Callback<String> {
    /**
     * Bound to the close icon during onCreate. Assigning a new value after that does not change
     * the listener the icon already holds.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    private final ManualCheckPopup dialogInfo;

    /**
     * The width is chosen once, from the orientation in the app config at construction time. The
     * owner activity is set here so that the click and label handlers can launch from it.
     */
    ManualCheckDialog(Activity context, ManualCheckPopup dialogInfo) {
        super(context,
                new Builder().setLayout(ResUtils.getLayout("m4399_ope_auth_manual_check_dialog"))
                        .setWidth(ResUtils.getDimen(AppConfigHolder.getInstance().getConfig()
                                .isPortrait() ? "m4399_ope_aga_guest_auth_w_port" : "m4399_ope_aga_guest_auth_w_land")));
        setOwnerActivity(context);
        this.dialogInfo = dialogInfo;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty. Such values make the view GONE, so it
     * takes up no layout space.
     */
    private void setTextOrHide(TextView textView, String value) {
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }

    private static boolean isFeedbackUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return (host.equals("help.example") || host.endsWith(".help.example"))
                && path.startsWith("/feedback/");
    }

    /**
     * The window attributes are read, changed and written back, because changing dimAmount has no
     * effect until setAttributes is called.
     */
    private void setDimAmount(float dimAmount) {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.dimAmount = dimAmount;
        dialogWindow.setAttributes(layoutParams);
    }

    private void bindViewData(ImageView ivClose, LinearLayout llAuthTip,
                              TextView tvAuthAccount, AlignTextView atvTitle, AlignTextView atvWarnTip,
                              AlignTextView atvTip, TextView tvReview,
                              AlignTextView atvForeign, AlignTextView atvLink,
                              AlignTextView atvDestroy) {
        // Only whether close.url is empty is checked here. The tap itself goes to closeListener.
        ivClose.setVisibility(TextUtils.isEmpty(dialogInfo.close.url) ? View.GONE : View.VISIBLE);
        ManualCheckPopup.AccountInfo account = dialogInfo.account;
        // INVISIBLE, not GONE, so the account row keeps its space in the layout when hidden.
        llAuthTip.setVisibility(account.shown ? View.VISIBLE : View.INVISIBLE);
        tvAuthAccount.setText(account.text);
        // Title
        atvTitle.setContent(dialogInfo.title, ResUtils.getColor("m4399_ope_color_333333"),
                3.0f, 15);
        // Warnings
        ImageView ivWarnTip = (ImageView) findViewById(ResUtils.getId("m4399_ope_id_iv_warn_tip"));
        atvWarnTip.setContent(dialogInfo.warnTip, ResUtils.getColor("m4399_ope_color_ff5b45"),
                2.0f, 12);
        // The warning icon is shown only for warnLevel 1.
        ivWarnTip.setVisibility(dialogInfo.warnLevel == 1 ? View.VISIBLE : View.GONE);
        // The warning row stays visible if either the icon or the text is visible. This check must
        // come after setContent so it reads the text view's current visibility.
        findViewById(ResUtils.getId("m4399_ope_id_ll_warn_tip"))
                .setVisibility(ivWarnTip.getVisibility() == View.VISIBLE || atvWarnTip.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // Tips
        atvTip.setContent(dialogInfo.tip, ResUtils.getColor("m4399_ope_color_bbbbbb"),
                2.0f, 13);
        // Links
        atvForeign.setContent(dialogInfo.foreignLink.text, ResUtils.getColor("m4399_ope_color_primary"),
                2.0f, 13);
        atvLink.setContent(dialogInfo.link.text, ResUtils.getColor("m4399_ope_color_primary"),
                2.0f, 13);
        // The divider appears only when both links are visible, and the link row when at least one
        // of them is.
        findViewById(ResUtils.getId("m4399_ope_id_view_line")).setVisibility(atvForeign.getVisibility() == View.VISIBLE && atvLink.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.getId("m4399_ope_id_ll_link")).setVisibility(atvForeign.getVisibility() == View.VISIBLE || atvLink.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        setTextOrHide(tvReview, dialogInfo.review.text);
        // Destroy account
        atvDestroy.setContent(dialogInfo.destroy.text, ResUtils.getColor("m4399_ope_color_bbbbbb"),
                2.0f, 11);
    }

    private void bindClickListeners(ImageView ivClose, LinearLayout llAuthTip,
                                    AlignTextView atvTitle, AlignTextView atvWarnTip,
                                    AlignTextView atvTip,
                                    TextView tvReview, AlignTextView atvLink,
                                    AlignTextView atvForeign, AlignTextView atvDestroy) {
        // These listeners are read from the fields now. A null field means the setter was not
        // called before the dialog was shown.
        ivClose.setOnClickListener(closeListener);
        llAuthTip.setOnClickListener(accountListener);
        atvLink.setOnClickListener(this);
        tvReview.setOnClickListener(this);
        atvForeign.setOnClickListener(this);
        // Label taps inside any of these texts go to onResult. Plain taps on the link, review and
        // foreign views go to onClick.
        atvTitle.setOnALabelClick(this);
        atvWarnTip.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);
        atvLink.setOnALabelClick(this);
        atvForeign.setOnALabelClick(this);
        atvDestroy.setOnALabelClick(this);
    }

    /**
     * Returns this so the setter can be chained with setCloseClickListener before the dialog is
     * shown.
     */
    ManualCheckDialog setAccountClickListener(View.OnClickListener accountClickListener) {
        this.accountListener = accountClickListener;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        // The string of the tapped label is dispatched as an action against the owner activity and
        // this dialog.
        ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onClick(View v) {
        FragmentLauncher fragment;
        String url;
        // The review and foreign branches differ only in which URL template they fill in. Each
        // returns so that no later branch also runs.
        if (v.getId() == ResUtils.getId("m4399_ope_id_tv_review")) {
            final DeviceManager provider = DeviceManager.getInstance();
            UserModel user = provider.getUser();
            fragment = FragmentLauncher.getInstance()
                    .request(ForeignFragment.class)
                    .setMode(1);
            // targetUrl is used as a format string, and its placeholders are filled in order with
            // uid, accessToken and the gamebox boxId.
            url = String.format(dialogInfo.review.targetUrl,
                    user.uid, user.accessToken,
                    provider.getGameConfig().gamebox.boxId);
            fragment.setUrl(url)
                    .start(getOwnerActivity(), OperateActivity.class);
            return;
        }
        if (v.getId() == ResUtils.getId("m4399_ope_id_atv_foreign")) {
            final DeviceManager provider = DeviceManager.getInstance();
            UserModel user = provider.getUser();
            fragment = FragmentLauncher.getInstance()
                    .request(cn.m4399.operate.aga.auth.ForeignFragment.class)
                    .setMode(1);
            url = String.format(dialogInfo.foreignLink.url,
                    user.uid, user.accessToken,
                    provider.getGameConfig().gamebox.boxId);
            fragment.setUrl(url)
                    .start(getOwnerActivity(), OperateActivity.class);
            return;
        }
        // The plain link is opened in UCFragment rather than ForeignFragment.
        if (v.getId() == ResUtils.getId("m4399_ope_id_atv_link")) {
            String openUrl = dialogInfo.link.url;
            if (openUrl != null && isFeedbackUrl(openUrl)) {
                // These query parameters are added only to feedback URLs. Any other link, or a
                // null one, is passed on unchanged.
                openUrl += "&udid=" + DeviceManager.getInstance().getUdid()
                        + "&uid=" + DeviceManager.getInstance().getUser().uid
                        + "&accessToken=" + DeviceManager.getInstance().getUser().accessToken;
            }
            FragmentLauncher.getInstance()
                    .request(UCFragment.class)
                    .setMode(1)
                    .setUrl(openUrl)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog cannot be dismissed by tapping outside it. It is left through the close icon
        // or the actions it offers.
        setCanceledOnTouchOutside(false);

        ImageView ivClose = (ImageView) findViewById(ResUtils.getId("m4399_ope_id_iv_close"));
        LinearLayout llAuthTip = (LinearLayout) findViewById(ResUtils.getId("m4399_ope_id_ll_account"));
        TextView tvAuthAccount = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_account"));
        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_title"));
        AlignTextView atvWarnTip = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_warn_tip"));
        AlignTextView atvTip = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_tip"));
        AlignTextView atvForeign = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_foreign"));
        AlignTextView atvLink = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_link"));
        TextView tvReview = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_review"));
        AlignTextView atvDestroy = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_destroy"));

        bindViewData(ivClose, llAuthTip, tvAuthAccount, atvTitle, atvWarnTip, atvTip, tvReview, atvForeign, atvLink, atvDestroy);
        bindClickListeners(ivClose, llAuthTip, atvTitle, atvWarnTip, atvTip, tvReview, atvLink, atvForeign, atvDestroy);

        // The dim behind the dialog comes from the popup data. It is applied after the views are
        // bound.
        setDimAmount(dialogInfo.dimAmount);

        // Verification starts with the anti trigger once the dialog content is ready. The touches
        // recorded in onTouchEvent feed it.
        DeviceManager.getInstance()
                .getVerifyManager()
                .start(Trigger.ANTI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is recorded before default handling, so the verify manager sees even the
        // events the dialog ignores.
        DeviceManager.getInstance()
                .getVerifyManager()
                .recordTouch(event);

        return super.onTouchEvent(event);
    }

    ManualCheckDialog setCloseClickListener(View.OnClickListener closeClickListener) {
        this.closeListener = closeClickListener;
        return this;
    }
}
