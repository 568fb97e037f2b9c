/*
 * Full-screen SMS verification: the user types an 11-digit number, requests a code, then submits
 * it. The send button first asks the server through SmsController. On 200, onCodeSent re-checks
 * the number and opens SmsVerifyDialog2, whose confirm starts a 60-second countdown in place of
 * the send button. The confirm button validates both fields and calls verifySmsCode, which ends in
 * onVerified or showError. Success goes to the inherited callback and closes the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.util.dialog.LoadingDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

class SmsVerifyDialog extends VerifyDialog implements View.OnClickListener,
        SmsVerifyDialog2.DialogListener, SmsController.SmsView {
    private final LoadingDialog loadingDialog;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendCodeButton;
    private TextView timerText;
    private SmsController smsController;
    private Button confirmButton;
    private final SmsVerifyDialog2 smsSender;
    /**
     * The phone string given to the constructor; it is sent as sendSmsCode's channel argument, not
     * as the number the user types.
     */
    private final String phone;
    /**
     * Counts down 60 s in 1 s ticks. Each tick shows whole seconds left, so 42,700 ms remaining
     * displays 42. Finishing swaps the timer text back for the send button.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onFinish() {
            timerText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String formatString = ResUtils.getString("m4399_ope_verify_sms_down_timer_text");
            String text = ResUtils.format(formatString, millisUntilFinished / 1000);
            timerText.setText(text);

        }
    };
    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Confirm is enabled only when the number has exactly 11 characters and a code is
            // present. Each watcher rechecks the other field because only the edited field fires
            // it. For example, an 11-digit number with an empty code stays disabled until one code
            // digit is typed.
            confirmButton.setEnabled(s.toString().length() == 11 && !codeEdit.getText().toString().isEmpty());
        }
    };
    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            confirmButton.setEnabled(!s.toString().isEmpty() && phoneEdit.getText().toString().length() == 11);
        }
    };

    public SmsVerifyDialog(final Activity hostActivity, String phone, Callback<VerifyResult> callback) {
        super(hostActivity, new Builder().setLayout(
                ResUtils.getLayout("m4399_ope_verify_sms_fragment")), callback);
        setOwnerActivity(hostActivity);
        loadingDialog = new LoadingDialog(hostActivity, ResUtils.getString("m4399_ope_loading"));
        smsSender = new SmsVerifyDialog2(hostActivity, phone);
        this.phone = phone;
    }

    /**
     * Called after the server reports the code as sent. An 11-digit number opens the secondary
     * dialog and hands it the number; anything else only shows a toast.
     */
    private void sendCode() {
        String phone = phoneEdit.getText().toString();
        if (phone.length() != 11) {
            Navigator.showToast(ResUtils.getString("m4399_ope_verify_sms_phone_number_err_text"));
        } else {
            smsSender.show();
            smsSender.setPhone(phone);
        }
    }

    /**
     * Checks the number before the code, so only the first failing rule is toasted; only input
     * passing both reaches the network.
     */
    private void submitCode() {
        String smsCode = codeEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        if (phone.length() != 11) {
            Navigator.showToast(ResUtils.getString("m4399_ope_verify_sms_phone_number_err_text"));
        } else if (smsCode.isEmpty()) {
            Navigator.showToast(ResUtils.getString("m4399_ope_verify_sms_code_err_text"));
        } else {
            smsController.verifySmsCode(smsCode, phone);
        }
    }

    @Override
    public void dismissLoading() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showLoading() {
        if (null != loadingDialog && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }


    @Override
    public void onCancel() {
    }

    /**
     * Called by SmsVerifyDialog2 when its confirm is pressed. Cancelling before starting restarts
     * the full 60 s even if a countdown is already running.
     */
    @Override
    public void onConfirm() {
        timerText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onCodeSent() {
        sendCode();
    }

    @Override
    public void showError(String message) {
        Navigator.showMessage(message);
    }

    @Override
    public void showServerDialog(JSONObject config) {
        // A null config, as passed when the failed response had no payload, shows nothing.
        if (null == config) {
            return;
        }
        JSONArray buttonArray = config.optJSONArray("buttons");
        String buttonName = "";
        // Only the first button's name is used; without a buttons array the label stays empty.
        if (null != buttonArray) {
            buttonName = buttonArray.optJSONObject(0).optString("name", "");
        }
        ConfirmDialog dialog
                = new ConfirmDialog(getOwnerActivity(),
                new Builder().setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Pressing the button closes this prompt and finishes the owner activity,
                        // not just this dialog.
                        getOwnerActivity().finish();
                    }
                }), config.optString("content"));
        dialog.show();
    }

    @Override
    public void onVerified(VerifyResult result) {
        // Hides loading itself before notifying, since the controller's own dismissLoading call
        // only runs after this method returns.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Navigator.showMessage(result.get("message"));
        // Reports success with the collected result, then dismisses, which runs the dismiss
        // listener's cleanup.
        callback.onResult(new Result<>(Result.SUCCESS, result));
        SmsVerifyDialog.this.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.getId("m4399_sms_verify_code_btn")) {
            // The typed number goes as the phone, and the constructor's value goes as the channel.
            smsController.sendSmsCode(phoneEdit.getText().toString(), phone);
        } else if (id == ResUtils.getId("m4399_ope_sms_verify_confirm_btn")) {
            submitCode();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        phoneEdit = findViewById(ResUtils.getId("m4399_sms_verify_phone_number"));
        phoneEdit.setImeActionLabel(ResUtils.getLabel(ResUtils.getString("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        codeEdit = findViewById(ResUtils.getId("m4399_sms_verify_sms_code"));
        sendCodeButton = findViewById(ResUtils.getId("m4399_sms_verify_code_btn"));
        confirmButton = findViewById(ResUtils.getId("m4399_ope_sms_verify_confirm_btn"));
        timerText = findViewById(ResUtils.getId("m4399_sms_verify_down_timer_text"));
        smsController = new SmsController(this);
        // Fills the tips label when the server replies with code 200; on failure the label is left
        // as laid out.
        LabelFetcher.fetchTips("sdk_captcha_sms", new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                showCharSequence(ResUtils.getId("m4399_ope_verify_sms_tips"), result.getPayload());
            }
        });
        // configure phone number editor
        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
        // Limits the number to 11 characters, the length every check in this class requires; codes
        // below are capped at 6 digits but only need to be non-empty.
        phoneEdit.setFilters(filters);
        // only number field
        phoneEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        phoneEdit.addTextChangedListener(phoneWatcher);

        // configure code editor
        InputFilter[] codeFilters = {new InputFilter.LengthFilter(6)};
        codeEdit.setFilters(codeFilters);
        // only number field
        codeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        codeEdit.addTextChangedListener(codeWatcher);
        codeEdit.setImeActionLabel(ResUtils.getLabel(ResUtils.getString("m4399_action_done")), EditorInfo.IME_ACTION_DONE);
        // event handler
        sendCodeButton.setOnClickListener(this);
        smsSender.setListener(this);
        confirmButton.setOnClickListener(this);
        // Stops the countdown so its callbacks no longer touch the views. Also closes the
        // secondary dialog and the loading indicator, and removes both watchers.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
                smsSender.dismiss();
                codeEdit.removeTextChangedListener(codeWatcher);
                phoneEdit.removeTextChangedListener(phoneWatcher);
                dismissLoading();
            }
        });
    }
}
