/*
 * Base dialog for a privacy consent prompt. It inflates the layout named by ConfigProvider and
 * wires a cancel button that only closes the dialog and a confirm button that calls onConfirm()
 * and then closes it. It also fills a text view with clickable agreement links built from the same
 * config. Subclasses supply onConfirm and onPrivacyClick, and onPrivacyClick receives each tapped
 * link together with the owner activity.
 */
package cn.m4399.operate.account.login.provider;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.util.ResUtils;

public abstract class PrivacyDialog extends Dialog {
    private final int layoutRes;
    private final ConfigProvider config;

    public PrivacyDialog(Activity activity, ConfigProvider config) {
        super(activity, ResUtils.styleId("ct_account_dialog_theme"));
        // Read once at construction; onCreate expects this layout to hold the cancel, confirm and
        // privacy view ids, since findViewById returns null for ids it lacks.
        layoutRes = config.getDialogLayout();
        this.config = config;
        // getOwnerActivity later hands this activity to onPrivacyClick through the clickable text
        // builder.
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);

        findViewById(ResUtils.viewId("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ResUtils.viewId("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss, so it still sees the dialog showing.
                onConfirm();
                dismiss();
            }
        });

        final TextView privacy = (TextView) findViewById(ResUtils.viewId("ct_account_dialog_privacy"));
        // LinkMovementMethod makes the clickable spans respond to taps, and the transparent
        // highlight keeps a tapped span from being tinted.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        privacy.setText(new ClickableTextBuilder() {
            @Override
            public Activity findActivity(View widget) {
                return getOwnerActivity();
            }

            @Override
            protected void onSpanClicked(Activity activity, PrivacyGroup.NamedPrivacy privacy) {
                onPrivacyClick(activity, privacy);
            }
        }.buildAgreementText(config));
    }

    public abstract void onConfirm();

    public abstract void onPrivacyClick(Activity activity, PrivacyGroup.NamedPrivacy privacy);
}
