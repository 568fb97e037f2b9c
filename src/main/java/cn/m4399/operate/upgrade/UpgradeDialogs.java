/*
 * Builds and shows the upgrade prompt for an UpgradeModel on the activity held by DeviceManager.
 * showUpdateDialog picks the dialog kind from the model's flags, attaches the caller's dismiss
 * listener and shows it. UpgradeDialog lays out the title, description, publish date and download
 * size. It adds a "next time" button unless the upgrade is forced; in forced mode, back presses
 * become a double-press exit from the app. Its positive button opens game details through
 * GameBoxLauncher. ExternalUpdateDialog replaces only that button, so it can open the model's
 * external page instead.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.support.SpanUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.util.dialog.FragmentLauncher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialogs {

    /**
     * Fallback when the model matches none of the known kinds: a message with a confirm button
     * that only dismisses it.
     */
    private static Dialog createUnknownErrorDialog(Activity activity) {
        return new ConfirmDialog(activity, new AbsDialog.Builder()
                .message(ResUtils.stringId("m4399_ope_upd_check_error_unknown"))
                .positive(ResUtils.stringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
    }

    static void showUpdateDialog(UpgradeModel info,
                                 DialogInterface.OnDismissListener listener) {
        Logger.log("[Upgrade] %s, %s, %s, %s, %s", info.apkUrl(),
                info.patchUrl(), info.upgradeType(), info.upgradeMode(), info.externalUrl());
        Activity activity = DeviceManager.getInstance().getActivity();

        Dialog dialog;
        // The checks run in this order, so a model that is both internal and external gets the
        // internal dialog.
        if (info.isInternal()) {
            dialog = new InternalUpgradeDialog(activity, info);
        } else if (info.isExternal()) {
            dialog = new ExternalUpdateDialog(activity, info);
        } else if (info.isRecommended()) {
            dialog = new UpgradeDialog(activity, info);
        } else {
            dialog = createUnknownErrorDialog(activity);
        }

        // The listener is attached before show(), so it fires on any later dismissal, including
        // the forced-mode exit path.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    static class ExternalUpdateDialog extends UpgradeDialog {
        public ExternalUpdateDialog(Activity activity, UpgradeModel info) {
            super(activity, info);
        }

        @Override
        protected void setupPositiveButton() {
            TextView positive = (TextView) findViewById(
                    ResUtils.id("m4399_id_tv_positive"));

            positive.setText(ResUtils.stringId("m4399_ope_upd_check_external_update"));
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty external URL falls back to the game details view, the same
                    // target as the base dialog. Otherwise the URL opens in a TranslucentFragment
                    // hosted by OperateActivity and titled with the version name. The two branches
                    // report different statistics and click events.
                    if (TextUtils.isEmpty(info.externalUrl())) {
                        UpgradeStatistics.onAction(2);
                        ClickEventReporter.report(66);
                        new GameBoxLauncher()
                                .toGameDetails()
                                .show3(getOwnerActivity());
                    } else {
                        UpgradeStatistics.onExternalPage();
                        ClickEventReporter.report(67);

                        // Show upgrade page
                        FragmentLauncher.create().fragment(TranslucentFragment.class)
                                .title(ResUtils.format(ResUtils.stringId("m4399_ope_upd_title"), info.versionName()))
                                .url(info.externalUrl())
                                .start(getOwnerActivity(),
                                        OperateActivity.class);
                    }
                }
            });
        }
    }

    static class UpgradeDialog extends AbsDialog {
        UpgradeModel info;
        /**
         * 用户第一次点击 "返回" 键的时间，用于 "双击返回退出" 效果
         */
        private long lastBackPressTime = 0;

        /**
         * Cancelability comes from the force flag here and again in initContent, so a forced
         * dialog can only be left through the onBackPressed path below.
         */
        public UpgradeDialog(Activity activity, UpgradeModel info) {
            super(activity, new Builder()
                    .layout(ResUtils.layout("m4399_ope_upgrade_dialog_redirect"))
                    .width(ResUtils.dimen("m4399_dialog_width_medium"))
                    .cancelable(!info.isForce())
            );
            this.info = info;
            // The owner activity is what getOwnerActivity returns inside the click handlers that
            // launch game details or the external page.
            setOwnerActivity(activity);
        }

        @Override
        public void onBackPressed() {
            // In forced mode, two back presses less than 2000 ms apart dismiss the dialog and exit
            // the app. For example, a press at 10,000 ms shows the hint and records the time. A
            // press at 11,500 ms (1,500 apart) then exits, while one at 13,000 ms (3,000 apart)
            // shows the hint again and restarts the window. The first press always shows the hint,
            // since lastBackPressTime starts at 0.
            if (info.isForce()) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastBackPressTime) < 2000) {
                    dismiss();
                    AppInfo.exitApp(DeviceManager.getInstance().getActivity());
                } else {
                    Navigator.show(ResUtils.stringId("m4399_ope_upd_force_hint"));
                    lastBackPressTime = currentTime;
                }
            } else {
                super.onBackPressed();
            }
        }

        @Override
        protected void initContent() {
            setCancelable(!info.isForce());
            setCanceledOnTouchOutside(false);
            setTitle(ResUtils.format(ResUtils.stringId("m4399_ope_upd_title"), info.versionName()));

            // Button group. There are normal and force mode.
            inflateStub(ResUtils.id("m4399_id_stub_positive_container"));
            // Only the non-forced layout inflates the negative button and its divider; the forced
            // one keeps a lone positive button with a single-button background.
            if (!info.isForce()) {
                inflateStub(ResUtils.id("m4399_id_stub_negative_container"));
                inflateStub(ResUtils.id("m4399_id_stub_vertical_divider"));

                TextView negative = (TextView) findViewById(
                        ResUtils.id("m4399_id_tv_negative"));
                negative.setText(ResUtils.stringId("m4399_ope_upd_action_next_time"));
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpgradeDialog.this.dismiss();
                    }
                });
            } else {
                findViewById(ResUtils.id("m4399_id_tv_positive"))
                        .setBackgroundResource(ResUtils.drawable("m4399_ope_support_dialog_btn_single_bg"));
            }
            // Called after the stubs are inflated, so the positive button exists when this method,
            // or a subclass override, looks it up.
            setupPositiveButton();
        }

        @Override
        protected void initData() {
            fillDetails();

            // Display tips for traffic usage
            String size = String.format(Locale.getDefault(), "%.1fM",
                    info.apkSize() / (1024.0f * 1024.0f));
            // The size shown is apkSize in bytes divided by 1024², with one decimal; for example,
            // 15,728,640 bytes shows as 15.0M. It is colored with the primary color inside the
            // formatted text.
            TextView state = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_state"));
            state.setVisibility(View.VISIBLE);
            state.setText(SpanUtils.format(
                    ResUtils.stringId("m4399_ope_upd_fmt_apk_size"),
                    new Pair<>(size, new CharacterStyle[]{
                            new ForegroundColorSpan(ResUtils.color(
                                    ResUtils.colorId("m4399_ope_color_primary")))
                    })
            ));
        }

        protected void fillDetails() {
            TextView updDesc = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_message"));
            String content = info.description();
            // Only \r\n line breaks become <br/>; Html.fromHtml treats a bare \n as ordinary
            // whitespace.
            updDesc.setText(Html.fromHtml(content.replaceAll("\r\n", "<br/>")));

            TextView updTime = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_time"));
            // publishTime is read as epoch milliseconds and shown as a yyyy-MM-dd date in the
            // device's locale.
            String publishTime = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault()).format(new Date(info.publishTime()));
            updTime.setText(ResUtils.format(ResUtils.stringId("m4399_ope_upd_time"), publishTime));
        }

        /**
         * The base button uses the same label as the external dialog, but it always opens the game
         * details view.
         */
        protected void setupPositiveButton() {
            TextView positive = (TextView) findViewById(
                    ResUtils.id("m4399_id_tv_positive"));

            positive.setText(ResUtils.stringId("m4399_ope_upd_check_external_update"));
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpgradeStatistics.onAction(0);
                    ClickEventReporter.report(66);

                    new GameBoxLauncher()
                            .toGameDetails()
                            .show3(getOwnerActivity());
                }
            });
        }
    }
}
