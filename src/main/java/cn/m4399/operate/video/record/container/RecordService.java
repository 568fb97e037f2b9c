/*
 * Runs recording as a started service driven by an integer action extra. Action 1 goes foreground,
 * turns the capture consent into a MediaProjection, prepares a ScreenRecorder and creates the
 * check executor; action 2 runs a storage check whose RecordStartCallback starts the recorder;
 * action 3 detaches the display surface and stops the MediaRecorder; action 4 releases everything
 * and stops the service. RecordManager.state goes to 2 once prepared and back to 1 in onDestroy,
 * which also writes a thumbnail and, when insufficientStorage was flagged, reports the saved size
 * in a dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Capture audio/video.
 */
public class RecordService extends Service {
    /**
     * Package-private so RecordStartCallback can start it; null until action 1 prepares it and
     * again after action 4 or onDestroy.
     */
    ScreenRecorder recorder;
    /**
     * Created by action 1 even when preparation fails; RecordStartCallback schedules the periodic
     * check on it, and actions 3, 4 and onDestroy shut it down.
     */
    ScheduledThreadPoolExecutor executor;
    /**
     * Set by StopOnFailureCallback before stopping the service; onDestroy then shows the storage
     * dialog.
     */
    boolean insufficientStorage;
    /**
     * Static, so the id passed to startForeground is the one onDestroy cancels.
     */
    private static int notificationId;
    /**
     * Obtained once from the consent result and reused until released.
     */
    private MediaProjection mediaProjection;
    /**
     * Non-null once ensureForeground has run, which also keeps the service from going foreground
     * twice.
     */
    private NotificationManager notificationManager;

    /**
     * Returns the RecordManager singleton that holds the shared state and record store.
     */
    final RecordManager getHost() {
        return RecordManager.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent when it restarts the service, in which case no action
        // runs.
        if (intent != null) {
            // A missing action extra reads as -1 and matches no branch, so the call only reaches
            // the base implementation.
            final int action = intent.getIntExtra("RecordService.KEY_ACTION", -1);
            if (action == 1) {
                boolean valid = startRecorder(intent);
                // start checking task to check recording's health
                executor = new ScheduledThreadPoolExecutor(1);
                // state 2 marks a prepared but not yet started recorder; RecordStartCallback moves
                // it to 3.
                if (valid) {
                    getHost().state = 2;
                }
            } else if (action == 2) {
                // The check reports through RecordStartCallback, and recording starts only there
                // on success.
                final StorageSpaceChecker checker = new StorageSpaceChecker();
                final Activity activity = DeviceManager.getInstance().getActivity();
                checker.checkStorage(
                        activity,
                        getHost().recordStore.getVideoDirectory(),
                        new RecordStartCallback(this, checker));
            } else if (action == 3) {
                // Pauses output while keeping the projection and recorder objects; failures, such
                // as a recorder that was never prepared, are only logged.
                try {
                    recorder.virtualDisplay.setSurface(null);
                    recorder.recorder.stop();
                    executor.shutdownNow();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } else if (action == 4) {
                // With no recorder there is nothing to release, but the service still stops
                // itself; onDestroy then skips its release block because recorder is null.
                if (recorder != null) {
                    recorder.stopRecording();
                    recorder = null;

                    mediaProjection.stop();
                    mediaProjection = null;
                    executor.shutdownNow();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the service to prepare capturing with the granted projection.
     */
    static void startWithPermission(Activity activity, int resultCode, Intent data) {
        // The consent result code and data travel as extras and are read back by obtainProjection.
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_PERMISSION_CODE", resultCode);
        intent.putExtra("RecordService.KEY_PERMISSION_DATA", data);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        startServiceCompat(activity, intent);
    }

    /**
     * content is HTML rendered through Html.fromHtml; the dialog cannot be cancelled from outside,
     * and both the button and the close icon only dismiss it.
     */
    private void showInsufficientStorageDialog(final Activity activity, final String content) {
        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
                .setLayout(ResUtils.layout("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable2(false)
                .setPositiveButtonRes(
                        ResUtils.string("m4399_record_insufficient_storage_space_positive_continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });


        new AbsActionDialog(activity, builder) {

            @Override
            protected void initData() {
                showCharSequence(ResUtils.id("m4399_record_id_check_content"),
                        Html.fromHtml(content));

                showText(ResUtils.id("m4399_record_id_check_tip"),
                        ResUtils.string("m4399_record_insufficient_storage_space_tip"));
                bindClick(ResUtils.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }.show();
    }

    /**
     * Start service compatible with API level 29+
     */
    static void startServiceCompat(Context ctx, Intent intent) {
        // On Q and later the service starts as a foreground service, which obliges it to call
        // startForeground soon; startRecorder does this first through ensureForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    /**
     * Maps the free-space check on the video directory to Result.SUCCESS or Result.FAILED and
     * hands it to callback on the calling thread.
     */
    final void checkAvailability(StorageSpaceChecker checker, Callback<Void> callback) {
        final Result<Void> result = checker
                .hasEnoughSpace(getHost().recordStore.getVideoDirectory()) ? Result.SUCCESS : Result.FAILED;
        callback.onResult(result);
    }

    private boolean startRecorder(Intent intent) {
        // Going foreground comes before the projection is obtained, as a service started with
        // startForegroundService must call startForeground promptly.
        ensureForeground();
        final MediaProjection projection = obtainProjection(intent);
        // A null projection returns false without stopping the service; a failure while preparing
        // the recorder stops it.
        if (projection != null) {
            try {
                recorder = new ScreenRecorder(getApplicationContext())
                        .setOutputPath(getHost().recordStore.getOrCreateVideoPath(true))
                        .prepareRecording(projection);
                // Errors during recording only toast and log the what and extra codes; the
                // recorder is not stopped here.
                recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        Navigator.toast(ResUtils.string("m4399_record_msg_error_recording"));
                        String msg = ResUtils
                                .format(ResUtils.string("m4399_record_msg_cap_error_recording"),
                                        what, extra);
                        Logger.error(msg);
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        return false;
    }

    private MediaProjection obtainProjection(Intent intent) {
        // Reads the extras put by startWithPermission only on the first call; later calls return
        // the cached projection.
        if (mediaProjection == null) {
            final Intent permissionData = intent.getParcelableExtra("RecordService.KEY_PERMISSION_DATA");
            final int permissionCode = intent.getIntExtra("RecordService.KEY_PERMISSION_CODE", -1);
            mediaProjection = ((MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(
                    permissionCode, permissionData);
        }
        return mediaProjection;
    }

    private void ensureForeground() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The default Notification is kept below O; on O and later it is replaced by one built
            // on its own channel.
            Notification notification = new Notification();
            CharSequence digitalName = getString(ResUtils.stringId("m4399_record_ntf_title_fallback"));
            // Get the label of this app.
            try {
                // Falls back to the string resource if the label lookup throws.
                digitalName = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignored) {
            }

            // Random id between [4399, 13397]
            notificationId = new Random().nextInt(8999) + 4399;
            // The channel id reuses the random notification id as text.
            final String channelId = String.valueOf(notificationId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Below O the blank notification goes to startForeground; the system gives it the app icon.
                notification = new Notification.Builder(this, channelId)
                        .setSmallIcon(ResUtils.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(digitalName)
                        .setContentText(getString(ResUtils.stringId("m4399_record_ntf_content")))
                        .build();
                NotificationChannel channel = new NotificationChannel(
                        channelId, digitalName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // Runs once per service instance, because notificationManager is now set and later
            // calls skip this block.
            startForeground(notificationId, notification);
        }
    }


    @Override
    public void onDestroy() {
        // release the resources
        if (recorder != null) {
            // The path is read before the recorder is dropped so it can drive the thumbnail and
            // the size lookup below.
            final String outputPath = recorder.outputPath;

            recorder.stopRecording();
            recorder = null;

            mediaProjection.stop();
            mediaProjection = null;
            executor.shutdownNow();

            // A thumbnail is made from the frame at time 0 only if the file can be read.
            if (FileUtils.isReadable(outputPath)) {
                getHost().recordStore.generateThumbnail(outputPath, 0);
            }

            if (insufficientStorage) {
                // After 400 ms the suspension view is dismissed and a dialog reports the size: 0
                // when the record store has no entry for this path, else the store's stats size.
                getHost().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SuspensionManager.getInstance().dismiss();

                        final long videoSize = getHost().recordStore.findRecord(outputPath) == null ?
                                0 : getHost().recordStore.getStats().getSize();

                        // The formatted size is wrapped in a coloured font tag and inserted into
                        // the content string.
                        String content = "<font color='#54ba3d'>"
                                + getHost().recordStore.formatSize(videoSize) + "</font>";

                        final Activity activity = DeviceManager.getInstance().getActivity();
                        showInsufficientStorageDialog(activity, getString(
                                ResUtils.stringId("m4399_record_insufficient_storage_space_content"),
                                content));
                    }
                }, 400);
            }
        }

        // Cancelling the stored id removes the foreground notification even when action 4 already
        // released the recorder.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }

        // state returns to 1 on every destruction, whatever stage the recording reached.
        getHost().state = 1;
    }
}
