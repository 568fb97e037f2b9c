/*
 * Draws a ring of fixed stroke width centred in its bounds: a 270-degree arc from the top and, in
 * the track style, a full ring beneath it at a quarter of the arc's alpha. attach puts a new
 * instance in an ImageView and spins the whole view with an endless linear rotation about its
 * centre. The drawable's alpha is kept in a field and multiplied into the colour's alpha on every
 * draw.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.m4399.operate.util.ResUtils;

/**
 * A turning ring that tells the user to wait: a three-quarter arc in the given colour, turning once
 * a second.
 */
public class CircleProgress extends android.graphics.drawable.Drawable {
    /**
     * The arc alone.
     */
    public static final int STYLE_ARC = 0;
    /**
     * The arc over a faint full ring (its track).
     */
    public static final int STYLE_TRACK = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int color;
    private final int style;
    private int alpha = 255;

    public CircleProgress(int color, int style) {
        this.color = color;
        this.style = style;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is fixed at construction, and draw reads it back to inset the oval.
        paint.setStrokeWidth(ResUtils.dpToPx(2.5f));
    }

    /**
     * Shows a turning ring in the image view; attaching again to the same view replaces the ring,
     * so the view keeps one.
     *
     * @param style {@link #STYLE_ARC} or {@link #STYLE_TRACK}
     */
    public static void attach(ImageView view, int color, int style) {
        if (view == null) {
            return;
        }
        // setImageDrawable and startAnimation each replace what the view held, so a second attach
        // leaves one ring and one rotation.
        view.setImageDrawable(new CircleProgress(color, style));
        RotateAnimation turn = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        view.startAnimation(turn);
    }

    public static void setup(ImageView view, int color, int style) {
        attach(view, color, style);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is centred on the oval's edge, so half its width is taken in to keep the ring
        // inside the bounds. With a 6 px stroke and bounds of 100×60, side is 60 and the oval runs
        // from (23,3) to (77,57).
        float inset = paint.getStrokeWidth() / 2;
        float side = Math.min(bounds.width(), bounds.height());
        oval.set(bounds.exactCenterX() - side / 2 + inset, bounds.exactCenterY() - side / 2 + inset,
                bounds.exactCenterX() + side / 2 - inset, bounds.exactCenterY() + side / 2 - inset);
        // setColor resets the paint's alpha to the colour's, so the combined alpha is set after
        // it. A colour alpha of 255 with setAlpha(128) gives 128 for the arc and 32 for the track.
        int shown = Color.alpha(color) * alpha / 255;
        paint.setColor(color);
        if (style == STYLE_TRACK) {
            paint.setAlpha(shown / 4);
            canvas.drawOval(oval, paint);
        }
        paint.setAlpha(shown);
        canvas.drawArc(oval, -90, 270, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return ResUtils.dpToPx(32);
    }

    @Override
    public int getIntrinsicHeight() {
        return ResUtils.dpToPx(32);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
