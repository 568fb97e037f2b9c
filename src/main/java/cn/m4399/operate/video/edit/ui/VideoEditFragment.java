/*
 * Video trimming screen: it plays the input file on a SurfaceView, lets the user pick a start and
 * end on a seek bar, and saves either the input or a clipped copy to the album. The player is
 * created when the surface appears and released when it goes away, with the position kept in
 * resumePosition for the next surface. Publishing, or exiting with a changed range and choosing to
 * clip, runs prepareClip, whose storage check, install and progress dialog steps are chained
 * through the Export callbacks in this package. An atomic lock lets one publish or exit flow run
 * at a time, and the finished flag lets finishEditing act only once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.AlbumUtils;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ScreenCaptureConfigLoader;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.component.BaseFragment;
import cn.m4399.operate.ffmpeg.FfmpegInstaller;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.StringUtils;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoEditFragment extends BaseFragment {
    /**
     * Main-thread handler for the progress-bar refresh loop and the delayed action unlock.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a publish or exit flow runs; tryLockAction fails while it is set, so repeated taps
     * are dropped until unlockAction.
     */
    private final AtomicBoolean actionLocked = new AtomicBoolean(false);
    /**
     * Flips to true on the first finishEditing call, so later calls from the save, error or exit
     * paths do nothing.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private FrameLayout videoContainer;
    private SurfaceView surfaceView;
    private FrameLayout tipsLayout;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;

    // Video state.
    private String inputPath;
    private String outputPath;
    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    /**
     * Playback position saved by releasePlayer and restored in onPrepared, so a recreated surface
     * resumes where the old player stopped.
     */
    private int resumePosition;
    /**
     * True from a start until the next pause or completion; the completion listener updates the UI
     * only when it is set.
     */
    private boolean playRequested;

    // Helpers.
    FfmpegInstaller ffmpegProcessor;
    /**
     * Package-visible, like ffmpegProcessor and lastClip, because ClipProgressDialog and the
     * Export callbacks read them directly.
     */
    VideoClipper clipper;
    /**
     * Parameters of the last clip that finished successfully, set by ExportCopyCallback;
     * prepareClip compares against it to skip an identical clip.
     */
    ClipParams lastClip;
    /**
     * Drives the animated seek toward the end position used by seekToPosition.
     */
    private ValueAnimator seekAnimator;

    @Override
    protected boolean init() {
        ffmpegProcessor = new FfmpegInstaller(getHostActivity());
        // If installWithProgress reports failure, the editor closes at once through finishEditing.
        ffmpegProcessor.installWithProgress(false, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!result.isSuccess()) {
                    finishEditing();
                }
            }
        });
        clipper = new VideoClipper();

        // Input and output paths come from the arguments under the keys input and output; clips
        // are written to outputPath.
        Bundle args = getArguments();
        inputPath = args.getString("input");
        outputPath = args.getString("output");
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.getLayoutId("m4399_ope_video_edit");
    }

    @Override
    protected void initViews() {
        videoContainer = (FrameLayout) findView(ResUtils.getViewId("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(ResUtils.getViewId("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResUtils.getViewId("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResUtils.getViewId("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResUtils.getViewId("m4399_ope_id_sb_seek_bar"));
        initSeekAnimator();

        setClick(ResUtils.getViewId("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitRequested();
            }
        });
        setClick(ResUtils.getViewId("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPublishClicked();
            }
        });
        // Tips start hidden with 40 dp margins. When they were never confirmed, the config is
        // fetched and the tips appear only if its text is valid.
        hideTips();
        if (!isTipsOkayed()) {
            loadTips();
        }
        setClick(ResUtils.getViewId("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTipsOkayed();
                hideTips();
            }
        });

        seekBar.setPath(inputPath);
        // Only changes flagged as coming from the user pause playback and seek; other changes
        // leave the player alone.
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onChanged(int value, boolean fromUser) {
                if (fromUser) {
                    pausePlayback();
                    seekToPosition(value);
                }
            }
        });

        // Tapping the video toggles play and pause; it does nothing until a player exists.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View view,
                    int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Comparing old and new bounds limits refitting to real size changes, since
                // updateVideoLayout itself resets the surface's layout params.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateVideoLayout();
                }
            }
        });
        // The player's lifetime follows the surface: it is built when the surface is created and
        // released when it is destroyed.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    preparePlayer(holder);
                } catch (Exception exp) {
                    Logger.error(exp);
                    showPlayError();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                pausePlayback();
                releasePlayer();
            }
        });
    }

    /**
     * Acts only on a playing player: pauses it, clears playRequested, stops the refresh loop and
     * fades the play button in.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playRequested = false;
            stopProgressUpdates();
            showPlayButton();
        }
    }

    private void startPlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // Within 100 ms of the seek bar's end, playback restarts from the selected start and
            // the player starts only once that seek completes. Example: start 2000, end 9000,
            // current 8950, so it seeks to 2000 first.
            if (isCurrentNearEnd()) {
                seekWithCallback(
                        seekBar.getStart(),
                        new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mediaPlayer) {
                                hidePlayButton();
                                VideoEditFragment.this.mediaPlayer.start();
                                playRequested = true;
                            }
                        }
                );
            } else {
                hidePlayButton();
                mediaPlayer.start();
                playRequested = true;
            }
            // The refresh loop starts straight away, even while the seek back to the start is
            // still pending.
            startProgressUpdates();
        }
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        // Fades the button in from transparent to opaque over 300 ms.
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(300);
        playButton.startAnimation(alpha);
    }

    private void hidePlayButton() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        playButton.setVisibility(View.INVISIBLE);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // The position is captured before reset and release so the next player can seek back
            // to it; nulling the field makes every other method treat the player as absent.
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private boolean isTipsOkayed() {
        // Stored flag that the user confirmed the tips; false until markTipsOkayed writes it.
        return Preferences.getBoolean("video_edit_tips_okayed", false);
    }

    private void markTipsOkayed() {
        Preferences.putBoolean("video_edit_tips_okayed", true);
    }

    private void loadTips() {
        // The fetch is asynchronous; a failed fetch or invalid tip text leaves the tips hidden.
        ScreenCaptureConfigLoader.fetchConfig(new Callback<ScreenCaptureConfigLoader.ScreenCaptureConfig>() {
            @Override
            public void onResult(Result<ScreenCaptureConfigLoader.ScreenCaptureConfig> result) {
                if (result.isSuccess()) {
                    String tips = result.getData().editTips;
                    if (StringUtils.isValid(tips)) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    private void showTips(String tips) {
        setText(ResUtils.getViewId("m4399_ope_id_tv_tips_text"), tips);
        tipsLayout.setVisibility(View.VISIBLE);
        // Showing tips shrinks the video container's margins to 16 dp top and 22 dp bottom;
        // hideTips sets both back to 40 dp.
        RelativeLayout.LayoutParams containerLayout =
                (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        containerLayout.topMargin = ResUtils.dp(16);
        containerLayout.bottomMargin = ResUtils.dp(22);
        videoContainer.setLayoutParams(containerLayout);
    }

    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams containerLayout =
                (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        containerLayout.topMargin = containerLayout.bottomMargin = ResUtils.dp(40);
        videoContainer.setLayoutParams(containerLayout);
    }

    /**
     * Builds a player on the given surface for inputPath and prepares it asynchronously;
     * onPrepared then sets the seek range and restores resumePosition.
     */
    private void preparePlayer(SurfaceHolder holder) throws Exception {
        mediaPlayer = new MediaPlayer();
        // AudioAttributes need API 21; older systems set the music stream type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mediaPlayer.setAudioAttributes(attrs);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setDisplay(holder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(inputPath);
        // Size reports feed updateVideoLayout so the surface keeps the video's aspect ratio.
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateVideoLayout();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Color.alpha(0) yields 0, the fully transparent colour, so the surface background
                // is cleared once the video is ready.
                surfaceView.setBackgroundColor(Color.alpha(0));
                // The seek bar range runs from 0 to the video's duration in milliseconds, so its
                // positions feed player seeks directly.
                seekBar.setRange(0, mediaPlayer.getDuration(), 1000);
                seekToPosition(resumePosition);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The UI is updated only when playback was started through startPlayback: the bar
                // is pinned to the end and the play button returns.
                if (playRequested) {
                    stopProgressUpdates();
                    seekBar.setProgress(seekBar.getEnd());
                    showPlayButton();
                    playRequested = false;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (Logger.isEnabled()) {
                    Logger.debug("video error: what %d, extra %d", what, extra);
                }
                showPlayError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.prepareAsync();
    }

    private void updateVideoLayout() {
        ViewGroup container = (ViewGroup) surfaceView.getParent();
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        // Either size is 0 until the video reports its size and the container is laid out;
        // returning early avoids dividing by zero.
        if (videoWidth == 0 || videoHeight == 0
                || containerWidth == 0 || containerHeight == 0) {
            return;
        }
        // Fit the video into the container, keeping its aspect ratio.
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // Cross-multiplying compares aspect ratios without division. Example: a 1920x1080 video in
        // a 1000x800 container gives 1536000 > 1080000, so width 1000 and height 1000*1080/1920 =
        // 562 with integer division.
        if (videoWidth * containerHeight > containerWidth * videoHeight) {
            params.width = containerWidth;
            params.height = containerWidth * videoHeight / videoWidth;
        } else {
            params.width = videoWidth * containerHeight / videoHeight;
            params.height = containerHeight;
        }
        surfaceView.setLayoutParams(params);
    }

    private void initSeekAnimator() {
        seekAnimator = new ValueAnimator();
        seekAnimator.setDuration(500);
        seekAnimator.setInterpolator(new DecelerateInterpolator());
        // Each frame seeks to the animated value with no completion listener, over 500 ms with
        // deceleration.
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekTo((Integer) animation.getAnimatedValue(), null);
            }
        });
    }

    private void seekWithCallback(
            int position, MediaPlayer.OnSeekCompleteListener listener) {
        // The animation is cancelled first because its frames call seekTo with a null listener,
        // which would replace this one before it fires.
        cancelSeekAnimation();
        seekTo(position, listener);
    }

    private void cancelSeekAnimation() {
        if (seekAnimator != null && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    private void seekTo(int position, MediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            // The listener is set on every seek, so passing null clears any earlier one and a
            // stale start-playback listener cannot fire on a later seek.
            mediaPlayer.setOnSeekCompleteListener(listener);
            // From API 26, SEEK_CLOSEST lands on the exact frame; plain seekTo may stop at a
            // nearby sync frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(position);
            }
        }
    }

    /**
     * Seeks to the given position. Seeking to the end is animated, starting at most 5 seconds
     * before the end.
     *
     * @param position The specified progress.
     */
    private void seekToPosition(int position) {
        // Any running animation is stopped first so its later frames don't override this seek.
        cancelSeekAnimation();
        if (mediaPlayer != null) {
            if (seekAnimator != null && position == seekBar.getEnd()) {
                int offset = 5000; // 5s
                // Example: end 20000 and current 12000 animate from 15000 to 20000; current 18000
                // animates from 18000 to 20000.
                int startPosition = Math.max(mediaPlayer.getCurrentPosition(), position - offset);
                seekAnimator.setIntValues(startPosition, position);
                seekAnimator.start();
            } else {
                seekTo(position, null);
            }
        }
    }

    private void startProgressUpdates() {
        // The refresher runs on the next main-loop pass and reschedules itself until the end is
        // reached.
        mainHandler.post(progressUpdater);
    }

    /**
     * Moves the bar to the player position while it is before the seek bar end, then stops
     * rescheduling.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int finalPosition = seekBar.getEnd();
                int current = mediaPlayer.getCurrentPosition();
                if (current < finalPosition) {
                    seekBar.setProgress(current);
                    // Refresh about every 33 ms, or sooner when the end is closer.
                    long passedTime = Math.min(33, finalPosition - current);
                    // Example: end 10000 and current 9980 give min(33, 20) = 20 ms, so the next
                    // run lands on the end.
                    mainHandler.postDelayed(this, passedTime);
                } else {
                    // A trimmed end pauses playback here; when the end is the full duration,
                    // playback completes on its own and the completion listener updates the UI.
                    if (finalPosition != mediaPlayer.getDuration()) {
                        pausePlayback();
                    }
                }
            }
        }
    };

    private void stopProgressUpdates() {
        mainHandler.removeCallbacks(progressUpdater);
    }

    private boolean isCurrentNearEnd() {
        return isNearEnd(seekBar.getCurrent());
    }

    private boolean isNearEnd(int current) {
        // Anything within 100 ms either side of the end counts: end 9000 and current 8920 is near,
        // 8850 is not.
        return Math.abs(current - seekBar.getEnd()) <= 100;
    }

    private void onPublishClicked() {
        // A second tap while a flow runs is ignored.
        if (!tryLockAction()) {
            return;
        }
        // With a changed range the clip is written to outputPath and that file is saved; otherwise
        // the input file is saved as it is.
        if (needsClip()) {
            prepareClip(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        saveToAlbum(outputPath);
                        // The lock is released 500 ms after saving starts, holding off repeated
                        // taps for that time; a failed clip unlocks at once.
                        VideoEditFragment.this.unlockAfter(500);
                    } else {
                        unlockAction();
                    }
                }
            });
        } else {
            saveToAlbum(inputPath);
            unlockAfter(500);
        }
    }

    private boolean needsClip() {
        // Clipping is needed when the seek bar reports a changed start or end.
        return seekBar.isStartChanged() || seekBar.isEndChanged();
    }

    private void unlockAfter(long millis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unlockAction();
            }
        }, millis);
    }

    private void prepareClip(Callback<Void> callback) {
        // Duration is end minus start in milliseconds: start 2000 and end 9000 give a 7000 ms
        // clip.
        ClipParams clipParams = new ClipParams(
                inputPath,
                seekBar.getStart(),
                seekBar.getEnd() - seekBar.getStart(),
                outputPath
        );
        // The same clip was already made, so there is no need to clip again.
        if (clipParams.equals(lastClip)) {
            callback.onResult(Result.SUCCESS);
            return;
        }
        // The required space is the source file size plus 50000000 bytes; a 120000000-byte source
        // needs 170000000 bytes in the output directory.
        long sourceLen = new File(inputPath).length();
        long needed = sourceLen + 50000000L;
        String outputDir = "" + new File(outputPath).getParent();
        // The result flows through ExportCheckCallback, ExportCutCallback, the progress dialog and
        // ExportCopyCallback before reaching callback.
        new StorageSpaceChecker(needed).checkStorage(getHostActivity(), outputDir,
                new ExportCheckCallback(this, clipParams, callback));
    }

    /**
     * Builds the progress dialog's layout, width, theme and title and shows a ClipProgressDialog,
     * which starts the clip as it initialises and reports to callback.
     */
    final void showClipProgress(ClipParams params, Callback<Void> callback) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_video_edit_progress_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setCancelable2(false)
                .setTitleRes(ResUtils.getStringId("m4399_ope_video_edit_progress_bar_dialog_title"));
        new ClipProgressDialog(this, getHostActivity(), builder, params, callback).show();
    }

    /**
     * Sends the duration as a string in a JSON extra with click event code 77; a JSON error is
     * only printed.
     */
    final void reportClipDuration(long duration) {
        try {
            JSONObject object = new JSONObject();
            object.put("duration", Long.toString(duration));
            ClickEventReporter.reportWithExtra(77, object.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    private void saveToAlbum(String videoPath) {
        // The editor closes only when AlbumUtils reports success; a failed save leaves it open.
        AlbumUtils.saveToAlbum(getHostActivity(), videoPath, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    finishEditing();
                }
            }
        });
    }

    private void finishEditing() {
        // compareAndSet makes the body run once even if save, error and exit paths all call it.
        if (finished.compareAndSet(false, true)) {
            pausePlayback();
            releasePlayer();
            // Playback is stopped and pending clips cancelled before install is called; finish
            // runs from its callback whatever the result.
            clipper.cancelAll();
            ffmpegProcessor.install(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    finish();
                }
            });
        }
    }

    private boolean tryLockAction() {
        // Returns true only for the caller that flips the lock from false to true.
        return actionLocked.compareAndSet(false, true);
    }

    private void unlockAction() {
        actionLocked.set(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setFragmentMode(1);
    }

    @Override
    public boolean onBackPressed() {
        // Back goes through the same exit flow as the back button and is always consumed.
        onExitRequested();
        return true;
    }

    private void onExitRequested() {
        if (!tryLockAction()) {
            return;
        }

        // Without a changed range the editor closes with no dialog.
        if (!needsClip()) {
            finishEditing();
            unlockAction();
            return;
        }

        // Otherwise a dialog offers three ways out: the negative button closes without clipping,
        // the positive button clips first, and the close icon only dismisses. Each path releases
        // the action lock.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_video_edit_exit_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setTitleRes(ResUtils.getStringId("m4399_ope_video_edit_exit_dialog_title"))
                .setCancelable2(false)
                .setNegativeButtonRes(
                        ResUtils.getStringId("m4399_ope_video_edit_exit_dialog_negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishEditing();
                                unlockAction();
                            }
                        })
                .setPositiveButtonRes(
                        ResUtils.getStringId("m4399_ope_video_edit_exit_dialog_positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                prepareClip(new Callback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        if (result.isSuccess()) {
                                            // Exit while trimmed: the clip is made and kept as a
                                            // draft, and the editor closes only if clipping
                                            // succeeded.
                                            RecordManager.getInstance().addVideo(outputPath);
                                            finishEditing();
                                        }
                                        // The lock is released whether or not clipping succeeded,
                                        // so a failed clip leaves the editor open and usable.
                                        unlockAction();
                                    }
                                });
                            }
                        });
        new AbsActionDialog(getHostActivity(), builder) {
            @Override
            protected void initData() {
                bindClick(ResUtils.getViewId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        unlockAction();
                    }
                });
            }
        }.show();
    }

    private void showPlayError() {
        // A play error ends the session: confirming the dialog calls finishEditing.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setTitleRes(ResUtils.getStringId("m4399_ope_video_edit_video_error_dialog_title"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setCancelable2(false)
                .setPositiveButtonRes(
                        ResUtils.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishEditing();
                            }
                        });
        new ConfirmDialog(getHostActivity(), builder,
                ResUtils.getStringId("m4399_ope_video_edit_video_error_dialog_message")).show();
    }

    /**
     * Value object for one clip request; equality on all four fields lets prepareClip skip a clip
     * identical to lastClip.
     */
    static class ClipParams {
        public final String inputPath;
        public final long startTime;
        public final long duration;
        public final String outputPath;

        public ClipParams(String input, long startTime, long duration, String output) {
            this.inputPath = input;
            this.startTime = startTime;
            this.duration = duration;
            this.outputPath = output;
        }

        @Override
        public boolean equals(Object other) {
            // instanceof is false for null, so comparing with an unset lastClip returns false.
            if (!(other instanceof ClipParams)) {
                return false;
            }
            ClipParams otherParams = (ClipParams) other;
            // TextUtils.equals treats two null paths as equal.
            return TextUtils.equals(inputPath, otherParams.inputPath)
                    && startTime == otherParams.startTime
                    && duration == otherParams.duration
                    && TextUtils.equals(outputPath, otherParams.outputPath);
        }
    }
}
