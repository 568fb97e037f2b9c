/*
 * Draws a tip bubble with a pointing arrow, an optional title, word-wrapped content with an
 * optional link text, a close icon and a "next" counter. The Builder fills a Style from display
 * metrics, and the owner sets the arrow side and position in Placement before layout. The static
 * layoutLines and computeTitleOffset store wrapped lines and block sizes on the model, which
 * measureHeight and onDraw read later. onDraw stacks its parts with the shared cursorY and records
 * hit rectangles that onTouchEvent tests. Subclasses must supply getCount, hasMore and isLastTip,
 * and may react through dismissAction and showNext.
 */
package cn.m4399.operate.ball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

// 箭头所在的边：1 左，2 右，3 上，4 下。
@SuppressLint("ViewConstructor")
class BallPopView extends View {
    final BallPopView.Style style;

    /**
     * Set from outside through setScale and setEdge before drawing; its insets shrink the bubble
     * on the arrow side, and its scale fractions place the arrow tip.
     */
    final Placement placement;
    private final RectF bubbleRect = new RectF();
    private final Path arrowPath = new Path();
    private final Rect mainRect = new Rect();
    private final Rect lookRect = new Rect();
    private final Rect nextRect = new Rect();
    // FAB 提示内容。
    PopHelper.PopMessage model;
    /**
     * One Paint is reused for every element; each draw step resets color, alpha and text size
     * through the set*Paint helpers, so those calls must stay ahead of each use.
     */
    final Paint paint;
    private PopHelper.ActionListener listener;

    /**
     * These are static and set by every constructor; appendLookText reads lookText, so it relies
     * on a BallPopView having been built first.
     */
    private static String nextText;
    private static String lookText;
    /**
     * Running vertical position during onDraw: reset to padding plus the top inset, then read and
     * advanced by drawTitle, drawLines and drawCounter in turn.
     */
    private int cursorY;

    BallPopView(Context context, Style style) {
        super(context);

        this.style = style;
        this.placement = new Placement();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        nextText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_next"));
        lookText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_click_look"));
    }

    private void setupTextPaint() {
        paint.setTextSize(style.dimens.textSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    static Builder createBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Fills the rounded bubble inside the placement insets, then a triangle whose tip touches the
     * view edge named by placement.edge and whose base lies arrowSize inward, spanning
     * arrowDiagonal. For edge 3 with arrowSize 8 and arrowDiagonal 11, the tip is at
     * (width*scaleX, 0) and the base runs from x-5 to x+5 at y 8.
     */
    private void drawArrow(Canvas canvas) {
        float cs, ce, ss, se;

        resetArrowPaint();

        bubbleRect.set(placement.left, placement.top,
                getWidth() - placement.right, getHeight() - placement.bottom);
        canvas.drawRoundRect(bubbleRect, style.dimens.arrowSize, style.dimens.arrowSize, paint);

        // 箭头尖端的位置。
        float px = getWidth() * placement.scaleX;
        // On the top and bottom edges only px from scaleX is kept, and on the left and right edges
        // only py from scaleY, because the other coordinate is overwritten below.
        float py = getHeight() * placement.scaleY;
        if (placement.edge == 2) { // 绘制右边的箭头
            px = getWidth();
            cs = px - style.dimens.arrowSize;
            ce = cs;
            se = py + (style.dimens.arrowDiagonal >> 1);
            ss = py - (style.dimens.arrowDiagonal >> 1);
        } else if (placement.edge == 1) { // 绘制左边的箭头
            px = 0;
            cs = style.dimens.arrowSize;
            ce = cs;
            ss = py - (style.dimens.arrowDiagonal >> 1);
            se = py + (style.dimens.arrowDiagonal >> 1);
        } else if (placement.edge == 3) { // 绘制上边的箭头
            py = 0;
            se = style.dimens.arrowSize;
            ss = se;
            cs = px - (style.dimens.arrowDiagonal >> 1);
            ce = px + (style.dimens.arrowDiagonal >> 1);
        } else { // 绘制下边的箭头
            py = getHeight();
            ss = py - style.dimens.arrowSize;
            se = ss;
            cs = px - (style.dimens.arrowDiagonal >> 1);
            ce = px + (style.dimens.arrowDiagonal >> 1);
        }

        arrowPath.reset();
        arrowPath.moveTo(px, py);
        arrowPath.lineTo(cs, ss);
        arrowPath.lineTo(ce, se);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }

    /**
     * Wraps the content into model.lines and stores sizes on the model: width gets one text row
     * plus a gap, which contentHeight adds for the counter, and offsetX gets the line block
     * height. For n lines that is n rows plus n-1 gaps: 3 lines with textSize 12 and iconGap 8
     * give 36 + 16 = 52. The paint's current text size drives the wrapping, so the line paint must
     * be set first.
     */
    static void layoutLines(PopHelper.PopMessage model, Paint paint, Style.Dimens dimens) {
        String[] lines;

        lines = model.showLink ? appendLookText(model, paint, dimens.textWidth) :
                splitText(model, paint, dimens.textWidth);
        model.lines = lines;
        int cols = lines.length;
        int gap;
        int width = dimens.textSize + dimens.iconGap;
        int height = (gap = dimens.iconGap) * (cols - 1) + cols * dimens.textSize;
        model.width = width;
        model.offsetX = height;
    }

    /**
     * The title block height is titleSize plus lineGap, or 0 when there is no title; contentHeight
     * adds it to the line block.
     */
    static void computeTitleOffset(PopHelper.PopMessage model, Style.Dimens dimens) {
        model.offsetY = StringUtils.notEmpty(model.title) ? dimens.titleSize + dimens.lineGap : 0;
    }

    /**
     * Comparisons are strict, so a touch exactly on a border misses, and a Rect still all zeros
     * matches nothing.
     */
    private boolean contains(Rect rect, float x, float y) {
        return (x > rect.left && x < rect.right) && (y > rect.top && y < rect.bottom);
    }

    /**
     * lookText joins the last wrapped line when the combined width is strictly under maxWidth;
     * otherwise it becomes an extra line. An empty split is returned as is, without link text.
     */
    private static String[] appendLookText(PopHelper.PopMessage model, Paint paint, int maxWidth) {
        String[] lines = splitText(model, paint, maxWidth);
        if (lines.length == 0) {
            return lines;
        }

        int lastIndex = lines.length - 1;
        String last = lines[lastIndex];
        if (paint.measureText(last + lookText) < maxWidth) {
            lines[lastIndex] = last + lookText;
        } else {
            String[] tmp = new String[lines.length + 1];
            System.arraycopy(lines, 0, tmp, 0, lines.length);
            tmp[lines.length] = lookText;
            lines = tmp;
        }
        return lines;
    }

    /**
     * Line block plus title block, plus model.width as one more row for the counter unless this is
     * the last tip, where drawCounter draws nothing.
     */
    private float contentHeight() {
        return isLastTip() ?
                model.offsetX + model.offsetY :
                model.offsetX + model.offsetY + model.width;
    }

    /**
     * The icon sits in a square with side iconPadding, one iconPadding in from the bubble's top
     * and right. mainRect keeps that square grown by touchSlop on each side for onTouchEvent.
     */
    private void drawCloseIcon(Canvas canvas) {
        int left = getWidth() - 2 * style.dimens.iconPadding - placement.right;
        int top = style.dimens.iconPadding + placement.top;
        int right = getWidth() - style.dimens.iconPadding - placement.right;
        int bottom = 2 * style.dimens.iconPadding + placement.top;

        Drawable icon = style.icons.icon;
        icon.setBounds(left, top, right, bottom);
        mainRect.set(left - style.dimens.touchSlop, top - style.dimens.touchSlop,
                right + style.dimens.touchSlop, bottom + style.dimens.touchSlop);
        icon.draw(canvas);
    }

    // 从行首起取能放进 maxWidth 的最长一段作为一行。
    private static String[] splitText(PopHelper.PopMessage model, Paint paint, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int i = 0;
        // For each start i, y counts down from the text end until the span i..y fits. On a fit the
        // span becomes a line, i moves to y, and y resets so the scan starts again from the full
        // length. If no span from i fits, y reaches i and the loop ends, so the text from i on
        // gets no line.
        for (int y = model.content.length(); i < y; y--) {
            if (paint.measureText(model.content, i, y) <= maxWidth) {
                String line = model.content.substring(i, y);

                lines.add(line);

                i = y;
                // Set one past the length because the loop's y-- runs before the next check.
                y = model.content.length() + 1;
            }
        }
        String[] parsed = new String[lines.size()];
        for (i = 0; i < lines.size(); i++) {
            parsed[i] = lines.get(i);
        }
        lines.clear();
        return parsed;
    }

    /**
     * Every line but the last is drawn plainly, each advancing cursorY by textSize plus iconGap;
     * the last is drawn separately so it can carry the link. With no title the start is scaled by
     * 1.5 first, so a cursorY of 16 becomes 24.
     */
    private void drawLines(Canvas canvas) {
        int x, y;
        // 没有标题时顶部留白大一些。
        cursorY = (int) (!StringUtils.notEmpty(model.title) ? cursorY * 1.5 : cursorY);

        setLinePaint();
        String[] lines = model.lines;
        int size_line = lines.length;

        for (int i = 0; i < size_line - 1; i++) {
            String line = lines[i];
            x = placement.left + style.dimens.padding;
            y = cursorY + style.dimens.textSize;
            canvas.drawText(line, x, y, paint);
            // Then move down a line.
            cursorY = y + style.dimens.iconGap;
        }

        // This check comes after the loop, which runs zero times for an empty array, so lines[e]
        // below is read only when at least one line exists.
        if (lines.length == 0) { // Tip 为空不绘制。
            return;
        }

        x = placement.left + style.dimens.padding;
        y = cursorY + style.dimens.textSize;
        int e = size_line - 1;
        String line = lines[e];

        // The body is the last line without its final four characters, measured with the line
        // paint. lookText is drawn in the accent paint right after it. lookRect spans from the
        // line's top to touchSlop below the baseline, widened by touchSlop left and right.
        if (model.showLink) {
            String body = line.substring(0, line.length() - 4);
            float left = paint.measureText(body);

            // 绘制“点击看看”文字。
            setupTextPaint();
            canvas.drawText(lookText, style.dimens.padding + left + placement.left, y, paint);
            int startX = (int) (style.dimens.padding + left + placement.left);
            int endX = (int) (startX + paint.measureText(lookText));

            // 点击看看的范围区域。
            lookRect.set(startX - style.dimens.touchSlop, cursorY, endX
                    + style.dimens.touchSlop, style.dimens.touchSlop + y);

            // Draw the rest of the body.
            setLinePaint();
            canvas.drawText(body, x, y, paint);
        } else {
            setLinePaint();
            canvas.drawText(line, x, y, paint);
        }

        // Then move down a line.
        cursorY = y + style.dimens.iconGap;
    }

    /**
     * Draws nothing for the last tip. The counter's start is counterMargin plus the unformatted
     * nextText width left of the right inset. Its baseline follows the lines, or sits padding
     * above the bottom when the view is exactly minHeight tall. nextRect keeps the hit area.
     */
    private void drawCounter(Canvas canvas) {
        if (isLastTip()) {
            return;
        }

        String text = String.format(nextText, getCount());
        setCounterPaint();

        // x = 视图宽度 - 右边矩形宽度 - 文字到矩形的距离 - 文字绘制时自带的空白。
        int startX = (int) (getWidth() - placement.right - style.dimens.counterMargin - paint
                .measureText(nextText));
        int startY = cursorY + style.dimens.textSize;
        startY =
                getHeight() == style.dimens.minHeight ? getHeight() - style.dimens.padding : startY;

        // Finally draw the counter text.
        canvas.drawText(text, startX, startY, paint);
        // 记录位置
        int endX = (int) (startX + paint.measureText(text));
        nextRect.set(startX - style.dimens.touchSlop, cursorY, endX + style.dimens.touchSlop,
                startY + style.dimens.touchSlop);
    }

    private void onLookClicked() {
        if (listener != null) {
            listener.onAction();
        }
    }

    /**
     * Draws the title at cursorY plus titleSize and leaves lineGap under it; an empty title draws
     * nothing and leaves cursorY for drawLines to scale.
     */
    private void drawTitle(Canvas canvas) {
        if (!StringUtils.notEmpty(model.title)) {
            return;
        }

        setTitlePaint();

        // 标识符在 top + 标题字体大小。
        int x, y;
        x = placement.left + style.dimens.padding;
        y = cursorY + style.dimens.titleSize;
        canvas.drawText(model.title, x, y, paint);

        // 标题后空出行间距。
        cursorY = y + style.dimens.lineGap;
    }

    /**
     * White at full alpha fills both the bubble and the arrow.
     */
    private void resetArrowPaint() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }

    /**
     * Line text uses textColor at alpha 128. The text size it sets is the one layoutLines measures
     * with.
     */
    void setLinePaint() {
        paint.setColor(style.colors.textColor);
        paint.setAlpha(128);
        paint.setTextSize(style.dimens.textSize);
    }

    void setCounterPaint() {
        paint.setColor(style.colors.dimColor);
        // 255 * 0.26 is truncated to 66.
        paint.setAlpha((int) (255 * 0.26));
        paint.setTextSize(style.dimens.textSize);
    }

    void setTitlePaint() {
        paint.setTextSize(style.dimens.titleSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    void setListener(PopHelper.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * These base versions throw, so a subclass must override getCount, hasMore and isLastTip
     * before drawing, measuring or touch handling reach them with a model set.
     */
    int getCount() {
        throw new RuntimeException("Override it in subclass");
    }

    /**
     * No-op hooks here; onTouchEvent calls dismissAction and showNext so subclasses can move
     * through their tips.
     */
    void dismissAction(boolean isAction) {
    }

    void showNext(boolean isAction) {
    }

    boolean hasMore() {
        throw new RuntimeException("Override it in subclass");
    }

    boolean isLastTip() {
        throw new RuntimeException("Override it in subclass");
    }

    /**
     * drawArrow paints the background first, so the text lands on top; the close icon uses fixed
     * insets, not cursorY.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null) { // 关闭时，绘制不需要。
            return;
        }
        drawArrow(canvas);

        cursorY = style.dimens.padding + placement.top;
        drawTitle(canvas);
        drawLines(canvas);
        drawCloseIcon(canvas);
        drawCounter(canvas);
    }

    /**
     * Keeps the width spec's mode for both sizes and asks for maxWidth by measureHeight, or 0 by 0
     * with no model, so a cleared tip takes no space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (model == null) { // 撤消时，不绘制
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, mode), MeasureSpec.makeMeasureSpec(0,
                    mode));
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(style.dimens.maxWidth, mode),
                    MeasureSpec.makeMeasureSpec(measureHeight(), mode));
        }
    }

    /**
     * Content height plus top and bottom padding, raised for short tips: to minHeight with a
     * title, or by one more padding without. At 1dp = 1px, one untitled line on the last tip gives
     * 12 + 32 = 44, under 85, so 60. A top or bottom arrow adds arrowSize, giving 68.
     */
    int measureHeight() {
        if (model == null) { // No content to measure
            return 0;
        }

        int height = (int) (contentHeight() + 2 * style.dimens.padding);
        if (height < style.dimens.minHeight) {
            height = StringUtils.notEmpty(model.title) ? style.dimens.minHeight : height
                    + style.dimens.padding;
        }
        // 箭头在上边或下边时加上箭头的高度。
        return placement.edge == 3 || placement.edge == 4 ? height
                + style.dimens.arrowSize : height;
    }

    /**
     * Only ACTION_DOWN is tested: first the close icon, then the link, then the counter. While a
     * model is shown every event is consumed. The rectangles hold the positions from the latest
     * onDraw.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (model == null) { // Disable in close animation.
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX(), y = event.getY();
            if (contains(mainRect, x, y)) {
                dismissAction(true);
            } else if (model.showLink && contains(lookRect, x, y)) {
                onLookClicked();
            } else if (hasMore() && contains(nextRect, x, y)) {
                showNext(true); // 点击后恢复自动倒计时。
            }
        }
        return true;
    }

    /**
     * Builds a Style and fills it at once from the display metrics. Lengths use dp and
     * text-related sizes use sp; at 1dp = 1px, textWidth is 200 - 32 - 8 = 160.
     */
    static class Builder {
        private final Style style;
        private final Context context;

        private Builder(Context context) {
            this.context = context;
            style = new Style();
            initDefaults();
        }

        private void initDefaults() {
            final float oneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, context.getResources().getDisplayMetrics());
            final float oneSP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    1, context.getResources().getDisplayMetrics());
            // View 的边距。
            style.dimens.padding = (int) (oneDp * 16);
            // 标题后的空行距离。
            style.dimens.lineGap = (int) (oneSP * 10);
            // 引导内容行间距离。
            style.dimens.iconGap = (int) (oneDp * 8);
            // 绘制 x 的位置。
            style.dimens.iconPadding = style.dimens.iconGap;
            // “下一个”字 到视图右边缘的距离。
            style.dimens.counterMargin = (int) (oneDp * 22);
            // 文本大小。
            style.dimens.titleSize = (int) (oneSP * 14);
            style.dimens.textSize = (int) (oneSP * 12);
            // 箭头长度。
            style.dimens.arrowSize = style.dimens.iconGap;
            // 箭头对角线。
            style.dimens.arrowDiagonal = (int) (style.dimens.iconGap * 1.4142135f);
            // 最小的高度。
            style.dimens.minHeight = (int) (85 * oneDp);
            // 最大的宽度。
            style.dimens.maxWidth = (int) (200 * oneDp);
            style.dimens.textWidth = style.dimens.maxWidth - 2 * style.dimens.padding
                    - style.dimens.iconGap;
            // 考虑用户触点，所以增加一些触摸的空间。
            style.dimens.touchSlop = (int) (oneDp * 10);

            style.colors.accentColor = Color.parseColor("#ff9515");
            style.colors.textColor = Color.BLACK;
            style.colors.dimColor = Color.BLACK;

            // 提示关闭图标
            style.icons.icon = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_pop_delete"));
        }

        Style getStyle() {
            return style;
        }
    }

    /**
     * Plain holder shared by reference: the Builder fills it and views read it, so a changed field
     * shows in every view that holds the same Style.
     */
    static class Style {
        final Colors colors = new Colors();
        final Dimens dimens = new Dimens();
        final Icons icons = new Icons();

        static class Icons {
            Drawable icon;
        }

        static class Colors {
            int accentColor;
            int textColor;
            int dimColor;
        }

        static class Dimens {
            /** 视图内边距。 */
            int padding;
            /** 标题后的空行距离。 */
            int lineGap;
            /** 内容行间距。 */
            int iconGap;
            /** Close icon 间距。 */
            int iconPadding;
            /** “下一个”字右边矩形到边缘的距离。 */
            int counterMargin;
            /** 标题大小 */
            int titleSize;
            /** 内容大小 */
            int textSize;
            /** 箭头尺寸。 */
            int arrowSize;
            /** 箭头对角线。 */
            int arrowDiagonal;
            /** 最小的高度。 */
            int minHeight;
            /** 最大的宽度 */
            int maxWidth;
            /** 文本最大行宽。 */
            int textWidth;
            /** 放大触控区域 */
            int touchSlop;
        }
    }

    /**
     * edge uses 1 left, 2 right, 3 top and 4 bottom. scaleX and scaleY are the fractions of the
     * view size where the arrow tip sits. left, top, right and bottom are insets kept for the
     * arrow.
     */
    static class Placement {
        int edge;
        float scaleX;
        float scaleY;

        // position: left, top, right, bottom.
        int left;
        int top;
        int right;
        int bottom;

        void setScale(float x, float y) {
            this.scaleX = x;
            this.scaleY = y;
        }

        /**
         * Clears all insets, then keeps offset on the arrow's side only; any edge other than 1, 3
         * or 4 takes the right inset.
         */
        void setEdge(int edge, int offset) {
            this.edge = edge;

            left = top = right = bottom = 0;
            if (edge == 1) {
                left = offset;
            } else if (edge == 3) {
                top = offset;
            } else if (edge == 4) {
                bottom = offset;
            } else {
                right = offset;
            }
        }
    }
}
