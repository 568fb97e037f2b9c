/*
 * Builds the slider captcha view in code and reports to the caller through a Listener. The slider
 * stays disabled until setCaptcha sets the loaded flag, which gates it in hideLoading, reset and
 * the release handler; startRefresh and showLoadError clear that flag again. Slider positions are
 * kept in the source picture's pixels, and scale turns them into on-screen offsets for the piece.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * The slider captcha: the background with the piece over it, a slider that moves the piece, and a
 * line to change the picture. Letting go of the slider reports the piece's position in the
 * picture's pixels; a status line over the picture tells of loading, failures and load errors (a
 * tap on a load error loads a new picture).
 */
public class BlockVerifyLayout extends LinearLayout {
    /**
     * Every picture is shown at this height; setCaptcha derives the scale from it, and the status
     * overlay covers the same area.
     */
    private static final int PICTURE_HEIGHT_DP = 160;

    private final ImageView backgroundView;
    private final ImageView pieceView;
    private final TextView statusView;
    private final SeekBar slider;
    private Listener listener;
    /**
     * Screen pixels per source-picture pixel, set by setCaptcha; it is 0 before then, which keeps
     * the piece at the left edge.
     */
    private float scale;
    /**
     * True only between setCaptcha and the next startRefresh or showLoadError.
     */
    private boolean loaded;

    public BlockVerifyLayout(Context context) {
        this(context, null);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        FrameLayout picture = new FrameLayout(context);
        backgroundView = new ImageView(context);
        // The background and the piece both sit at the frame's top-left, so a translationX of 0
        // lines the piece up with the picture's left edge.
        picture.addView(backgroundView, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        pieceView = new ImageView(context);
        picture.addView(pieceView, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // A tap on the status overlay asks for a new picture with isError true; the refresh line
        // further down asks with false.
        statusView = CaptchaViews.newStatusView(context, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefresh(true);
                }
            }
        });
        picture.addView(statusView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ResUtils.dp2px(PICTURE_HEIGHT_DP)));
        // The minimum height keeps the frame at picture height while no bitmap is set, so the
        // layout does not jump while loading.
        picture.setMinimumHeight(ResUtils.dp2px(PICTURE_HEIGHT_DP));
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        slider = new SeekBar(context);
        slider.setEnabled(false);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs for changes made in code, so setProgress(0) in reset and
                // startRefresh moves the piece back; with scale 2.0, progress 100 places the piece
                // 200 px to the right.
                pieceView.setTranslationX(progress * scale);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing reports the position once and disables the slider; the user cannot
                // slide again until reset, hideLoading or setCaptcha enables it.
                if (listener != null && loaded) {
                    seekBar.setEnabled(false);
                    // The value is in source pixels, not screen pixels, because the slider's max
                    // is the source width.
                    listener.onPositionChanged(seekBar.getProgress());
                }
            }
        });
        LayoutParams sliderParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sliderParams.topMargin = ResUtils.dp2px(16);
        addView(slider, sliderParams);

        TextView hint = new TextView(context);
        hint.setText(ResUtils.string("m4399_ope_verify_block_hint"));
        hint.setTextColor(ResUtils.color("m4399_ope_color_888888"));
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView refresh = CaptchaViews.newRefreshView(context, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
        refresh.setPadding(0, ResUtils.dp2px(12), 0, ResUtils.dp2px(12));
        LayoutParams refreshParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        refreshParams.gravity = Gravity.RIGHT;
        addView(refresh, refreshParams);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        CaptchaViews.showStatus(statusView, ResUtils.string("m4399_ope_loading"), false);
        slider.setEnabled(false);
    }

    public void hideLoading() {
        statusView.setVisibility(GONE);
        // The slider is enabled only when a picture is in place; after a load error or a refresh
        // it stays off.
        slider.setEnabled(loaded);
    }

    /**
     * The picture could not be loaded; a tap on the status loads another.
     */
    public void showLoadError() {
        // Clearing loaded also stops a release of the slider from reporting a stale position.
        loaded = false;
        CaptchaViews.showStatus(statusView, ResUtils.string("m4399_ope_verify_loading_fail_text"), true);
        slider.setEnabled(false);
    }

    /**
     * Clears the picture and the slider while a new picture loads.
     */
    public void startRefresh() {
        loaded = false;
        // The bitmaps are cleared, but scale keeps its last value until the next setCaptcha.
        backgroundView.setImageDrawable(null);
        pieceView.setImageDrawable(null);
        slider.setProgress(0);
        slider.setEnabled(false);
    }

    /**
     * Tells the user the piece was not in place. With refresh, a new picture is asked for after
     * 800 ms; without, the piece goes back to the start for another try.
     */
    public void showVerifyFailed(final boolean refresh) {
        CaptchaViews.showStatus(statusView, ResUtils.string("m4399_ope_verify_failed_text"), false);
        // The failure text stays up for 800 ms; reset then hides it, while the refresh path leaves
        // the status to the listener.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A refresh with no listener set falls back to reset, so the slider disabled by
                // the release is enabled again.
                if (refresh && listener != null) {
                    listener.onRefresh(true);
                } else {
                    reset();
                }
            }
        }, 800);
    }

    /**
     * Shows the picture at a fixed height, the piece scaled alike; the slider runs over the
     * picture's width in its own pixels.
     */
    public void setCaptcha(CaptchaData captcha) {
        int height = ResUtils.dp2px(PICTURE_HEIGHT_DP);
        // For example, 160 dp at density 3 is 480 px, so a 240 px tall background gives scale 2.0
        // and a 60 px tall piece is shown 120 px tall.
        scale = (float) height / captcha.backgroundImage.getHeight();
        Bitmap background = BitmapUtils.resize(captcha.backgroundImage, height);
        backgroundView.setImageBitmap(BitmapUtils.roundCorners(background, ResUtils.dp2px(4)));
        pieceView.setImageBitmap(BitmapUtils.resize(captcha.pieceImage,
                Math.max(1, Math.round(captcha.pieceImage.getHeight() * scale))));
        // With a 320 px wide source, positions run from 0 to 320 in source pixels, whatever the
        // on-screen size.
        slider.setMax(captcha.backgroundImage.getWidth());
        // loaded must be set before reset is called, so that reset enables the slider.
        loaded = true;
        reset();
    }

    /**
     * Puts the piece back at the start and lets the user slide again.
     */
    public void reset() {
        slider.setProgress(0);
        pieceView.setTranslationX(0);
        statusView.setVisibility(GONE);
        slider.setEnabled(loaded);
    }

    public interface Listener {
        /**
         * @param position the piece's left edge, in the picture's pixels
         */
        void onPositionChanged(int position);

        /**
         * @param isError whether the new picture replaces one that failed
         */
        void onRefresh(boolean isError);
    }
}
