/*
 * Runs the positive button of an upgrade the SDK carries out itself. A tap downloads the update
 * unless an apk or patch is already on hand, and a finished download goes straight on to the
 * install. download() writes a percentage into the state line as bytes arrive, and install()
 * writes the merging and installing texts as its stage values arrive. Both send failures to
 * offerRetry, which toasts the hint and relabels the button. The busy flag is set as each step
 * starts and is shared by all of them, so taps in between do nothing.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;

/**
 * The upgrade the SDK downloads and installs itself: its button downloads the apk (or the patch),
 * showing the progress in the state line, then hands the apk to the system installer. A failure
 * is shown as a toast and the button offers to try again.
 */
class InternalUpgradeDialog extends UpgradeDialogs.UpgradeDialog {
    /**
     * True while a download or a merge runs, so taps on the button wait for it.
     */
    private boolean busy;

    InternalUpgradeDialog(Activity activity, UpgradeModel info) {
        super(activity, info);
    }

    @Override
    protected void setupPositiveButton() {
        TextView positive = (TextView) findViewById(ResUtils.id("m4399_id_tv_positive"));
        positive.setText(ResUtils.stringId("m4399_ope_upd_action_upgrade_now"));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropped taps are not queued. busy is cleared only by offerRetry, a cancelled
                // install or the installing stage, so until one of those happens the button does
                // nothing.
                if (busy) {
                    return;
                }
                // This runs before either branch, so every accepted tap, each retry included,
                // reports action 1 once.
                UpgradeStatistics.onAction(1);
                if (info.isApkDownloaded() || info.isPatchDownloaded()) {
                    install();
                } else {
                    download();
                }
            }
        });
    }

    private void showState(CharSequence text) {
        ((TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_state"))).setText(text);
    }

    private void offerRetry(String hint) {
        busy = false;
        Navigator.toast(hint);
        ((TextView) findViewById(ResUtils.id("m4399_id_tv_positive"))).setText(ResUtils.stringId("m4399_action_retry"));
    }

    private void download() {
        busy = true;
        showState(ResUtils.format(ResUtils.stringId("m4399_ope_upd_downloading"), 0));
        UpgradeManager.downloadUpdate(info, new ResultCallback3<Void>() {
            @Override
            public void onProgress(long... values) {
                // Both counts are needed, and a zero total is skipped so the division cannot fail.
                // For example, 512 done of 2048 shows 512 * 100 / 2048 = 25 percent, cut down by
                // the integer division.
                if (values.length >= 2 && values[1] > 0) {
                    showState(ResUtils.format(ResUtils.stringId("m4399_ope_upd_downloading"),
                            (int) (values[0] * 100 / values[1])));
                }
            }

            @Override
            public void onCancel() {
                offerRetry(ResUtils.getString(ResUtils.stringId("m4399_download_error_io")));
            }

            @Override
            public void onResult(int code, String hint, Void data) {
                // Codes 0 and -1 both go on into the install without another tap. Any other code
                // ends in offerRetry with the callback's hint.
                if (code == 0 || code == -1) {
                    install();
                } else {
                    offerRetry(hint);
                }
            }
        });
    }

    private void install() {
        busy = true;
        UpgradeManager.installUpdate(info, new ResultCallback3<Void>() {
            @Override
            public void onProgress(long... values) {
                // values[0] is read as a stage: 4 shows the merging text, 5 the installing text,
                // and any other value leaves the state line as it is.
                if (values[0] == 4) {
                    showState(ResUtils.getString(ResUtils.stringId("m4399_ope_upd_merging")));
                } else if (values[0] == 5) {
                    // Clearing busy at this stage lets the button take taps again once the install
                    // has been handed on.
                    busy = false;
                    showState(ResUtils.getString(ResUtils.stringId("m4399_ope_upd_installing")));
                }
            }

            @Override
            public void onCancel() {
                busy = false;
            }

            @Override
            public void onResult(int code, String hint, Void data) {
                offerRetry(hint);
            }
        });
    }
}
