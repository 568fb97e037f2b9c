/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*): the auth page.
 * It shows the app's layout with the masked number of the last pre-login; the login button (once
 * the app's click handler lets it go on, or once the agreement is accepted) hands the access code
 * back through CtAuth, the return button and Back report CODE_CANCELLED, the other-way view
 * CODE_OTHER_WAY. The app closes the page with CtAuth.finishAuthActivity().
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

public class AuthActivity extends Activity {
    private AuthPageConfig page;
    private AuthViewConfig view;

    private final UiHandler handler = new UiHandler() {
        @Override
        public View findViewById(int id) {
            return AuthActivity.this.findViewById(id);
        }

        @Override
        public void continueExecution() {
            showLoading();
            CtAuth.getInstance().confirmLogin();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtAuth auth = CtAuth.getInstance();
        page = auth.getPageConfig();
        view = auth.getViewConfig();
        if (page == null || view == null) {
            finish();
            return;
        }
        setContentView(page.authLayoutId);
        auth.attachPage(this);

        ((TextView) findViewById(page.phoneId)).setText(auth.getMaskedNumber());
        ((TextView) findViewById(page.brandId)).setText("中国电信提供认证服务");
        setupLogo();
        TextView privacy = (TextView) findViewById(view.privacyTextViewId);
        if (privacy != null && view.privacyText != null) {
            privacy.setText(view.privacyText);
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }

        findViewById(page.navReturnId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CtAuth.getInstance().endLogin(CtAuth.CODE_CANCELLED, "用户取消登录");
            }
        });
        View otherWay = findViewById(page.otherLoginWayId);
        if (otherWay != null) {
            otherWay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CtAuth.getInstance().endLogin(CtAuth.CODE_OTHER_WAY, "用户选择其他方式登录");
                }
            });
        }
        findViewById(page.loginButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.clickViewIds.contains(v.getId()) && view.clickListener != null) {
                    view.clickListener.onClick(v, handler);
                } else if (((CheckBox) findViewById(page.privacyCheckboxId)).isChecked()) {
                    handler.continueExecution();
                } else {
                    showPrivacyDialog();
                }
            }
        });
        for (Integer id : view.clickViewIds) {
            View target = findViewById(id);
            if (target != null && id != page.loginButtonId && view.clickListener != null) {
                target.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.clickListener.onClick(v, handler);
                    }
                });
            }
        }
    }

    private void setupLogo() {
        ImageView logo = (ImageView) findViewById(view.logoViewId);
        if (logo == null) {
            return;
        }
        if (view.logoHidden) {
            logo.setVisibility(View.GONE);
            return;
        }
        if (view.logoResId != 0) {
            logo.setImageResource(view.logoResId);
        }
        ViewGroup.LayoutParams params = logo.getLayoutParams();
        params.width = view.logoWidth;
        params.height = view.logoHeight;
        logo.setLayoutParams(params);
        logo.setTranslationY(view.logoOffsetY);
    }

    private void showLoading() {
        findViewById(page.loginButtonId).setEnabled(false);
        findViewById(page.loginTextId).setVisibility(View.GONE);
        findViewById(page.loadingId).setVisibility(View.VISIBLE);
    }

    /**
     * The agreement must be accepted first: confirming ticks the box and logs in.
     */
    private void showPrivacyDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(page.privacyDialogLayoutId);
        TextView privacy = (TextView) dialog.findViewById(page.dialogPrivacyId);
        privacy.setText(view.privacyText);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.findViewById(page.dialogCancelId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(page.dialogConfirmId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((CheckBox) findViewById(page.privacyCheckboxId)).setChecked(true);
                handler.continueExecution();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().endLogin(CtAuth.CODE_CANCELLED, "用户取消登录");
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        if (page != null) {
            overridePendingTransition(page.finishEnterAnim, page.finishExitAnim);
        }
    }
}
