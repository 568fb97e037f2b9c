/*
 * Shows a download or upgrade prompt whose body text can hold links, plus an optional
 * image-and-text benefit card. Titles, button labels and texts come from the GameBoxConfig
 * returned by DownloadHelper, and the second constructor picks the upgrade or download section by
 * bindMode. Link clicks in either text view come back to onResult, which hands the link data to
 * ActionDispatcher with the owner activity, so each constructor must call setOwnerActivity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.StringUtils;
import cn.m4399.operate.support.network.NetworkImageView;

/**
 * 下载弹出框，有权益时显示图片和文案
 */
class DownloadDialog extends AbsActionDialog implements Callback<String> {
    /**
     * Body text; initData falls back to the config's download tips when it is empty.
     */
    private final String message;

    public DownloadDialog(Activity context, AbsDialog.Builder builder, String message) {
        super(context, builder
                .setLayout(ResUtils.layout("m4399_ope_box_download_dialog_layout"))
                .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
                .setCancelable2(true)
        );

        this.message = message;
        setOwnerActivity(context);
    }

    /**
     * The positive button dismisses and, only when a task was given, starts it and shows the
     * running toast; the negative button only dismisses.
     */
    DownloadDialog(final Activity context, final DownloadTask task, boolean bindMode) {
        super(context, new AbsDialog.Builder()
                .setLayout(ResUtils.layout("m4399_ope_box_download_dialog_layout"))
                .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
                .setCancelable2(true)
                .setTitle2(
                        bindMode ? getConfig().upgrade.title : getConfig().download.title)
                .setNegativeButton(bindMode ? getConfig().upgrade.firstButton : getConfig().download.firstButton,
                        (d, which) -> d.dismiss())
                .setPositiveButton(bindMode ? getConfig().upgrade.secondButton : getConfig().download.secondButton,
                        (d, which) -> {
                            d.dismiss();

                            if (task != null) {
                                task.start();
                                Navigator.toast(ResUtils.string("m4399_download_toast_running"));
                            }
                        }));
        // In bind mode the body is the upgrade tips; otherwise the config's source url is used as
        // the body text.
        message = bindMode ? getConfig().upgrade.tips : getConfig().source.url;
        setOwnerActivity(context);
    }

    /**
     * Static because it is called inside the super(...) arguments, where instance methods cannot
     * be used yet.
     */
    private static GameBoxConfig getConfig() {
        return DownloadHelper.getConfig();
    }

    @Override
    public void onResult(Result<String> result) {
        ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initData() {
        // TextUtils.isEmpty treats both null and "" as empty, so either one shows the download
        // tips instead.
        AlignTextView contentView = findViewById(
                ResUtils.id("m4399_ope_box_download_dialog_content")
        );
        // 带链接
        contentView.setContent(
                TextUtils.isEmpty(message) ? getConfig().download.tips : message,
                ResUtils.color("m4399_ope_color_de000000"),
                2,
                14
        );
        contentView.setOnALabelClick(this);

        // 是否有权益
        if (StringUtils.notEmpty(getConfig().logo, getConfig().card)) {
            // 显示图文权益模块
            setViewInvisible(ResUtils.id("m4399_ope_box_download_dialog_card_ll"), true);
            // Reached only when StringUtils.notEmpty passes for the logo value and the card text;
            // otherwise the card views are not filled.
            NetworkImageView netWorkImageView = findViewById(
                    ResUtils.id("m4399_ope_box_download_dialog_NetIv")
            );
            netWorkImageView.loadImage(getConfig().logo);
            // 文案
            AlignTextView cardContentView = findViewById(
                    ResUtils.id("m4399_ope_box_download_dialog_card_content")
            );
            cardContentView.setContent(
                    getConfig().card,
                    ResUtils.color("m4399_ope_color_bind_skip"),
                    2,
                    11
            );
            // Links in the card text reach the same onResult as links in the body.
            cardContentView.setOnALabelClick(this);
        }
    }
}
