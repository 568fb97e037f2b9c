/*
 * Shows server-supplied agreement text from AgreementData in a dialog and turns the user's button
 * choice into a Result for the login flow. Building the dialog marks key_need_agree as true. Only
 * the ok button clears that flag, stores the current login protocol id and uploads the agreement
 * through ProtocolHelper. Taps on links inside the text come back through onResult and are handed
 * to ActionDispatcher with the owner activity set in the constructor.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.MaxHeightScrollView;

class AgreementDialog extends AbsActionDialog implements Callback<String> {

    private final AgreementData info;

    AgreementDialog(Activity activity, AgreementData agreementData, Callback<Void> callback) {
        // An empty button label is passed as null; otherwise the label is parsed as HTML. Each
        // button's click sends its func string from AgreementData to handleButton.
        super(
                activity,
                new AbsDialog.Builder()
                        .setLayout(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                        .setWidth(ResUtils.getDimen("m4399_dialog_width_medium"))
                        .setNegativeButton(
                                TextUtils.isEmpty(agreementData.cancelName) ? null
                                        : Html.fromHtml(agreementData.cancelName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleButton(
                                                dialog, agreementData.cancelFunc, callback);
                                    }
                                })
                        .setPositiveButton(
                                TextUtils.isEmpty(agreementData.okName) ? null
                                        : Html.fromHtml(agreementData.okName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleButton(
                                                dialog, agreementData.okFunc, callback);
                                    }
                                }));

        // Set so onResult can pass the owning activity to ActionDispatcher when a link is
        // tapped.
        setOwnerActivity(activity);
        info = agreementData;

        // Stays true until the ok branch of handleButton clears it, so cancelling or exiting
        // leaves it set.
        Preferences.putBoolean("key_need_agree", true);
    }

    // The button's func comes from the server: "ok", "cancel" or "kill_process"
    private static void handleButton(
            DialogInterface dialog, String buttonFunc, Callback<Void> callback) {
        Result<Void> result;
        ConfigModel tokenManager = DeviceManager.getInstance().getTokenManager();
        // The ok button yields Result.SUCCESS, cancel yields code 1 and kill_process yields code
        // 5. The login callbacks in AccountManager exit the app on 5 and report other failures as
        // code 24. An unrecognised func returns without dismissing the dialog or calling back.
        switch (buttonFunc) {
            case "ok":
                // Without a network the dialog stays open and no result is sent, so the user can
                // press the button again.
                if (!ActivityUtils.isNetworkAvailable()) {
                    Navigator.showToast(ResUtils.getString("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();
                // With no token manager or login config, the choice is not stored or uploaded, but
                // the result is still success.
                if (tokenManager != null && tokenManager.login != null) {
                    Preferences.putString("key_auth_agreement_protocol",
                            tokenManager.login.protocol);

                    Preferences.putBoolean("key_need_agree", false);

                    ProtocolHelper.uploadAgreement(tokenManager.login.protocol);
                }
                result = Result.SUCCESS;
                break;

            case "cancel":
                dialog.dismiss();
                // The callback fires before the protocol id is stored. The method then returns so
                // the shared call at the end does not report a second result.
                callback.onResult(new Result<Void>(1,
                        false, ResUtils.getString("m4399_ope_account_login_disagreement")));
                if (tokenManager != null && tokenManager.login != null) {
                    // Storing the id on cancel as well means ProtocolHelper.checkProtocol later
                    // treats this protocol as agreed and sends no notice request.
                    Preferences.putString("key_auth_agreement_protocol",
                            tokenManager.login.protocol);
                }
                return;

            case "kill_process":
                dialog.dismiss();
                result = new Result<>(
                        5, false, ResUtils.getString("m4399_ope_quit_game"));
                break;

            default:
                return;
        }
        callback.onResult(result);
    }

    @Override
    public void onResult(Result<String> result) {
        ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost: the placeholder view is hidden and then made
        // visible again 500 ms later.
        super.onWindowFocusChanged(hasFocus);
        final View placeholder = findViewById(ResUtils.getId("m4399_ope_id_agreement_placeholder"));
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
        MaxHeightScrollView scrollView = findViewById(ResUtils.getId("m4399_ope_id_msv_read"));
        // Caps the scroll area holding the read text at 70 dp converted to pixels, e.g. 140 px at
        // a display density of 2.0.
        scrollView.setMaxHeightIntValue(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        70f,
                        ResUtils.getResources().getDisplayMetrics()));

        AlignTextView titleView = findViewById(ResUtils.getId("m4399_ope_id_atv_title"));
        AlignTextView contentView = findViewById(ResUtils.getId("m4399_ope_id_atv_content"));
        AlignTextView readView = findViewById(ResUtils.getId("m4399_ope_id_atv_read"));

        titleView.setAlignText(
                info.title, ResUtils.getColor("m4399_ope_color_333333"), 4.5f, 16);
        contentView.setAlignText(
                info.content, ResUtils.getColor("m4399_ope_color_333333"), 4, 14);
        readView.setAlignText(
                info.readText, ResUtils.getColor("m4399_ope_color_666666"), 4, 10);

        // All three text blocks send link taps to onResult.
        titleView.setOnALabelClick(this);
        contentView.setOnALabelClick(this);
        readView.setOnALabelClick(this);
    }
}
