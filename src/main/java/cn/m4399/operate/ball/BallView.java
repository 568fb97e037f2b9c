/*
 * Draws the floating ball as a square icon view whose drawables, size and badge radius come from a
 * BallConfig filled by BallBuilder. The builder converts dp and sp defaults into pixels, can swap
 * the icon pair, and hands the config to a FloatBallView. Each setter changes one drawing state
 * and invalidates only when the value differs. onDraw then picks the normal or hidden icon,
 * applies the edge rotation and shift given by progress and direction, and paints the red badge.
 */
package cn.m4399.operate.ball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.util.ResUtils;

/**
 * The floating ball.
 */
@SuppressLint("ViewConstructor")
class BallView extends View {
    // Whether fab is hidden
    private boolean hidden;
    // Whether to show the red dot (new message reminder)
    private boolean showBadge;
    // Default transparency
    private int alpha = 255;

    // Whether it is being dragged
    private boolean dragging;
    // Rotation progress
    private float progress;
    // Rotation angle
    private int angle;

    // Size and icon settings
    final BallConfig style;
    // Rotation direction
    int direction = 1;

    /**
     * Used only to paint the badge circle.
     */
    private final Paint paint;

    BallView(Context ctx, BallConfig style) {
        super(ctx);

        this.style = style;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.sizes.margin);
    }

    static BallBuilder builder(Context ctx) {
        return new BallBuilder(ctx);
    }

    public int getSize() {
        return style.sizes.ballSize;
    }

    /**
     * When progress is unchanged the method returns early, so a new angle is ignored in that case.
     * A negative progress is stored but triggers no redraw.
     */
    void setRotationProgress(int angle, float progress) {
        if (progress == this.progress) {
            return;
        }

        dragging = false;
        this.progress = progress;

        if (angle != this.angle) {
            this.angle = angle;
        }

        if (progress >= 0) {
            invalidate();
        }
    }

    void setIconAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            invalidate();
        }
    }

    void setShowBadge(boolean showBadge) {
        if (this.showBadge != showBadge) {
            this.showBadge = showBadge;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int size = style.sizes.ballSize;
        final int radius = size / 2;
        // Rotate and shift the canvas by the progress
        if (progress > 0) {
            float x = radius;
            float y = radius;

            if (direction == 3) {
                canvas.rotate(angle, x, y * (1 - progress));
                canvas.translate(0, -radius * progress);
            } else if (direction == 1) {
                canvas.rotate(angle, x * (1 - progress), y);
                canvas.translate(-radius * progress, 0);
            } else if (direction == 2) {
                canvas.rotate(angle, x * (progress + 1), y);
                canvas.translate(radius * progress, 0);
            } else {
                canvas.translate(0, radius * progress);
            }
        }

        // Index 0 is the normal icon and 1 the hidden one, so the array must hold both.
        Drawable icon = style.icons.images[hidden ? 1 : 0];
        icon.setBounds(0, 0, size, size);
        icon.setAlpha(alpha);
        icon.draw(canvas);

        // Draw the red dot
        if (showBadge) {
            int cornerRadius = style.sizes.badgeRadius;
            paint.setColor(Color.RED);
            int dy = radius - cornerRadius;
            // 0.70710678118 is cos 45°, so the badge centre lies on the upper-left diagonal at
            // distance dy from the ball centre and the dot just touches the ball's edge. With
            // radius 60 and badge radius 8, dy is 52 and the centre is at about (23.2, 23.2).
            float hz = radius - dy * 0.70710678118f;
            float ne = radius - dy * 0.70710678118f;
            if (dragging && direction == 1) {
                hz = radius + (cornerRadius - radius + dy * 2 * progress) * 0.70710678118f;
            } else if (dragging && direction == 3) {
                ne = radius + (cornerRadius - radius + dy * 2 * progress) * 0.70710678118f;
            }
            canvas.drawCircle(hz, ne, cornerRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the view is always ballSize square.
        final int size = style.sizes.ballSize;
        setMeasuredDimension(size, size);
    }

    /**
     * Style values in px
     */
    static class BallConfig {
        final BallSizes sizes = new BallSizes();
        final BallIcons icons = new BallIcons();

        class BallSizes {
            int ballSize;
            int margin;
            int badgeRadius;
            /**
             * The builder defaults this to -1. It is separate from BallView.direction, which is
             * the value onDraw reads.
             */
            int direction;
        }

        class BallIcons {
            Drawable[] images;
        }
    }

    static class BallBuilder {
        private final Context context;
        private final BallConfig style;

        private BallBuilder(Context ctx) {
            this.context = ctx;
            this.style = new BallConfig();
            initDefaults();
        }

        private void initDefaults() {
            // dp and sp are the pixel sizes of one unit. On a density-2 screen with default font
            // scale both are 2, giving a 120 px ball, an 18 px margin and an 8 px badge radius.
            float dp = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            float sp = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

            style.sizes.ballSize = (int) (dp * 60);
            style.sizes.margin = (int) (sp * 9);
            style.sizes.badgeRadius = (int) (dp * 4);
            style.sizes.direction = -1;

            Drawable[] icons = new Drawable[2];
            icons[0] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_normal"));
            icons[1] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_hide"));
            style.icons.images = icons;
        }

        BallBuilder setDirection(int direction) {
            style.sizes.direction = direction;
            return this;
        }

        /**
         * Each call passes this builder's single BallConfig instance.
         */
        public FloatBallView build() {
            return new FloatBallView(context, style);
        }

        BallBuilder setIconStyle(int style) {
            Drawable[] icons = new Drawable[2];

            // Styles 1 to 3 load a different normal icon paired with one of the existing hidden
            // icons. Any other value keeps the current pair, so an unknown style leaves the
            // defaults in place.
            if (style == 1) {
                icons[0] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_normal"));
                icons[1] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_hide"));
            } else if (style == 2) {
                icons[0] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_three_normal"));
                icons[1] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_hide"));
            } else if (style == 3) {
                icons[0] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_four_normal"));
                icons[1] = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_hide"));
            } else {
                icons = this.style.icons.images;
            }

            this.style.icons.images = icons;

            return this;
        }
    }
}
