/*
 * Dialog that collects a captcha code and sends the SMS through SmsVerifier, acting as its
 * callback. Every show clears the input and fetches a new captcha, and tapping the image or the
 * status text fetches another. Confirm swaps the button for a loading view and posts the code with
 * the phone set through setPhone. Success notifies DialogListener.onConfirm and closes, a phone
 * error closes without notifying, and other errors restore the button and load a fresh captcha.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;

/**
 * 短信验证中心
 */
public class SmsVerifyDialog2 extends AbsDialog implements View.OnClickListener, SmsVerifier.Callback {
    private EditText codeInput;
    private ImageView captchaImage;
    private TextView statusText;
    private Button confirmButton;
    private View loadingView;
    private DialogListener listener;
    private SmsVerifier smsVerifier;
    /**
     * Must be set with setPhone before confirm is tapped, because sendSms reads it as it is.
     */
    private String phone;
    private final String deviceId;

    public SmsVerifyDialog2(Activity host, String deviceId) {
        super(host, new Builder()
                .setTheme(ResUtils.styleId("m4399.Theme.Dialog.Base"))
                .setLayout(ResUtils.layoutId("m4399_ope_verify_sms_dialog")));
        this.deviceId = deviceId;
    }

    private void showConfirmButton() {
        loadingView.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading text right after starting the request; the result later replaces it with
     * either the image or the failure text.
     */
    private void requestCaptcha() {
        smsVerifier.fetchCaptcha(deviceId);
        showCaptchaLoading();
    }

    private void showSubmitLoading() {
        loadingView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showCaptchaFailed() {
        captchaImage.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        // Clickable.
        statusText.setEnabled(true);
        statusText.setText(ResUtils.stringId("m4399_ope_verify_loading_fail_text"));
    }

    private void showCaptchaLoading() {
        captchaImage.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        // Unclickable.
        statusText.setEnabled(false);
        statusText.setText(ResUtils.getString(ResUtils.stringId("m4399_ope_loading")));
    }

    private void showCaptchaImage() {
        captchaImage.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
    }

    /**
     * The button is restored before dismissing, so a later show starts with it visible.
     */
    @Override
    public void onSmsSent() {
        showConfirmButton();
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    @Override
    public void onPhoneError(String almost) {
        Navigator.showMessage(almost);
        showConfirmButton();
        // Closes without calling the listener, so neither onConfirm nor onCancel is reported for a
        // wrong number.
        dismiss();
    }

    @Override
    public void onCaptchaError(String almost) {
        showCaptchaFailed();
    }

    @Override
    public void onCaptchaLoaded(Bitmap almost) {
        showCaptchaImage();
        captchaImage.setImageBitmap(almost);
    }

    @Override
    public void onSmsError(String almost) {
        showConfirmButton();
        // A new captcha is requested and the input cleared, so the next attempt pairs a new code
        // with the new captcha id.
        requestCaptcha();
        codeInput.setText("");
        if (!almost.isEmpty()) {
            Navigator.showMessage(almost);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.viewId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            // Disable submit button.
            showSubmitLoading();
            smsVerifier.sendSms(codeInput.getText().toString(), phone, deviceId);
        } else if (id == ResUtils.viewId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // Dismiss comes before onCancel, so the listener runs while the dialog is already
            // closing.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == ResUtils.viewId("m4399_ope_sms_verify_pic_view")
                || id == ResUtils.viewId("m4399_ope_sms_verify_loading_view")) {
            // The status text only receives clicks while enabled, which showCaptchaFailed sets and
            // showCaptchaLoading clears, so retries come only after a failure or from tapping the
            // image.
            requestCaptcha();
        }
    }

    @Override
    protected void initContent() {
    }

    /**
     * Finds the views and wires the clicks; no captcha is requested here, since that happens in
     * show.
     */
    @Override
    protected void initData() {
        codeInput = (EditText) findViewById(ResUtils.viewId("m4399_ope_sms_verify_dialog_editor"));
        // Labels the keyboard's done action with the confirm text; no editor action listener is
        // set here.
        codeInput.setImeActionLabel(ResUtils.getString(ResUtils.stringId("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);

        captchaImage = (ImageView) findViewById(ResUtils.viewId("m4399_ope_sms_verify_pic_view"));
        statusText = (TextView) findViewById(ResUtils.viewId("m4399_ope_sms_verify_loading_view"));
        confirmButton = (Button) findViewById(ResUtils.viewId("m4399_ope_sms_verify_dialog_confirm_btn"));
        loadingView = findViewById(ResUtils.viewId("m4399_ope_sms_verify_dialog_confirm_loading"));

        smsVerifier = new SmsVerifier(this);

        bindClick(ResUtils.viewId("m4399_ope_sms_verify_dialog_cancel_btn"), this);

        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        statusText.setOnClickListener(this);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Each show starts from an empty input and a newly fetched captcha.
        codeInput.setText("");
        requestCaptcha();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public interface DialogListener {
        void onCancel();

        void onConfirm();
    }

}
