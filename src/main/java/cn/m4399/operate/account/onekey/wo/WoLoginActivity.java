/*
 * Shows the one-key login screen: the masked phone number, a privacy consent checkbox and a login
 * button. It reports the user's choice back to the login flow. onCreate reads the phone number and
 * access code from the intent. It then pulls the config and result listener from the
 * WoLoginProvider that LoginManager holds as the current service, before the config's layout is
 * inflated. Every outcome (login, "other login way", back) goes through notifyResult. notifyResult
 * clears the loading state, sends a Result<String> to the listener (carrying the access code on
 * success) and decides whether the screen closes.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.ExtendViewBinder;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.account.login.provider.Carrier;
import cn.m4399.operate.account.login.provider.ClickableTextBuilder;
import cn.m4399.operate.account.login.provider.LoginManager;
import cn.m4399.operate.account.login.provider.PrivacyDialog;
import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;

public class WoLoginActivity extends FragmentActivity {
    /**
     * These keys must equal the literal strings WoLoginProvider.startLoginActivity writes as
     * extras, since it does not use these constants.
     */
    private static final String KEY_DESENSITISED_ACCESS_CODE = "WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE";
    private static final String KEY_DESENSITISED_PHONE_NO = "WoLoginActivity.KEY_DESENSITISED_PHONE_NO";

    /**
     * This is the provider's WoLoginCallback; if it is null, notifyResult only shows a toast.
     */
    private Callback<String> listener;
    private String desensitisedPhone;
    private ConfigProvider config;
    private String accessCode;
    /**
     * Starts at 0, so the first tap always passes the 500 ms check.
     */
    private long lastClickTime;

    private void assignResultListener() {
        // The cast assumes the current service is a WoLoginProvider; any other service throws
        // ClassCastException here.
        WoLoginProvider provider = (WoLoginProvider) LoginManager.getInstance().getCurrentService();
        config = provider.getConfig();
        listener = provider.getListener();
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            desensitisedPhone = intent.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            accessCode = intent.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }

        // Falls back to a default label when the extra is missing or empty.
        if (TextUtils.isEmpty(desensitisedPhone)) {
            desensitisedPhone = getString(ResUtils.stringId("ct_account_label_desensitise_phone_no_default"));
        }

        // Must run before setContentView, because onCreate takes the layout id from the config set
        // here.
        assignResultListener();
    }

    private void initPrivacyText() {
        TextView viewPrivacy = findViewById(ResUtils.id("ct_auth_privacy_text"));
        // The builder is bound to this activity, and span taps open the in-app privacy dialog
        // instead of an external link.
        CharSequence agreement = new ClickableTextBuilder() {
            @Override
            public Activity findActivity(View view) {
                return WoLoginActivity.this;
            }

            @Override
            protected void onSpanClicked(Activity activity, PrivacyGroup.NamedPrivacy privacy) {
                showPrivacyDialog(privacy);
            }
        }.buildAgreementText(config);
        viewPrivacy.setText(agreement);
        viewPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops tapped links from showing a coloured background.
        viewPrivacy.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initViews() {
        bindClickListener(ResUtils.id("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bindClickListener(ResUtils.id("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 80201 is one of the codes that makes notifyResult always finish the screen.
                notifyResult(new Result<Void>(80201,
                        false,
                        ResUtils.string("unicom_message_80201")));
            }
        });

        ImageView logo = findViewById(ResUtils.id("ct_account_app_logo"));
        // Logo precedence: a non-zero configured resource id, then any drawable already in the
        // layout, then the current carrier's logo.
        if (0 != config.getAppLogo()) {
            logo.setImageResource(config.getAppLogo());
        } else if (null == logo.getDrawable()) {
            logo.setImageResource(Carrier.current().getLogoResId());
        }

        TextView phoneNo = findViewById(ResUtils.id("ct_account_insensitive_phone"));
        phoneNo.setText(desensitisedPhone);

        TextView brand = findViewById(ResUtils.id("ct_account_brand_view"));
        brand.setText(ResUtils.string("unicom_label_service_provider"));
        Drawable drawable = getResources().getDrawable(ResUtils.drawable("unicom_account_brand_logo"));
        brand.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        bindClickListener(ResUtils.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is looked up at tap time, so its state reflects what the user has
                // set.
                final CheckBox checkBoxPrivacy = findViewById(ResUtils.id("ct_auth_privacy_checkbox"));
                if (checkBoxPrivacy.isChecked()) {
                    onLoginClick();
                    return;
                }

                // An unchecked box opens a consent dialog; confirming starts the login and then
                // ticks the box.
                new PrivacyDialog(WoLoginActivity.this, config) {
                    @Override
                    public void onConfirm() {
                        onLoginClick();
                        checkBoxPrivacy.setChecked(true);
                    }

                    @Override
                    public void onPrivacyClick(Activity activity, PrivacyGroup.NamedPrivacy privacy) {
                        showPrivacyDialog(privacy);
                    }
                }.show();
            }
        });

        initPrivacyText();

        ExtendViewBinder.bindViews(
                findViewById(ResUtils.id("ct_account_extend_view_container")),
                config.getExtendViews());

        CheckBox checkBox = findViewById(ResUtils.id("ct_auth_privacy_checkbox"));
        // The initial state comes from the config, so a pre-checked box skips the consent dialog.
        checkBox.setChecked(config.isPrivacyChecked());

        LoginManager.getInstance().getServiceRegistry().bindLabels(this);
    }

    private void onLoginClick() {
        // Debounce example: taps at 1000 and 1400 ms drop the second (400 <= 500), while 1000 and
        // 1501 both pass. Only accepted taps move lastClickTime.
        long current = System.currentTimeMillis();
        // Ignore repeated taps within 500 ms
        if (current - lastClickTime <= 500) {
            return;
        }
        lastClickTime = current;
        showLoadingState();
        // The access code is forwarded only if this result's code is 0.
        notifyResult(Result.SUCCESS);
    }

    private void bindClickListener(int id, View.OnClickListener clickListener) {
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(clickListener);
    }

    private void showPrivacyDialog(PrivacyGroup.NamedPrivacy privacy) {
        AbsDialog.Builder builder = new AbsDialog.Builder().setTitle2(privacy.getTitle());
        new SupportHtmlDialog(WoLoginActivity.this, privacy.getUrl(), builder).show();
    }

    /**
     * The loading UI is reset first, so the button works again if the screen stays open after a
     * failure.
     */
    private void notifyResult(Result<Void> result) {
        findViewById(ResUtils.id("ct_account_login_btn")).setEnabled(true);
        findViewById(ResUtils.id("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loading = findViewById(ResUtils.id("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        long code = result.code();
        if (null == listener) {
            Toast.makeText(this,
                    ResUtils.string("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT).show();
        } else if (code == 0) {
            // On success the listener receives the access code taken from the intent.
            listener.onResult(new Result<String>(result.code(),
                    true,
                    "success",
                    accessCode));
        } else {
            listener.onResult(new Result<String>(result.code(),
                    false,
                    result.message(),
                    ""));
        }

        // 80201: user chose another login way, 80200: user went back
        if (code == 0
                || code == 80201
                || code == 80200) {
            finish();
        } else if (config.isAutoFinish() && !isOtherLoginWayVisible()) {
            finish();
        }
    }

    private void showLoadingState() {
        findViewById(ResUtils.id("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtils.id("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loading = findViewById(ResUtils.id("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(
                this,
                ResUtils.anim("ct_account_rotate_anim_iv"));
        loading.startAnimation(animation);
    }

    private boolean isOtherLoginWayVisible() {
        View otherWay = findViewById(ResUtils.id("ct_account_other_login_way"));
        // The null check covers layouts that have no "other login way" view.
        return otherWay != null && otherWay.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromIntent();
        setContentView(config.getLayoutId());
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, replacing the default exit transition with the configured
        // animations.
        overridePendingTransition(config.getFinishEnterAnim(), config.getFinishExitAnim());
    }

    @Override
    public void onBackPressed() {
        // The nav return button also routes here, so both report code 80200 after the default back
        // handling.
        super.onBackPressed();
        notifyResult(new Result<Void>(80200,
                false,
                ResUtils.string("unicom_message_80200")
        ));
    }
}
