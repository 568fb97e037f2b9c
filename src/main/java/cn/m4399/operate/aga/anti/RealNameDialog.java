/*
 * Collects a real name and an ID number in a dialog whose texts, visibilities and actions all come
 * from a RealNamePopup config. onCreate looks up every view and stores several in fields;
 * bindContent then fills texts and visibilities, and bindListeners wires the clicks and the input
 * watcher. Commit hands the inputs to RealNameVerifier and shows any failure message in the
 * warning row. The foreign-area and link labels open a customer-service route in OperateActivity,
 * and inline label clicks go through ActionDispatcher.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.RealNamePopup;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.ball.FabController;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.SimpleTextWatcher;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.dialog.FragmentLauncher;

class RealNameDialog extends ClosableDialog implements View.OnClickListener,
        Callback<String> {
    private final RealNamePopup config;
    /**
     * Fixed once in onCreate from whether resultCallback is non-null. It picks the account section
     * to show and decides whether a successful verification is reported.
     */
    private boolean hasCallback;
    /**
     * Receives Result.SUCCESS after a successful verification, but only when hasCallback is true.
     */
    private Callback<Void> resultCallback;
    /**
     * bindListeners copies these into the views during onCreate, so assigning them after the
     * dialog is created does not change the views.
     */
    private View.OnClickListener accountListener, closeListener;
    /**
     * Looked up in bindContent. Its visibility, together with warnTip's, decides whether the
     * warning row is shown, both at bind time and after a failed commit.
     */
    private ImageView warnIcon;
    private AlignTextView warnTip;
    private TextView commitButton;
    private EditText nameInput, idInput;

    RealNameDialog(Activity activity, RealNamePopup config) {
        // The width resource depends on whether the app config says portrait or landscape.
        super(activity, new AbsDialog.Builder()
                .setLayout(ResUtils.layout("m4399_ope_auth_dialog"))
                .setWidth(ResUtils.dimen(AppConfigHolder.getInstance().getConfig().isPortrait()
                        ? "m4399_ope_aga_guest_auth_w_port"
                        : "m4399_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);
        this.config = config;
    }

    private void bindText(TextView view, String text) {
        // An empty or null text hides the view with GONE so it takes no space; otherwise the view
        // is made visible and given the text.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private void setDimAmount(float dim) {
        // Reads the window attributes, changes only dimAmount and writes them back, so the window
        // must already exist; onCreate calls this after binding.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dim;
        window.setAttributes(params);
    }

    private void bindContent(ImageView closeView,
                             LinearLayout accountView,
                             TextView accountTv,
                             AlignTextView titleTv,
                             AlignTextView warnTv,
                             TextView nameLabelTv,
                             TextView identityLabelTv,
                             AlignTextView tipTv,
                             AlignTextView areaTv,
                             AlignTextView linkTv,
                             AlignTextView destroyTv) {
        // The close icon is shown only when the header has a non-empty icon url; the url is not
        // loaded here.
        closeView.setVisibility(TextUtils.isEmpty(config.header.iconUrl)
                ? View.GONE
                : View.VISIBLE);
        // With a result callback the callbackSection decides the account row, otherwise the
        // defaultSection. INVISIBLE, unlike GONE, keeps the row's space in the layout.
        accountView.setVisibility(
                (hasCallback ? config.callbackSection : config.defaultSection)
                        .visible
                        ? View.VISIBLE : View.INVISIBLE);
        accountTv.setText(hasCallback
                ? config.callbackSection.text
                : config.defaultSection.text);
        titleTv.setStyledText(config.titleText, ResUtils.color("m4399_ope_color_333333"),
                3, 15);

        warnIcon = ((ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_warn_tip")));
        warnTv.setStyledText(config.nameWarnText, ResUtils.color("m4399_ope_color_ff5b45"),
                2, 12);
        // Only warnType 1 shows the warning icon; every other value hides it.
        warnIcon.setVisibility(
                config.warnType == 1 ?
                        View.VISIBLE : View.GONE);
        // The whole warning row is hidden only when both the icon and the warning text view are
        // hidden, using whatever visibility warnTv has after setStyledText.
        findViewById(ResUtils.id("m4399_ope_id_ll_warn_tip"))
                .setVisibility(warnIcon.getVisibility() == View.VISIBLE ||
                        warnTv.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE);

        bindText(nameLabelTv, config.nameLabel);
        bindText(identityLabelTv, config.idLabel);
        // Each input copies its label's visibility, so an empty label also hides the input next to
        // it.
        nameInput.setVisibility(nameLabelTv.getVisibility());
        idInput.setVisibility(identityLabelTv.getVisibility());
        nameInput.setHint(config.nameHint);
        idInput.setHint(config.idHint);

        tipTv.setStyledText(config.tipText, ResUtils.color("m4399_ope_color_bbbbbb"),
                2, 13);
        areaTv.setStyledText(config.foreignAction.text,
                ResUtils.color("m4399_ope_color_primary"), 2, 13);
        linkTv.setStyledText(config.link.text, ResUtils.color("m4399_ope_color_primary"),
                2, 13);

        // The divider shows only when both the foreign-area label and the link label are visible,
        // while the link row below shows when either one is.
        findViewById(ResUtils.id("m4399_ope_id_view_line"))
                .setVisibility(areaTv.getVisibility() == View.VISIBLE &&
                        linkTv.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE);
        findViewById(ResUtils.id("m4399_ope_id_ll_link"))
                .setVisibility(areaTv.getVisibility() == View.VISIBLE ||
                        linkTv.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE);

        // An empty commit text hides the commit button entirely.
        bindText(commitButton, config.commitAction.text);
        destroyTv.setStyledText(config.destroyAction.text,
                ResUtils.color("m4399_ope_color_bbbbbb"), 2, 11);
    }

    private void bindListeners(ImageView closeView,
                               LinearLayout accountView,
                               AlignTextView titleTv,
                               AlignTextView warnTv,
                               AlignTextView tipTv, AlignTextView linkTv,
                               AlignTextView areaTv, AlignTextView destroyTv) {
        closeView.setOnClickListener(closeListener);
        accountView.setOnClickListener(accountListener);

        // Recomputed after every edit to either field: commit is enabled only when both inputs are
        // non-empty. Before the first edit the button keeps whatever enabled state the layout
        // gives it.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                commitButton.setEnabled(
                        !TextUtils.isEmpty(nameInput.getText()) &&
                                !TextUtils.isEmpty(idInput.getText()));
            }
        };
        nameInput.addTextChangedListener(watcher);
        idInput.addTextChangedListener(watcher);

        // linkTv and areaTv get both a plain click listener, routed in onClick, and an
        // inline-label callback, routed in onResult.
        linkTv.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        areaTv.setOnClickListener(this);

        titleTv.setOnALabelClick(this);
        warnTv.setOnALabelClick(this);
        tipTv.setOnALabelClick(this);
        linkTv.setOnALabelClick(this);
        areaTv.setOnALabelClick(this);
        destroyTv.setOnALabelClick(this);
    }

    /**
     * Returns this for chaining. It must be called before the dialog is first shown, as
     * RealNameEntry does, because onCreate reads the field only once.
     */
    RealNameDialog setAccountListener(View.OnClickListener listener) {
        accountListener = listener;
        return this;
    }

    RealNameDialog setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        // The label's action string is dispatched with the owner activity and this dialog, as in
        // NoticeDialog.
        ActionDispatcher.dispatchAction(getOwnerActivity(), this,
                result.getData());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtils.id("m4399_ope_id_tv_commit")) {
            // Passes this dialog so the verifier can hide, show or dismiss it. The null
            // DialogInterface means there is no confirmation dialog to dismiss on this first
            // attempt.
            RealNameVerifier.verifyRealName(getOwnerActivity(),
                    nameInput.getText().toString(),
                    idInput.getText().toString(), this, null,
                    new Callback<RealNameVerifier.VerifyResult>() {
                        @Override
                        public void onResult(Result<RealNameVerifier.VerifyResult> result) {
                            // On success the server message is toasted; closing the dialog is left
                            // to the verifier's account refresh.
                            if (result.isSuccess()) {
                                if (hasCallback) {
                                    resultCallback.onResult(Result.SUCCESS);
                                }
                                Navigator.toast(result.getMessage());
                            } else {
                                // A failure with an empty message leaves the warning row
                                // unchanged. Otherwise the message replaces the warning text, and
                                // the row's visibility is recomputed with the same rule as in
                                // bindContent.
                                if (!TextUtils.isEmpty(result.getMessage())) {
                                    warnTip.updateStyledText(result.getMessage(),
                                            ResUtils.color("m4399_ope_color_ff5b45"),
                                            2, 12);
                                    findViewById(ResUtils.id("m4399_ope_id_ll_warn_tip"))
                                            .setVisibility(
                                                    warnIcon.getVisibility() == View.VISIBLE ||
                                                            warnTip.getVisibility() == View.VISIBLE ?
                                                            View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    });
        } else {
            FragmentLauncher route;
            if (v.getId() == ResUtils.id("m4399_ope_id_atv_foreign")) {
                DeviceManager deviceManager = DeviceManager.getInstance();
                UserModel user = deviceManager.getUser();
                // foreignAction.url is used as a format string filled with uid, access token and
                // current token value, in that order; "a=%s&b=%s&c=%s" becomes
                // a=uid&b=token&c=value.
                route = CustomerServiceLauncher.newCustomerServiceRoute()
                        .withFragment(ForeignFragment.class)
                        .withMode(1)
                        .withUrl(String.format(config.foreignAction.url,
                                user.uid, user.accessToken,
                                deviceManager.getTokenManager().currentToken.value));
            } else if (v.getId() == ResUtils.id("m4399_ope_id_atv_link")) {
                LinkInfo link = config.link;
                // A url containing the feedback path gets udid, uid and access token appended with
                // "&", so such a url must already carry a query. Any other url passes through
                // unchanged, and a null url stays null.
                String url = link.url == null ? null :
                        link.url.contains("my.operator.example/feedback/")
                                ? link.url + "&udid=" + DeviceManager.getInstance()
                                        .getRemoteUdid() + "&uid=" + DeviceManager.getInstance().getUser().uid +
                                        "&accessToken=" + DeviceManager.getInstance().getUser().accessToken
                                : link.url;
                route = CustomerServiceLauncher.newCustomerServiceRoute()
                        .withFragment(UCFragment.class)
                        .withMode(1).withUrl(url);
            } else {
                // A click on any other view does nothing.
                return;
            }
            // Both routes start OperateActivity from the owner activity.
            route.start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        // resultCallback must be set before this point, since hasCallback is fixed here for the
        // dialog's lifetime.
        hasCallback = resultCallback != null;

        ImageView closeView = (ImageView)
                findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        LinearLayout accountView = (LinearLayout)
                findViewById(ResUtils.id("m4399_ope_id_ll_account"));
        TextView accountTv = (TextView)
                findViewById(ResUtils.id("m4399_ope_id_tv_account"));
        AlignTextView titleTv = (AlignTextView)
                findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        warnTip = (AlignTextView)
                findViewById(ResUtils.id("m4399_ope_id_atv_warn_tip"));
        TextView nameLabelTv = (TextView)
                findViewById(ResUtils.id("m4399_ope_id_tv_name"));
        TextView identityLabelTv = (TextView)
                findViewById(ResUtils.id("m4399_ope_id_tv_identify"));
        AlignTextView tipTv = (AlignTextView)
                findViewById(ResUtils.id("m4399_ope_id_atv_tip"));
        AlignTextView areaTv = (AlignTextView)
                findViewById(ResUtils.id("m4399_ope_id_atv_foreign"));
        AlignTextView linkTv = (AlignTextView)
                findViewById(ResUtils.id("m4399_ope_id_atv_link"));
        commitButton =
                (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_commit"));
        nameInput =
                (EditText) findViewById(ResUtils.id("m4399_ope_id_edt_name"));
        idInput =
                (EditText) findViewById(ResUtils.id("m4399_ope_id_edt_identify"));
        AlignTextView destroyTv = (AlignTextView)
                findViewById(ResUtils.id("m4399_ope_id_atv_destroy"));

        // Every field that bindContent, bindListeners and onClick rely on is assigned by the
        // lookups above, so these calls must stay after them.
        bindContent(closeView, accountView, accountTv, titleTv, warnTip,
                nameLabelTv, identityLabelTv, tipTv, areaTv, linkTv,
                destroyTv);
        bindListeners(closeView, accountView, titleTv, warnTip, tipTv, linkTv
                , areaTv, destroyTv);
        // The dim amount comes from the config, and it is applied only after the window content is
        // bound.
        setDimAmount(config.dimAmount);

        // Showing the dialog fires the same anti-addiction trigger that NoticeDialog fires.
        DeviceManager.getInstance().getVerifyManager().trigger(FabController.Trigger.ANTI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are reported to the verify manager before normal dialog handling.
        DeviceManager.getInstance().getVerifyManager().onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
