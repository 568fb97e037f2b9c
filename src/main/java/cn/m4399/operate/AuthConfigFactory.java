/*
 * Turns a ConfigProvider into the two settings objects of the carrier's one-tap login SDK.
 * buildAuthPageConfig passes the layouts, view ids and page transitions for the auth page, the
 * privacy dialog and the privacy webview. buildViewConfig inflates the auth layout once to inspect
 * it, then fills an AuthViewConfig.Builder with the logo, the privacy text and the click handling.
 * The login button only continues once the privacy checkbox is ticked, up to three extra buttons
 * are forwarded to their specs' listeners, and every privacy link opens the SDK's
 * PrivacyWebviewActivity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;

import java.util.ArrayList;
import java.util.List;

class AuthConfigFactory {
    private final LayoutInflater inflater;
    /**
     * Filled on first use by getProtocolHelper; it stays null until a logo fallback needs it.
     */
    private cn.m4399.operate.account.login.provider.Carrier protocolHelper;
    /**
     * Only buildViewConfig writes this, and only to set it true, so once raised it stays true for
     * this factory even if a later layout hides the view.
     */
    boolean otherLoginWayVisible;

    AuthConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * The first call stores Carrier.current(); later calls return that stored value without asking
     * again.
     */
    private cn.m4399.operate.account.login.provider.Carrier getProtocolHelper() {
        if (protocolHelper == null) {
            protocolHelper = cn.m4399.operate.account.login.provider.Carrier.current();
        }
        return protocolHelper;
    }

    /**
     * Both the privacy links in the text and the confirm dialog end up here, so the URL and name
     * reach the webview the same way from either path.
     */
    private void openPrivacyWebview(Activity ctx, PrivacyGroup.NamedPrivacy privacy) {
        final Intent intent = new Intent(ctx, PrivacyWebviewActivity.class);
        intent.putExtra("privacyProtocolUrl", privacy.getUrl());
        intent.putExtra("privacyProtocolTitle", privacy.getName());
        ctx.startActivity(intent);
    }

    /**
     * The SDK only calls back for ids in the registered list, so a button whose id is missing from
     * it never reaches the dispatch below.
     */
    private void bindClickListeners(AuthViewConfig.Builder viewBuilder, final ConfigProvider delegate) {
        final ConfigProvider.ButtonSpec[] buttons = delegate.getButtons();
        // Bind click listener for login button and at most three extra buttons.
        final List<Integer> btnIds = new ArrayList<>();
        btnIds.add(cn.m4399.operate.util.ResUtils.getId("ct_account_login_btn"));
        if (buttons != null) {
            // The limit of three counts array slots, not registered buttons; with buttons = [null,
            // A, B, C] only A and B are registered, and C's listener can never fire.
            for (int nth = 0; nth < 3 && nth < buttons.length; nth++) {
                if (buttons[nth] != null) {
                    btnIds.add(buttons[nth].id);
                }
            }
        }
        viewBuilder.setViewClickListener(btnIds, new OnViewClickListener() {
            @Override
            public void onClick(View view, final UiHandler handler) {
                int id = view.getId();

                // The resource id is looked up by name on each click and compared with the clicked
                // view's id.
                if (id == cn.m4399.operate.util.ResUtils.getId("ct_account_login_btn")) {
                    // Require the agreement of privacy terms is checked.
                    final CheckBox checkBox = (CheckBox) handler.findViewById(
                            cn.m4399.operate.util.ResUtils.getId("ct_auth_privacy_checkbox"));
                    if (checkBox.isChecked()) {
                        // Continue login process.
                        handler.continueExecution();
                    } else {
                        // When the helper reports the activity as not available, the click is
                        // dropped: login neither continues nor prompts.
                        final Activity context = (Activity) view.getContext();
                        if (!cn.m4399.operate.util.ActivityUtils.isAvailable(context)) {
                            return;
                        }

                        // Open confirm dialog while privacy terms not checked.
                        new cn.m4399.operate.account.login.provider.PrivacyDialog(context, delegate) {
                            @Override
                            public void onConfirm() {
                                // Continue when checked agreement.
                                handler.continueExecution();
                                // Ticking the box after continuing means a later tap on the login
                                // button passes the check directly, with no second dialog.
                                checkBox.setChecked(true);
                            }

                            @Override
                            public void onPrivacyClick(Activity ctx, PrivacyGroup.NamedPrivacy priv) {
                                openPrivacyWebview(ctx, priv);
                            }
                        }.show();
                    }
                } else if (buttons != null) {
                    // Dispatches only to the first spec whose id matches; a null entry in buttons
                    // is skipped here, as in the registration loop.
                    for (ConfigProvider.ButtonSpec spec : buttons) {
                        if (spec != null && id == spec.id) {
                            spec.listener.onClick(view);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Precedence: a non-zero logo from the provider wins; otherwise the carrier's logo is used
     * only when the layout's ImageView has no drawable; otherwise the layout keeps its own image
     * and setLogoView is not called.
     */
    private void setupLogo(AuthViewConfig.Builder viewBuilder, ConfigProvider delegate, ViewGroup container) {
        ImageView ivLogo = (ImageView) container.findViewById(cn.m4399.operate.util.ResUtils.getId("ct_account_app_logo"));
        // Width and height come from the XML layout params, so they may be the MATCH_PARENT or
        // WRAP_CONTENT constants rather than pixel sizes.
        ViewGroup.LayoutParams lpOfIv = ivLogo.getLayoutParams();
        if (delegate.getLogoResId() != 0) {
            // Use the configured logo.
            viewBuilder.setLogoView(cn.m4399.operate.util.ResUtils.getId("ct_account_app_logo"),
                    delegate.getLogoResId(), lpOfIv.width, lpOfIv.height,
                    false, 0);
        } else if (ivLogo.getDrawable() == null) {
            // Fall back to the carrier's logo when the layout has none.
            viewBuilder.setLogoView(cn.m4399.operate.util.ResUtils.getId("ct_account_app_logo"),
                    getProtocolHelper().getLogoResId(), lpOfIv.width, lpOfIv.height,
                    false, 0);
        }
    }

    private void setupPrivacy(AuthViewConfig.Builder viewBuilder, ConfigProvider delegate) {
        cn.m4399.operate.account.login.provider.ClickableTextBuilder ctb = new cn.m4399.operate.account.login.provider.ClickableTextBuilder() {
            @Override
            public Activity findActivity(View view) {
                // Returns null when the view's context is not itself an Activity, such as a
                // wrapper around one.
                return view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
            }

            @Override
            protected void onSpanClicked(Activity ctx, PrivacyGroup.NamedPrivacy group) {
                openPrivacyWebview(ctx, group);
            }
        };
        SpannableStringBuilder privacyStyled = ctb.buildAgreementText(delegate);
        viewBuilder.setPrivacyTextView(
                cn.m4399.operate.util.ResUtils.getId("ct_auth_privacy_text"),
                privacyStyled);

        // Gives the SDK the ids of the navigation bar and title views in its privacy webview page.
        viewBuilder.setPrivacyWebviewActivity(cn.m4399.operate.util.ResUtils.getId("ct_account_webview_nav_layout"), cn.m4399.operate.util.ResUtils.getId("ct_account_webview_title"));
    }

    /**
     * The view ids are passed by position, in a fixed order: return, masked phone, brand, login
     * button, loading, login text, other login way, checkbox, privacy text. Swapping two of them
     * binds an SDK role to the wrong view. This method does not depend on buildViewConfig, but
     * both read getAuthLayoutId, so they should get the same provider.
     */
    AuthPageConfig buildAuthPageConfig(ConfigProvider delegate) {
        AuthPageConfig.Builder uiBuilderOfAuth = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(delegate.getAuthLayoutId())
                .setAuthActivityViewIds(cn.m4399.operate.util.ResUtils.getId("ct_account_nav_return"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_insensitive_phone"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_brand_view"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_login_btn"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_login_loading"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_login_text"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_other_login_way"),
                        cn.m4399.operate.util.ResUtils.getId("ct_auth_privacy_checkbox"),
                        cn.m4399.operate.util.ResUtils.getId("ct_auth_privacy_text"))
                .setPrivacyDialogLayoutId(delegate.getPrivacyDialogLayoutId())
                .setPrivacyDialogViewIds(cn.m4399.operate.util.ResUtils.getId("ct_account_dialog_privacy"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_dialog_cancel"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_dialog_confirm"))
                .setWebviewActivityLayoutId(delegate.getWebviewLayoutId())
                .setWebviewActivityViewIds(cn.m4399.operate.util.ResUtils.getId("ct_account_webview_return"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_progressbar_gradient"),
                        cn.m4399.operate.util.ResUtils.getId("ct_account_webview"));

        // Transitions for opening and closing the login UI.
        uiBuilderOfAuth.setStartActivityTransition(delegate.getStartEnterAnim(),
                delegate.getStartExitAnim())
                .setFinishActivityTransition(delegate.getFinishEnterAnim(),
                        delegate.getFinishExitAnim());

        return uiBuilderOfAuth.build();
    }

    public AuthViewConfig buildViewConfig(ConfigProvider delegate) {
        // The layout is inflated only to be inspected and is never attached. With a null parent
        // the root's own layout params are dropped, but its children, including the logo
        // ImageView, keep theirs.
        ViewGroup container = (ViewGroup) inflater.inflate(delegate.getAuthLayoutId(), null);
        final AuthViewConfig.Builder viewBuilder = new AuthViewConfig.Builder();

        setupLogo(viewBuilder, delegate, container);
        setupPrivacy(viewBuilder, delegate);
        bindClickListeners(viewBuilder, delegate);

        // This reads the visibility set in the layout XML, not any change made to the view at
        // runtime.
        View otherLoginWay = container.findViewById(cn.m4399.operate.util.ResUtils.getId("ct_account_other_login_way"));
        if (otherLoginWay != null && otherLoginWay.getVisibility() == View.VISIBLE) {
            otherLoginWayVisible = true;
        }

        // Build auth view configuration.
        return viewBuilder.build();
    }
}
