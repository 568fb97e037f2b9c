/*
 * Loading dialog that starts a video clip as soon as it initialises and shows its progress. The
 * fragment's clipper runs the clip described by the parameters and reports to a
 * ClipProgressListener, which moves the bar and finally hands the outcome to the stored callback.
 * The cancel button cancels the returned task, and the cancelled field is state shared with that
 * listener.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.dialog.LoadingDialog;

class ClipProgressDialog extends LoadingDialog {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipParams params;
    final Callback callback;
    boolean cancelled = false;

    ClipProgressDialog(
            VideoEditFragment fragment,
            Activity activity, AbsDialog.Builder builder,
            VideoEditFragment.ClipParams params,
            Callback callback) {
        super(activity, builder);
        this.fragment = fragment;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected void initData() {
        super.initData();

        // A maximum of 10000 gives the listener fine steps: a fraction of 0.25 becomes progress
        // 2500.
        setMax(10000);
        setProgress(0);

        VideoClipper clipper = fragment.clipper;
        FfmpegTask task = clipper.clip(
                params.inputPath,
                params.startTime,
                params.duration,
                params.outputPath,
                new ClipProgressListener(this));
        bindClick(ResUtils.getViewId("m4399_ope_id_btn_cancel"), new CancelClickListener(this, task));
    }
}
