/*
 * Shows a loading dialog with a circular progress view and a background dimmed by the configured
 * transparency. It reports success through the callback once the active time tracked by
 * ActiveTimeTracker reaches config.last. Ticking starts in the constructor and stops either when
 * that threshold is reached or when the delayed dismiss finally runs. Its setup and every touch
 * are forwarded to the device verify manager, with the ANTI trigger.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.ball.FabController;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.dialog.LoadingDialog;
import cn.m4399.operate.provider.ActiveTimeTracker;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.progress.CircleProgress;

class AntiWaitDialog extends LoadingDialog {
    private ActiveTimeTracker ticker;
    private final PopupConfig config;
    private ActiveTimeTracker.AbsoluteTask tickerListener;
    private ImageView progressView;

    AntiWaitDialog(Activity act, PopupConfig config, final Callback<Void> callback) {
        super(act, config.content);
        this.config = config;

        // Ticking starts when the object is built, not when the dialog is shown.
        startTicking(callback);
    }

    @Override
    protected void initData() {
        progressView = (ImageView) findViewById(ResUtils.getId("m4399_id_iv_cpb"));
        setDimAmount(config.transparency);

        DeviceManager.getInstance()
                .getVerifyManager()
                .onTrigger(FabController.Trigger.ANTI);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, whether focus is gained or lost, so the progress view is
        // attached again each time.
        CircleProgress.attach(
                progressView,
                ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")),
                0
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DeviceManager.getInstance().getVerifyManager().onTouch(event);
        return super.onTouchEvent(event);
    }

    private void startTicking(final Callback<Void> callback) {
        // A config.last of 0 creates no tracker, so the callback is never called from here. A
        // non-null ticker keeps a second call from starting another tracker.
        if (ticker != null || config.last == 0) {
            return;
        }

        // Reports back once the configured waiting time has elapsed.
        ticker = new ActiveTimeTracker(1L);
        tickerListener = new ActiveTimeTracker.AbsoluteTask(config.last) {

            @Override
            public void onTick(boolean isFinish, long tick,
                               long sessionTime, long taskTimes) {
                // Stops the tracker before reporting so the callback fires once; with last set to
                // 30, it runs on the first tick whose sessionTime is 30 or more.
                if (sessionTime >= threshold) {
                    stopTicking();
                    callback.onResult(Result.SUCCESS);
                }
            }
        };

        ticker.addTickListener(tickerListener);
        ticker.startNow();
    }

    private void stopTicking() {
        // Both the threshold tick and the delayed dismiss call this, so a second call must do
        // nothing.
        if (ticker == null || tickerListener == null) {
            return;
        }

        ticker.stop();
        ticker.removeTickListener(tickerListener);
        ticker = null;
        tickerListener = null;
    }

    private void setDimAmount(float transparency) {
        final Window window = getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = transparency;
        window.setAttributes(lp);
    }

    @Override
    public void dismiss() {
        // The Handler uses the calling thread's looper. Ticking goes on during the 800 ms delay,
        // so the callback can still fire before the dialog closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTicking();
                AntiWaitDialog.super.dismiss();
            }
        }, 800);
    }
}
