/*
 * Walks the user from microphone permission to screen-capture consent before recording, using a
 * fragment with no view of its own. onCreate shows a one-time intro dialog per user, then
 * requestAudioPermission either asks for the microphone (request 1) or goes straight to the
 * capture prompt (request 2). onRequestPermissionsResult and onActivityResult carry the flow on: a
 * lasting denial opens a settings dialog that launches the app details screen (request 3),
 * reopened on return while the grant is missing. An accepted capture starts RecordService; the
 * other exits finish the host activity and mostly reopen the record menu.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.AbsFragment;
import cn.m4399.operate.video.record.sus.SuspensionManager;

/**
 * Check permission of audio before recording.
 */
public class RecordPermissionFragment extends AbsFragment {
    /**
     * Holds one entry; index 0 is the microphone permission used by every check, and the settings
     * dialog pairs its rows with this array by index, so it needs an entry for every row it shows.
     */
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Set by checkNeverAskAgain right after a request is sent, so it records whether no rationale
     * was due before the user answered; onRequestPermissionsResult compares it with a fresh check.
     */
    private boolean neverAskAgain;
    /**
     * Each row is {title string id, description string id, icon drawable id}, read by
     * addPermissionItem at indices 0, 1 and 2; row 0 is the microphone, row 1 the screen video.
     * The intro lists both rows, the settings dialog all but the last.
     */
    private final int[][] permissionItems = {
            {ResUtils.stringId("m4399_record_permission_audio_title"),
                    ResUtils.stringId("m4399_record_permission_audio_desc"),
                    ResUtils.drawable("m4399_record_permission_audio")},
            {ResUtils.stringId("m4399_record_permission_video_title"),
                    ResUtils.stringId("m4399_record_permission_video_desc"),
                    ResUtils.drawable("m4399_record_permission_video")}};
    /**
     * Delay before the record menu is reshown in onActivityResult: 0 unless the settings dialog
     * has been built, which sets it to 50 ms.
     */
    private int delayMs = 0;

    /**
     * Starts the flow as soon as the fragment is created; there is no view to wait for, since
     * onCreateView returns null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show the permission intro, or request the permission directly
        showPermissionIntro(getActivity());
    }

    /**
     * Stores and returns the inverse of shouldShowRequestPermissionRationale. That call is false
     * both before the first request and after a denial with don't ask again, so one result cannot
     * tell them apart; onRequestPermissionsResult needs it true both before and after the answer.
     */
    private boolean checkNeverAskAgain(Activity activity) {
        return neverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permissions[0]);
    }

    private void showPermissionIntro(final Activity activity) {
        // On first enter, show the intro before asking for permission.
        if (isFirstEnter()) {
            // The intro rows get no listener, so they are plain unclickable info; only the
            // positive button moves on to the permission request.
            final AbsDialog.Builder builder = new AbsDialog.Builder()
                    .setTitle(ResUtils.string("m4399_record_permission_open_title"))
                    .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                    .setLayout(ResUtils.layout("m4399_record_permission_set_dialog"))
                    .setPositiveButtonRes(ResUtils.string("m4399_record_suspension_pop_known"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Continues with the same path a later visit takes directly.
                                    requestAudioPermission(activity);
                                }
                            });

            new AbsActionDialog(activity, builder) {
                @Override
                protected void initData() {
                    LinearLayout container = findViewById(ResUtils.id("m4399_record_permission_item"));
                    for (int[] item : permissionItems) {
                        addPermissionItem(container, item, null, null);
                    }
                    // Closing the intro abandons the flow: the host activity is finished and the
                    // record menu is shown on the activity DeviceManager tracks.
                    bindClick(ResUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            activity.finish();
                            RecordDialogs.showRecordMenu(DeviceManager.getInstance().getActivity());
                        }
                    });
                }
            }.show();
        } else {
            requestAudioPermission(activity);
        }
    }


    /**
     * Reads the per-user flag (default true) and clears it at once, so the intro appears only on
     * the first call for each uid, even if the user then closes it. Example: uid 42 gets true
     * once, then false on every later visit.
     */
    private boolean isFirstEnter() {
        boolean firstEnter;
        String key = "key_first_enter_permission_" + DeviceManager.getInstance().getUser().uid;
        firstEnter = Preferences.getBoolean(key, true);
        if (firstEnter) {
            Preferences.putBoolean(key, false);
        }
        return firstEnter;
    }

    /**
     * Inflates one row into container and fills it from a permissionItems row. With a listener the
     * whole row is clickable and a switch image, tagged with the permission name, shows on or off
     * from hasAudioPermission; without one the row is made non-clickable and the switch keeps its
     * layout state.
     */
    private void addPermissionItem(LinearLayout container, int[] permissionItem,
                                   final String permission, final View.OnClickListener listener) {
        View permissionView = AppContext.inflate(
                ResUtils.layout("m4399_record_permission_item"));
        container.addView(permissionView);
        TextView title = permissionView.findViewById(ResUtils
                .id("m4399_record_id_micro_title"));
        title.setText(permissionItem[0]);
        TextView desc = permissionView.findViewById(ResUtils
                .id("m4399_record_id_micro_desc"));
        desc.setText(permissionItem[1]);
        ImageView icon = permissionView.findViewById(ResUtils
                .id("m4399_record_permission_iv_icon"));
        icon.setImageResource(permissionItem[2]);

        if (listener != null) {
            permissionView.setOnClickListener(listener);
            ImageView permissionSwitch = permissionView
                    .findViewById(ResUtils.id("m4399_record_id_micro_switch"));
            permissionSwitch.setVisibility(View.VISIBLE);
            permissionSwitch.setTag(permission);

            permissionSwitch.setBackgroundResource(ResUtils.drawable(hasAudioPermission(getActivity())
                    ? "m4399_record_set_voice_switch_on"
                    : "m4399_record_set_voice_switch_off"));
        } else {
            permissionView.setClickable(false);
        }
    }

    // Check AudioRecord

    /**
     * Determine whether we had audio permission granted,
     * by a real recording attempt below {@link Build.VERSION_CODES#M} and on blackshark devices
     */
    private boolean hasAudioPermission(Activity activity) {
        // On M and later the runtime grant decides, except on the brand named below, which falls
        // through to the same real capture test as older versions.
        try {
            if (DeviceInfo.sdkInt >= Build.VERSION_CODES.M &&
                    !Build.BRAND.equalsIgnoreCase("blackshark")) {
                final int result = ContextCompat.checkSelfPermission(activity, permissions[0]);
                return result == PackageManager.PERMISSION_GRANTED;
            }

            // Opens the microphone at 44100 Hz, stereo, 16-bit PCM with the smallest buffer
            // allowed for that format; if recording does not reach RECORDSTATE_RECORDING, the
            // permission counts as missing.
            int minBufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            // A start failure is only logged so the state read below gives the answer.
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            boolean permissible = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            // The test recorder is stopped and released before returning so it does not keep
            // holding the microphone.
            audioRecord.stop();
            audioRecord.release();
            return permissible;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while creating or testing the recorder counts as no permission.
        return false;
    }

    /**
     * Shown when the microphone stays denied with no rationale due. If the permission turned up
     * meanwhile it skips to the capture prompt; otherwise its rows each open the app details
     * settings with request 3.
     */
    private void showPermissionSettingsDialog(final Activity activity) {
        if (hasAudioPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }

        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .setTitle(ResUtils.string("m4399_record_permission_open_title"))
                .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .setLayout(ResUtils.layout("m4399_record_permission_set_dialog"));
        new AbsActionDialog(activity, builder) {
            @Override
            protected void initData() {
                // Marks that the user went through this dialog, so the later reshow of the record
                // menu waits 50 ms.
                delayMs = 50;
                LinearLayout container = findViewById(ResUtils.id("m4399_record_permission_item"));
                // permissions[i] is read per row, so the bound must stay within
                // permissions.length; with two rows and one permission, i runs only 0.
                for (int i = 0; i < permissionItems.length - 1; i++) {
                    addPermissionItem(container, permissionItems[i], permissions[i],
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                    // Open the app details settings.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                                    intent.setData(uri);
                                    // Started through the fragment so request 3 comes back to this
                                    // fragment's onActivityResult.
                                    RecordPermissionFragment.this.startActivityForResult(intent, 3);
                                }
                            });
                }
                setViewInvisible(ResUtils.id("m4399_record_set_margin"), true);
                bindClick(ResUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        activity.finish();
                        RecordDialogs.showRecordMenu(DeviceManager.getInstance().getActivity());
                    }
                });
            }
        }.show();
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initView() {
        // NONE
    }

    /**
     * Returns no view: the fragment only drives dialogs and system prompts, and getLayoutRes and
     * initView are left empty to match.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onHostFinish() {
        super.onHostFinish();

        // When the display rotation is 270 degrees the host's exit uses the slide-left animations
        // instead of the default transition.
        if (getActivity() != null &&
                getActivity().getWindowManager().getDefaultDisplay().getOrientation()
                        == Surface.ROTATION_270) {
            getActivity().overridePendingTransition(
                    ResUtils.anim("m4399_ope_support_slide_in_left"),
                    ResUtils.anim("m4399_ope_support_slide_out_left"));
        }
    }

    // Capture

    /**
     * Request permission to capture the screen.
     */
    private void requestScreenCapture(Activity activity) {
        // Launches the system screen-capture consent with request 2; its result code and data go
        // to RecordService in onActivityResult.
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) activity.getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 2);
    }

    private void requestAudioPermission(Activity activity) {
        // Does nothing when ActivityUtils does not report the activity as active.
        if (ActivityUtils.isActive(activity)) {
            // If get permission already.
            if (hasAudioPermission(activity)) {
                requestScreenCapture(activity);
            } else {
                // Request dangerous permission
                requestPermissions(permissions, 1);
            }
            // Runs after the asynchronous request is sent but before the user answers, so it
            // captures the rationale state from before this answer; it also runs when the
            // permission was already held.
            checkNeverAskAgain(activity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Activity activity = getActivity();
        // Returns early when the fragment is no longer attached to an activity.
        if (activity == null) {
            return;
        }

        final boolean settingsBack = requestCode == 3;
        // Coming back from settings still without the grant reopens the settings dialog and keeps
        // the activity open. Example: the user returns with the microphone granted; requestCode is
        // 3 but the check passes, so the else branch finishes the activity and reshows the menu
        // after 50 ms instead of prompting for capture.
        if (settingsBack && ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            showPermissionSettingsDialog(activity);
        } else {
            // Only an accepted capture prompt starts recording; a declined prompt or any other
            // return reopens the record menu after delayMs unless the suspension view is showing.
            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                RecordService.startWithPermission(activity, resultCode, data);
            } else if (!SuspensionManager.getInstance().isShowing()) {
                RecordManager.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecordDialogs.showRecordMenu(DeviceManager.getInstance().getActivity());
                    }
                }, delayMs);
            }
            // Every path through this branch ends the host activity.
            activity.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The parameter permissions shadows the field here; checkNeverAskAgain still reads the
        // field.
        if (requestCode == 1) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // grantAny ends true only if grantResults is non-empty and every entry is granted; an
            // empty array, as when the request is interrupted, leaves it false.
            boolean grantAny = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    grantAny = true;
                } else {
                    // All the permissions must be granted.
                    grantAny = false;
                    break;
                }
            }

            // A granted result is confirmed with hasAudioPermission, which on older versions and
            // the named brand means a real capture test.
            if (grantAny && hasAudioPermission(activity)) {
                requestScreenCapture(activity);
            } else {
                // Never ask again is ok
                if (neverAskAgain && checkNeverAskAgain(activity)) {
                    // Needs no rationale due both before the request and now. Example: a first
                    // ever denial gives true before but false now, since a rationale becomes due,
                    // so it finishes; a denial the system answers without prompting gives true
                    // both times, so settings open.
                    showPermissionSettingsDialog(activity);
                } else {
                    // Any other denial abandons the flow and returns to the record menu.
                    activity.finish();
                    RecordDialogs.showRecordMenu(DeviceManager.getInstance().getActivity());
                }
            }
        }
    }

}
