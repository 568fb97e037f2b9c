/*
 * Shows a prompt with a title, a body and an optional confirm button that opens a phone-binding
 * dialog for the given phone. When that binding dialog is dismissed with result code 1 or 2, the
 * callback receives Result.OK and the prompt closes itself. initData registers the prompt as an
 * observer of DeviceManager and dismiss removes it. While it is registered, any UserModel
 * notification closes a showing prompt.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends AbsDialog implements Observer {
    private final String title;
    private final String content;
    private final String confirmText;
    private final String phone;
    private final boolean closable;
    private final Callback<Void> callback;

    /**
     * Time in milliseconds of the last accepted confirm click. It starts at zero, so the first
     * click always passes the two-second check.
     */
    private long lastClickTime;

    public CouponVerifyDialog(Activity owner, String title, String content,
                              String confirm, String phone, boolean cancelable, Callback<Void> callback) {
        // The builder always makes the dialog cancelable. The constructor's cancelable argument
        // only decides, through closable, whether the close icon is visible.
        super(owner, new Builder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_coupon_verify_dialog"))
                .setCancelable2(true)
                .setWidth(ResUtils.getDimen("m4399_ope_dialog_width_304")));
        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        // The owner is stored so that the confirm handler can pass getOwnerActivity() to the
        // binding dialog.
        setOwnerActivity(owner);

        this.title = title;
        this.content = content;
        this.confirmText = confirm;
        this.phone = phone;
        this.closable = cancelable;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the observer here pairs with addObserver in initData. The close icon, a
        // successful bind and a user update all close the prompt through this method.
        DeviceManager.getInstance().removeObserver(this);
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected void initData() {
        final View cancelBtn = findViewById(ResUtils.getId("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space in the layout when the prompt is not
        // closable.
        cancelBtn.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final AlignTextView tvTitle = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_coupon_verify_title"));
        final AlignTextView tvContent = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_coupon_verify_content"));
        Button btnConfirm = (Button) findViewById(ResUtils.getId("m4399_ope_id_btn_coupon_verify_confirm"));

        tvTitle.setAlignText(title, ResUtils.getColor("m4399_ope_color_333333"), 4.5f, 16);
        tvContent.setAlignText(content, ResUtils.getColor("m4399_ope_color_666666"), 2, 14);

        // The confirm button is removed when either the label or the phone is null or empty,
        // because the binding dialog needs a phone.
        if (TextUtils.isEmpty(confirmText) || TextUtils.isEmpty(phone)) {
            btnConfirm.setVisibility(View.GONE);
        } else {
            btnConfirm.setText(confirmText);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 两秒内的重复点击不处理
                    if (System.currentTimeMillis() - lastClickTime < 2000) {
                        return;
                    }
                    // The time is recorded before the binding dialog opens. A second tap 1500 ms
                    // later therefore returns early, and a second binding dialog is not stacked on
                    // the first.
                    lastClickTime = System.currentTimeMillis();
                    final BindPhoneFullScreenDialog dialog = new BindPhoneFullScreenDialog(getOwnerActivity(), phone);
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Only result codes 1 and 2 count. Any other code leaves this prompt
                            // open and the callback uncalled.
                            if (dialog.resultCode == 1
                                    || dialog.resultCode == 2) {
                                callback.onResult(Result.OK);
                                CouponVerifyDialog.this.dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }

        // The prompt is registered each time initData runs, and dismiss removes it.
        DeviceManager.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Arguments of other types are ignored, and a prompt that is no longer showing is not
        // dismissed again.
        if (arg instanceof UserModel) {
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
