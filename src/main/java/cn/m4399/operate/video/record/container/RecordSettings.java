/*
 * Stores two recording preferences and shows a dialog to edit them. The duration is stored as a
 * string and parsed back, falling back to 30 when the text cannot be parsed. The audio flag
 * defaults to true but counts only while the microphone permission is granted. The dialog builds
 * one radio button per allowed length when its data is set up and writes each choice straight to
 * the preferences, so Done only closes it.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.ResUtils;

/**
 * The player's recording settings, kept in the preferences: how many seconds a highlight keeps
 * (the last N seconds of a "cut" recording; 30 unless changed) and whether the microphone is
 * recorded too.
 */
public class RecordSettings {
    private static final String KEY_MAX_DURATION = "record_max_duration";
    private static final String KEY_AUDIO = "record_audio_enabled";
    /**
     * The lengths the player can choose, in seconds.
     */
    private static final int[] DURATIONS = {15, 30, 60};
    private static final int DEFAULT_DURATION = 30;

    /**
     * @return the seconds a highlight keeps
     */
    public static int maxDuration() {
        try {
            // "60" gives 60, and text that does not parse, such as "abc", gives 30.
            return Integer.parseInt(Preferences.getString(KEY_MAX_DURATION, String.valueOf(DEFAULT_DURATION)));
        } catch (NumberFormatException e) {
            return DEFAULT_DURATION;
        }
    }

    /**
     * @return true when the player wants sound and the app may use the microphone
     */
    static boolean isAudioEnabled() {
        // The stored flag is read first, and the permission is checked on every call. Revoking the
        // permission in system settings turns sound off from the next call without changing the
        // stored flag.
        return Preferences.getBoolean(KEY_AUDIO, true)
                && ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the settings; each change is kept at once.
     */
    static void showSettingsDialog(Activity activity) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setTitleRes(ResUtils.stringId("m4399_record_settings_title"))
                .setWidth(ResUtils.dimenId("m4399_ope_dialog_width_304"))
                .setLayout(ResUtils.layout("m4399_record_settings_dialog"))
                .setPositiveButtonRes(ResUtils.stringId("m4399_action_done"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every change is already saved, so Done only dismisses the dialog.
                        dialog.dismiss();
                    }
                });
        new AbsActionDialog(activity, builder) {
            @Override
            protected void initData() {
                RadioGroup durations = (RadioGroup) findViewById(ResUtils.id("m4399_record_id_settings_durations"));
                // Read once, when the dialog is set up, to check the matching button.
                int current = maxDuration();
                for (final int seconds : DURATIONS) {
                    RadioButton option = new RadioButton(getContext());
                    // Distinct ids let the RadioGroup tell the buttons apart when it checks one
                    // and unchecks the others.
                    option.setId(View.generateViewId());
                    option.setText(ResUtils.format(ResUtils.stringId("m4399_record_settings_duration_item"), seconds));
                    option.setChecked(seconds == current);
                    option.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves at once; tapping the checked button again only writes the same
                            // value again.
                            Preferences.putString(KEY_MAX_DURATION, String.valueOf(seconds));
                        }
                    });
                    // Zero width with equal weight 1 makes the buttons share the group's space
                    // equally.
                    durations.addView(option, new RadioGroup.LayoutParams(0,
                            RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
                }

                final ImageView audioSwitch = (ImageView) findViewById(ResUtils.id("m4399_record_id_settings_audio_switch"));
                showAudioSwitch(audioSwitch);
                audioSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips only the stored flag, reading it with the same default of true, so
                        // the first tap on a never-saved flag turns it off. The permission is not
                        // asked for here.
                        Preferences.putBoolean(KEY_AUDIO, !Preferences.getBoolean(KEY_AUDIO, true));
                        showAudioSwitch(audioSwitch);
                    }
                });
            }
        }.show();
    }

    private static void showAudioSwitch(ImageView audioSwitch) {
        // The icon follows the stored flag alone, so it can show on while isAudioEnabled is false
        // because the permission is missing.
        audioSwitch.setImageResource(ResUtils.drawable(Preferences.getBoolean(KEY_AUDIO, true)
                ? "m4399_record_set_voice_switch_on" : "m4399_record_set_voice_switch_off"));
    }
}
