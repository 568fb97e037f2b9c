/*
 * Lays out the click captcha and turns taps on its picture into ordered points the host submits.
 * The host drives it through the public state calls: showLoading or startRefresh while a picture
 * loads, setCaptcha when one arrives, then showVerifyFailed or showLoadError as the check answers.
 * The Listener hears refresh taps and the confirmed points. The flag loaded gates the recording of
 * taps, and the list points and the numbered marks are always cleared together, so the marks match
 * the list.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The click captcha: a hint naming what to tap, the picture, and a line with "change picture" and
 * "confirm". Each tap on the picture is marked with its number and kept in the picture's frame of
 * 544 x 306, the size the check is told; confirm reports the taps in order.
 */
public class ClickVerifyLayout extends LinearLayout {
    /**
     * The frame the points are scaled to, whatever size the picture is drawn at.
     */
    private static final int FRAME_WIDTH = 544;
    private static final int FRAME_HEIGHT = 306;

    private final TextView hintView;
    private final ImageView pictureView;
    private final FrameLayout marksView;
    private final TextView statusView;
    private final Button confirmButton;
    /**
     * Taps in frame units, in the order made; the number on each mark is its position in this list
     * plus one.
     */
    private final List<Pair<Integer, Integer>> points = new ArrayList<>();
    private Listener listener;
    /**
     * True only between setCaptcha and the next refresh, load error or failed check; taps made
     * while it is false are ignored.
     */
    private boolean loaded;

    public ClickVerifyLayout(Context context) {
        this(context, null);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        hintView = new TextView(context);
        hintView.setTextColor(ResUtils.color("m4399_ope_color_333333"));
        hintView.setPadding(0, 0, 0, ResUtils.dp2px(10));
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout picture = new FrameLayout(context);
        pictureView = new ImageView(context);
        pictureView.setAdjustViewBounds(true);
        // FIT_XY stretches the bitmap over the whole view, so the view's width and height map
        // straight onto the 544 x 306 frame used in addPoint.
        pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
        pictureView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift of a finger counts, so a tap records one point; presses and moves
                // are dropped.
                if (event.getAction() == MotionEvent.ACTION_UP && loaded) {
                    addPoint(event.getX(), event.getY());
                }
                // Consuming every event, including the down, is what lets the later ACTION_UP
                // reach this listener.
                return true;
            }
        });
        picture.addView(pictureView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Added after the picture so the marks draw on top of it; it spans the same frame, so tap
        // coordinates on the picture are also positions in this layer.
        marksView = new FrameLayout(context);
        picture.addView(marksView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added last, over the picture and the marks; its tap asks for a new picture after a load
        // error.
        statusView = CaptchaViews.newStatusView(context, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefresh(true);
                }
            }
        });
        picture.addView(statusView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Keeps room for the status line while no picture gives the frame a height.
        picture.setMinimumHeight(ResUtils.dp2px(160));
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView refresh = CaptchaViews.newRefreshView(context, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // false marks a refresh the user asked for, as opposed to one that replaces a
                    // failed picture.
                    listener.onRefresh(false);
                }
            }
        });
        actions.addView(refresh, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        confirmButton = new Button(context);
        confirmButton.setText(ResUtils.string("m4399_action_confirm"));
        // Stays off until the first tap; addPoint turns it on and clearPoints turns it off.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !points.isEmpty()) {
                    // Disabled before reporting so a second tap can't submit the same points
                    // twice; the list is copied so later clears don't change what the listener
                    // got.
                    confirmButton.setEnabled(false);
                    listener.onSubmitPoints(new ArrayList<>(points));
                }
            }
        });
        actions.addView(confirmButton,
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams actionsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = ResUtils.dp2px(12);
        addView(actions, actionsParams);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the tap in the picture's frame and marks it with its number where it was made.
     */
    private void addPoint(float x, float y) {
        int width = pictureView.getWidth();
        int height = pictureView.getHeight();
        // Before the picture is laid out there is no size to scale by, so the tap is dropped and
        // neither a point nor a mark is added.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Scales view pixels to the frame. E.g. with a view of 272 x 153 px and a tap at (136,
        // 76.5): 136 * 544 / 272 = 272 and 76.5 * 306 / 153 = 153, so the point is (272, 153).
        points.add(new Pair<>(Math.round(x * FRAME_WIDTH / width), Math.round(y * FRAME_HEIGHT / height)));

        int size = ResUtils.dp2px(24);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ResUtils.color("m4399_ope_color_primary"));
        TextView mark = new TextView(getContext());
        mark.setText(String.valueOf(points.size()));
        mark.setTextColor(ResUtils.color("m4399_ope_color_ffffff"));
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(dot);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // Margins are in view pixels, not frame units, and subtract half the size so the 24 dp dot
        // is centred on the tap; a tap near the left or top edge gives a negative margin.
        params.leftMargin = Math.round(x) - size / 2;
        params.topMargin = Math.round(y) - size / 2;
        marksView.addView(mark, params);
        // One tap is enough to allow confirming.
        confirmButton.setEnabled(true);
    }

    public void showLoading() {
        CaptchaViews.showStatus(statusView, ResUtils.string("m4399_ope_loading"), false);
        confirmButton.setEnabled(false);
    }

    public void hideLoading() {
        statusView.setVisibility(GONE);
        // Confirm comes back only if a picture is shown and taps are already kept.
        confirmButton.setEnabled(loaded && !points.isEmpty());
    }

    /**
     * The picture could not be loaded; a tap on the status loads another.
     */
    public void showLoadError() {
        // Clearing loaded stops further taps from counting; the taps already kept stay until
        // startRefresh or setCaptcha clears them.
        loaded = false;
        CaptchaViews.showStatus(statusView, ResUtils.string("m4399_ope_verify_loading_fail_text"), true);
        confirmButton.setEnabled(false);
    }

    /**
     * Clears the picture and the taps while a new picture loads.
     */
    public void startRefresh() {
        loaded = false;
        // Drops the old bitmap so the previous picture is neither seen nor tapped while the next
        // one loads.
        pictureView.setImageDrawable(null);
        clearPoints();
    }

    /**
     * Tells the user the taps were wrong; the caller loads a new picture.
     */
    public void showVerifyFailed() {
        // The wrong taps and their marks stay under the message until startRefresh or setCaptcha
        // clears them.
        loaded = false;
        CaptchaViews.showStatus(statusView, ResUtils.string("m4399_ope_verify_failed_text"), false);
        confirmButton.setEnabled(false);
    }

    public void setCaptcha(Bitmap captcha, String hint) {
        pictureView.setImageBitmap(captcha);
        hintView.setText(hint);
        loaded = true;
        // reset clears the taps from the previous picture and hides any status, so the new picture
        // starts with no marks and confirm off.
        reset();
    }

    /**
     * Forgets the taps and lets the user tap again.
     */
    public void reset() {
        clearPoints();
        // clearPoints has already disabled confirm; the first new tap enables it again.
        statusView.setVisibility(GONE);
    }

    private void clearPoints() {
        points.clear();
        marksView.removeAllViews();
        confirmButton.setEnabled(false);
    }

    public interface Listener {
        /**
         * @param isError whether the new picture replaces one that failed
         */
        void onRefresh(boolean isError);

        /**
         * @param points the taps in order, in the picture's frame of 544 x 306
         */
        void onSubmitPoints(List<Pair<Integer, Integer>> points);
    }
}
