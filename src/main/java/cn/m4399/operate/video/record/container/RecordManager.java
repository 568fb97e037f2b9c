/*
 * Singleton that drives a screen-recording session. It opens the permission screen, keeps a
 * numeric state, sends action codes to RecordService, and stores or trims videos through
 * VideoStore. openContainer launches RecordPermissionFragment and registers SuspendCallbacks on
 * the application. Depending on state and saveOnStop, those callbacks resume recording, load
 * FFmpeg first, or treat a pause as an interruption. Imported videos have their duration read;
 * when one exceeds the configured maximum, only its tail of that length is cut into a new file.
 * Delayed work runs on a main-looper handler, and the menu dialogs also write state.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.ffmpeg.FfmpegInstaller;
import cn.m4399.operate.k5.db.ShareDialog;
import cn.m4399.operate.k5.db.VideoStore;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordManager {
    private static final RecordManager INSTANCE = new RecordManager();
    /**
     * Bound to the main looper, so delayed tasks run on the UI thread whichever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VideoStore recordStore;
    /**
     * Session state shared with the dialogs and callbacks; it starts at 1, and openContainer
     * proceeds only in 1 or 4.
     */
    int state;
    /**
     * Set by each accepted openContainer. It decides whether resume loads FFmpeg first and whether
     * an interruption imports the current file.
     */
    boolean saveOnStop;

    private ActivityLifecycleAdapter lifecycleCallbacks;

    private RecordManager() {
        recordStore = new VideoStore();
        state = 1;
    }

    /**
     * Registered on the Application, so the callbacks see every activity, not just the host.
     */
    private void registerLifecycleCallbacks(final Activity activity) {
        lifecycleCallbacks = new SuspendCallbacks(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Reacts to application-wide activity events on behalf of one host activity, holding the
     * manager and host as fields.
     */
    static class SuspendCallbacks extends ActivityLifecycleAdapter {
        final Activity hostActivity;
        final RecordManager manager;
        /**
         * Stops a second FFmpeg install from starting while one is pending; DynamicLoadCallback
         * clears it.
         */
        boolean loading;

        SuspendCallbacks(RecordManager manager, Activity activity) {
            this.manager = manager;
            this.hostActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Pausing any activity in state 4 dismisses the suspension and resets state to 1, so
            // the state 3 check below cannot also fire for the same pause.
            if (manager.state == 4) {
                SuspensionManager.getInstance().dismiss();

                manager.state = 1;
            }

            // Detect if the recording is abnormal interrupted.
            if (manager.state == 3) {
                manager.onInterrupted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only the host activity resuming in state 2 continues the session; other activities
            // are ignored.
            if (manager.state == 2
                    && activity.equals(hostActivity)) {
                if (manager.saveOnStop) {
                    // Need loading FFmpeg if save on stop.
                    if (!loading) {
                        loading = true;

                        new FfmpegInstaller(hostActivity)
                                .install(new DynamicLoadCallback(this));
                    }
                } else {
                    // Without save mode FFmpeg is not loaded, and recording resumes at once.
                    manager.resumeRecording(hostActivity);
                }
            }
        }

        static class DynamicLoadCallback implements Callback<Void> {
            final SuspendCallbacks owner;

            DynamicLoadCallback(SuspendCallbacks callbacks) {
                owner = callbacks;
            }

            @Override
            public void onResult(Result<Void> result) {
                // Cleared first, so a later resume can retry the install whatever the result.
                owner.loading = false;

                if (result.isSuccess()) {
                    owner.manager.resumeRecording(owner.hostActivity);
                    return;
                }

                // On failure the menu is shown again, the current video file is deleted, a toast
                // is shown and state returns to 1.
                RecordDialogs.showRecordMenu(owner.hostActivity);
                // Delete the video when ffmpeg loading error.
                FileUtils.deleteFile(
                        owner.manager.recordStore.getOrCreateVideoPath(false));
                Navigator.toast(ResUtils.string("m4399_record_container_sus_dynamic_load_failure"));
                owner.manager.state = 1;
            }
        }
    }

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    final void resumeRecording(final Activity activity) {
        // Runs 10 ms later on the main thread: shows the suspension with saveOnStop, then sends
        // action 2 to RecordService.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().show(saveOnStop);

                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10);
    }

    /**
     * Sets state 4, sends action 3, then 100 ms later reads the file's duration in ms. A missing
     * or unparseable duration leaves 0 and stops there with nothing reported. Otherwise event 74
     * gets the original duration and event 75 the duration after any cut, both through the same
     * JSON object.
     */
    public void importVideo(final Activity activity, final String path) {
        state = 4;

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, intent);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                long duration = 0;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(path);
                    String duration_s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    duration = Long.parseLong(duration_s);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (duration <= 0) {
                    return;
                }

                JSONObject data = new JSONObject();
                try {
                    data.put("duration", String.valueOf(duration));
                    ClickEventReporter.reportWithExtra(74, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // maxDuration is in seconds. At 30 s, a 45000 ms video is cut from 15000 ms for
                // 30000 ms, keeping its last 30 s, while a 20000 ms video only gets a thumbnail.
                long allowedMs = RecordSettings.maxDuration() * 1000L;
                if (duration > allowedMs) {
                    cutVideo(path, duration - allowedMs, allowedMs);
                } else {
                    recordStore.generateThumbnail(path, 0);
                }

                try {
                    data.put("duration", duration > allowedMs ? String.valueOf(allowedMs) : String.valueOf(duration));
                    ClickEventReporter.reportWithExtra(75, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public void checkVideoFile(final Activity activity, final String path, Callback<Void> callback) {
        ShareDialog.openForVideo(activity, path, callback);
    }

    /**
     * The output gets a fresh path from the store, and the cut starts 1 s later on the main
     * handler.
     */
    private void cutVideo(String inputPath, long start, long duration) {
        final String outputPath = recordStore.newVideoPath();
        postDelayed(new CutVideoTask(this, inputPath, start, duration, outputPath), 1000);
    }

    static class CutVideoTask implements Runnable {
        final RecordManager manager;
        final String path;
        final long start;
        final long length;
        final String outputPath;

        CutVideoTask(RecordManager manager, String path, long start, long length, String outputPath) {
            this.manager = manager;
            this.path = path;
            this.start = start;
            this.length = length;
            this.outputPath = outputPath;
        }

        @Override
        public void run() {
            // VideoClipper reports through CutCallback; this task carries the paths the callback
            // needs.
            VideoClipper.cut(path, start, length, outputPath, new CutCallback(this));
        }

        static class CutCallback implements Callback<Void> {
            final CutVideoTask owner;

            CutCallback(CutVideoTask task) {
                owner = task;
            }

            @Override
            public void onResult(Result<Void> result) {
                // Only a successful cut deletes the source file and adds a thumbnail for the
                // output; on failure nothing is done here.
                if (result.isSuccess()) {
                    // Remove original video file.
                    FileUtils.deleteFile(owner.path);
                    owner.manager.recordStore.generateThumbnail(
                            owner.outputPath,
                            2
                    );
                }
            }
        }
    }

    /**
     * fromMenu true deletes the current video file first. The callbacks are unregistered and the
     * service stopped only in state 3; other states do nothing more.
     */
    public void stopSuspended(Activity activity, boolean fromMenu) {
        if (fromMenu) {
            FileUtils.deleteFile(recordStore.getOrCreateVideoPath(false));
        }

        if (state == 3) {
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    public void openContainer(final Activity activity, boolean saveMode, boolean isFirstTime) {
        // Devices below API 21 get no container; MediaProjection starts at that level.
        if (!supportsRecording()) {
            return;
        }

        // A first-time open resets state to 1, so the in-progress check below passes for it.
        if (isFirstTime) {
            state = 1;
        }

        if (state != 1
                && state != 4) {
            // Already in progress.
            return;
        }

        // Taken from each accepted open and read later by the callbacks and onInterrupted.
        saveOnStop = saveMode;
        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME",
                ResUtils.style("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT",
                RecordPermissionFragment.class.getName());
        activity.startActivity(intent);

        // Hooks left from an earlier session are replaced, so they always follow the activity
        // that opened this container. stopSuspended also clears the field.
        if (lifecycleCallbacks != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        registerLifecycleCallbacks(activity);
    }

    public void postDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    public void addVideo(String path) {
        recordStore.generateThumbnail(path, 1);
    }

    /**
     * In state 3 with save mode, the current file is imported (state becomes 4) and action 4 is
     * sent 200 ms later; without save mode the session is stopped instead. Either way, state 3
     * shows a toast, and the suspension is dismissed in every state.
     */
    public void onInterrupted(final Activity activity) {
        if (state == 3) {
            if (saveOnStop) {
                importVideo(activity, recordStore.getOrCreateVideoPath(false));

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, RecordService.class);
                        intent.putExtra("RecordService.KEY_ACTION", 4);
                        RecordService.startServiceCompat(activity, intent);
                    }
                }, 200);
            } else {
                stopSuspended(activity, false);
            }
            Navigator.toast(ResUtils.string("m4399_record_suspension_interrupt_save"));
        }
        SuspensionManager.getInstance().dismiss();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Opens the record menu only after the storage check on the video directory succeeds.
     */
    public void verifyAndOpenMenu(final Activity activity) {
        new StorageSpaceChecker().checkStorage(
                activity,
                recordStore.getVideoDirectory(),
                new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            RecordDialogs.showRecordMenu(activity);
                        }
                    }
                });
    }

    public boolean supportsRecording() {
        return DeviceInfo.sdkInt >= 21;
    }

    /**
     * Shows the suspension in save mode, then sends action 1 and, with the same intent
     * re-labelled, action 2.
     */
    public void startRecordingService(Activity activity) {
        SuspensionManager.getInstance().show(true);

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, intent);

        intent.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, intent);
    }
}
