/*
 * Shows a close area as its own window near the bottom of the screen and reports whether a point
 * lies over it. The view is added to the WindowManager on the first show() and stays attached
 * through hide(), which only makes it gone and transparent; detach() removes it. checkHover()
 * flips the hovered state, and onDraw reads it to pick the text, icon and colour. The screen size,
 * taken from the constructor or setScreenSize(), drives both the window position and the hover
 * box.
 */
package cn.m4399.operate.ball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.util.ResUtils;

/**
 * The recycle-bin for the floating ball.
 */
@SuppressLint("ViewConstructor")
class TrashView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF rect = new RectF();
    private final TrashConfig style = new TrashConfig();

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;

    /**
     * These sizes are used for placement, measuring and hit testing.
     */
    private int screenWidth, screenHeight;
    /**
     * hovered selects the drawing state, shown tracks visibility, and attached tracks whether the
     * view is in the window manager.
     */
    private boolean hovered, shown, attached;

    TrashView(Context context) {
        super(context);

        initStyle();

        this.params = WindowParams.createLayoutParams(context);
        // The window passes touches through to whatever lies beneath it.
        this.params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> size = WindowParams.getWindowSize(context);
        screenWidth = size.first;
        screenHeight = size.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.sizes.textSize);
    }

    private void updateLayout(boolean layoutChanged) {
        if (!attached || layoutChanged) {
            WindowManager.LayoutParams wl = params;
            wl.x = 0;
            // Places the window a margin above the screen bottom. With density 2 and a 1920 px
            // screen, 1920 - 120 - 46 gives y = 1754.
            wl.y = screenHeight - style.sizes.width - style.sizes.margin;

            if (!attached) {
                attached = true;
                try {
                    windowManager.addView(this, wl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    windowManager.updateViewLayout(this, wl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initStyle() {
        float dp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        float sp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        style.colors.normalColor = 0xFFFFFFFF;
        style.colors.hoverColor = ResUtils.getColor(ResUtils.colorId("m4399_color_primary"));
        // width is the bar's vertical thickness, which onMeasure uses as the view height. height
        // is the width of the drawn rounded box. offset shifts the point tested in checkHover.
        style.sizes.width = (int) (dp * 60);
        style.sizes.height = (int) (dp * 280);
        style.sizes.margin = (int) (dp * 23);
        style.sizes.textSize = (int) (sp * 14);
        style.sizes.offset = (int) (dp * 30);
        style.labels.text = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_area_content"));
        style.labels.hoverText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_area_content_in"));
        style.labels.icon = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_rubbish"));
        style.labels.hoverIcon = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_rubbish_in"));
    }

    /**
     * updateLayout(false) attaches the view the first time and does nothing otherwise; a view not
     * yet shown is then made visible, so the first call shows it and a later hide() removes it.
     */
    void show() {
        updateLayout(false);
        if (!shown) {
            shown = true;
            this.setVisibility(View.VISIBLE);
            params.alpha = 1;
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void checkHover(int x, int y) {
        // Tests the point, shifted by offset, against a box that is centred horizontally, height
        // wide, and spans the view's height above the bottom margin. On a 1080 px screen at dp 2
        // (height 560, offset 60), x + 60 must lie strictly between 260 and 820, so x runs from
        // 201 to 759. Before layout, getHeight() is 0, the vertical range is empty, and nothing
        // hovers.
        boolean newHoverState = ((x + this.style.sizes.offset) > (screenWidth - this.style.sizes.height) / 2
                && (x + this.style.sizes.offset) < (screenWidth + this.style.sizes.height) / 2
                && (y + this.style.sizes.offset) > (screenHeight - getHeight() - this.style.sizes.margin)
                && (y + this.style.sizes.offset) < (screenHeight - this.style.sizes.margin));

        // Redraws only when the hover state flips.
        if (newHoverState != hovered) {
            hovered = newHoverState;
            invalidate();
        }
    }

    void detach() {
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;

        // While the view is hidden or detached, only the stored size changes. A later show() of an
        // attached view does not reposition it.
        if (attached && shown) {
            updateLayout(true);
        }
    }

    void hide() {
        if (shown) {
            shown = false;
            this.setVisibility(View.GONE);
            // The view stays attached; only its visibility and window alpha change, and show()
            // reverses both.
            params.alpha = 0;
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean isHovering() {
        return hovered;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(ResUtils.getColor(ResUtils.colorId("m4399_ope_color_fab_gc_black")));
        // 179 of 255 gives the background about 70% opacity; alpha goes back to 255 before the
        // text is drawn.
        paint.setAlpha(179);

        // The corner radius is one eighth of the bar thickness, so 120 px gives 15.
        float radius = style.sizes.width >> 3;
        rect.set(
                (getWidth() - style.sizes.height) / 2.0f,
                0,
                (getWidth() + style.sizes.height) / 2.0f,
                getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setAlpha(255);

        Paint.FontMetrics font = paint.getFontMetrics();
        int centerY = getHeight() / 2;
        // This baseline centres the text vertically. Ascent is negative, so subtracting half of
        // descent plus ascent moves the baseline below the centre line.
        int y = (int) (centerY - (font.descent + font.ascent) / 2);

        final int margin = style.sizes.textSize;
        final String text = hovered ? style.labels.hoverText : style.labels.text;
        Drawable icon = hovered ? style.labels.hoverIcon : style.labels.icon;
        int color = hovered ? style.colors.hoverColor : style.colors.normalColor;
        paint.setColor(color);
        // The text's centre sits half the text size right of the view's middle, which leaves room
        // for the icon.
        canvas.drawText(text, (margin + getWidth()) >> 1, y, paint);

        int textWidth = (int) paint.measureText(text);
        // This is where the text's left edge would be if it were centred at the middle. The 20 dp
        // icon ends here, so icon and text are separated by half the text size, 14 px when
        // textSize is 28.
        int xOffset = getWidth() / 2 - textWidth / 2;

        // Icon left of the text, centered vertically.
        icon.setBounds(
                xOffset - ResUtils.dpToPx(20f),
                centerY - ResUtils.dpToPx(10f),
                xOffset,
                centerY + ResUtils.dpToPx(10f));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Measures the view screenWidth wide and style width tall, reusing the width mode for both
        // specs.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(screenWidth, widthMode),
                MeasureSpec.makeMeasureSpec(style.sizes.width, widthMode));
    }

    private static class TrashConfig {
        final TrashColors colors = new TrashColors();
        final TrashSizes sizes = new TrashSizes();
        final TrashLabels labels = new TrashLabels();

        class TrashColors {
            int normalColor;
            int hoverColor;
        }

        class TrashSizes {
            int width;
            int height;
            int margin;
            int textSize;
            int offset;
        }

        class TrashLabels {
            String text;
            String hoverText;
            Drawable icon;
            Drawable hoverIcon;
        }
    }
}
