/*
 * A waiting dialog in two forms. The message form uses the fixed loading layout and fills its
 * message view. The builder form uses the caller's layout and, when it has them, drives a progress
 * bar and a percent text. setMax and setProgress store their values at any time but reach the
 * views only after initData has marked them ready. At that point the stored values are drawn once,
 * and later calls redraw at once.
 */
package cn.m4399.operate.util.dialog;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgress;
import cn.m4399.operate.util.ResUtils;

/**
 * Tells the user to wait. Built with a message it shows a turning ring and the message (layout
 * {@code m4399_ope_support_dialog_loading}) and can't be cancelled; built with a builder it shows
 * the builder's layout, whose progress bar ({@code m4399_ope_id_pb_progress}) and percent line
 * ({@code m4399_ope_id_tv_progress}), when there, follow {@link #setMax} and {@link #setProgress}.
 */
public class LoadingDialog extends AbsDialog {
    /**
     * Null in the builder form.
     */
    private final CharSequence message;
    /**
     * Defaults to 100, so progress reads as a percent unless setMax changes it.
     */
    private int max = 100;
    private int progress;
    /**
     * False until initData runs, so showProgress called earlier only stores values and does not
     * look for views that may not exist yet.
     */
    private boolean viewsReady;

    public LoadingDialog(Activity activity, int messageRes) {
        // The text comes from the activity's resources; an unknown id throws
        // Resources.NotFoundException here.
        this(activity, activity.getText(messageRes));
    }

    public LoadingDialog(Activity activity, CharSequence message) {
        super(activity, new Builder()
                .setLayout(ResUtils.layout("m4399_ope_support_dialog_loading"))
                .setCancelable(false));
        this.message = message;
    }

    public LoadingDialog(Activity activity, Builder builder) {
        super(activity, builder);
        this.message = null;
    }

    /**
     * @return a loading dialog with the message, shown
     */
    public static LoadingDialog show(Activity activity, int messageRes) {
        LoadingDialog dialog = new LoadingDialog(activity, messageRes);
        dialog.show();
        return dialog;
    }

    public static LoadingDialog showLoading(Activity activity, int messageRes) {
        return show(activity, messageRes);
    }

    public static LoadingDialog open(Activity activity, int messageRes) {
        return show(activity, messageRes);
    }

    /**
     * @return a loading dialog with the message, not shown yet
     */
    public static LoadingDialog create(Activity activity, CharSequence message) {
        return new LoadingDialog(activity, message);
    }

    @Override
    protected void initContent() {
        super.initContent();
        // The message view is looked up by name; a layout without it shows no message, and nothing
        // fails.
        if (findViewById(ResUtils.id("m4399_component_tv_message")) != null) {
            showCharSequence(ResUtils.id("m4399_component_tv_message"), message);
        }
    }

    /**
     * Turns the ring, or puts the progress on the bar.
     */
    @Override
    protected void initData() {
        viewsReady = true;
        ImageView ring = (ImageView) findViewById(ResUtils.id("m4399_id_iv_cpb"));
        // Only layouts with this image view get the turning ring.
        if (ring != null) {
            CircleProgress.attach(ring, ResUtils.color("m4399_ope_support_color_accent"),
                    CircleProgress.STYLE_TRACK);
        }
        showProgress();
    }

    public void setMax(int max) {
        this.max = max;
        showProgress();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        showProgress();
    }

    private void showProgress() {
        if (!viewsReady) {
            return;
        }
        ProgressBar bar = (ProgressBar) findViewById(ResUtils.id("m4399_ope_id_pb_progress"));
        if (bar != null) {
            bar.setMax(max);
            bar.setProgress(progress);
        }
        TextView percent = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_progress"));
        if (percent != null) {
            // The percent uses integer division: progress 37 of max 120 gives 3700 / 120 = 30. A
            // max of 0 or less shows 0 and avoids dividing by zero. Neither the text nor the bar
            // is clamped, and progress times 100 must fit in an int.
            percent.setText(ResUtils.format(ResUtils.stringId("m4399_ope_support_progress_percent"),
                    max > 0 ? progress * 100 / max : 0));
        }
    }
}
