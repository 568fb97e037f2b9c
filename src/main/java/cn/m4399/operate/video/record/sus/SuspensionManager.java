/*
 * Keeps at most one recording bar inside the current activity's content frame, through one shared
 * instance whose only state is barView. show always calls dismiss first, then inflates the bar,
 * starts its timer from the moment of showing, and wires its button to stopRecording with the
 * activity and mode captured at that time. stopRecording reads the video path before it interrupts
 * the record manager; for a plain recording it then schedules the share check a second later.
 * dismiss stops the timer and detaches the view.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.video.record.container.RecordManager;

/**
 * The small bar floating over the game while it records (layout
 * {@code m4399_record_suspension_view}): the time recorded so far and a button that ends the
 * recording. A highlight recording ("save on stop") keeps its last seconds on the button ("save");
 * a plain recording stops, its video is kept, and the share dialog opens for it.
 * <p>
 * The bar lies in the game activity's content view, so it needs no overlay permission; it goes
 * with that activity. Call it on the main thread.
 */
public class SuspensionManager {
    /**
     * Created eagerly; every caller shares it and so shares one barView, which is why show
     * replaces a bar rather than adding one.
     */
    private static final SuspensionManager INSTANCE = new SuspensionManager();
    /**
     * Time for the service to save the stopped video before its share dialog looks it up.
     */
    private static final long SHARE_DELAY_MS = 1000;

    /**
     * The attached bar, or null; isShowing looks only at this, so a bar whose activity has gone
     * still counts until dismiss clears it.
     */
    private View barView;

    private SuspensionManager() {
    }

    public static SuspensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the bar over the current game activity, in place of one already shown.
     *
     * @param saveOnStop true for a highlight recording, whose button saves its last seconds
     */
    public void show(final boolean saveOnStop) {
        // Runs before the activity check, so a show that fails still leaves no old bar behind.
        dismiss();
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (!ActivityUtils.isActive(activity)) {
            Logger.warn("no activity to show the recording bar on");
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated with content as parent but not attached, so the layout's own params resolve
        // against it; addView below attaches it with the params built here.
        View bar = LayoutInflater.from(activity).inflate(ResUtils.layout("m4399_record_suspension_view"), content, false);

        Chronometer time = (Chronometer) bar.findViewById(ResUtils.id("m4399_record_id_sus_time"));
        // The base is the moment of showing, so the timer reads 00:00 when the bar appears,
        // whatever was recorded before it.
        time.setBase(SystemClock.elapsedRealtime());
        time.start();

        TextView stop = (TextView) bar.findViewById(ResUtils.id("m4399_record_id_sus_stop"));
        stop.setText(ResUtils.stringId(saveOnStop ? "m4399_record_suspension_save" : "m4399_record_suspension_stop"));
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity and mode captured when this bar was shown, not whatever is
                // current at click time.
                stopRecording(activity, saveOnStop);
            }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        int margin = ResUtils.dp(16);
        // 16 dp on every side; with TOP|END gravity, the top and end margins are the ones that set
        // its place.
        lp.setMargins(margin, margin, margin, margin);
        content.addView(bar, lp);
        barView = bar;
    }

    /**
     * Ends the recording: the manager saves it (a highlight keeps its last seconds) and takes the
     * bar away. A plain recording then opens the share dialog for its video.
     */
    private void stopRecording(final Activity activity, boolean saveOnStop) {
        final RecordManager manager = RecordManager.getInstance();
        // Read before onInterrupted runs; a null path means no share check is scheduled.
        final String path = manager.recordStore.getOrCreateVideoPath(false);
        manager.onInterrupted(activity);
        // A highlight recording never opens the share dialog from here; only a plain one with a
        // path does.
        if (!saveOnStop && path != null) {
            manager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have finished during the delay, and the check is then
                    // skipped; either way the check's result is only logged.
                    if (ActivityUtils.isActive(activity)) {
                        manager.checkVideoFile(activity, path, new Callback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                Logger.debug("share of %s: %s", path, result);
                            }
                        });
                    }
                }
            }, SHARE_DELAY_MS);
        }
    }

    public void dismiss() {
        if (barView != null) {
            Chronometer time = (Chronometer) barView.findViewById(ResUtils.id("m4399_record_id_sus_time"));
            // Stopped explicitly, so the detached timer no longer ticks.
            time.stop();
            ViewGroup parent = (ViewGroup) barView.getParent();
            // The parent can already be null if the view was taken out elsewhere; barView is
            // cleared in both cases.
            if (parent != null) {
                parent.removeView(barView);
            }
            barView = null;
        }
    }

    public boolean isShowing() {
        return barView != null;
    }
}
