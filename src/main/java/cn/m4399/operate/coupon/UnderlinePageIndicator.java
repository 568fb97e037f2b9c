/*
 * Draws one filled rectangle whose position follows a ViewPager's scroll. A page-change listener
 * stores the current page and its scroll fraction, then redraws. onDraw divides the padded width
 * by the page count and places the line at the page plus that fraction. setViewPager moves the
 * listener from any earlier pager to the new one.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.util.ResUtils;

/**
 * A line under the pages of a {@link ViewPager}: the view's width is shared out among the pages,
 * and the line covers the share of the page shown, following the pager while it scrolls.
 */
public class UnderlinePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int position;
    private float positionOffset;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left edge and positionOffset the fraction scrolled
            // toward the next one, so halfway from page 1 to page 2 gives 1 and 0.5.
            UnderlinePageIndicator.this.position = position;
            UnderlinePageIndicator.this.positionOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without scrolling (e.g. setCurrentItem without smooth scroll) only selects.
            UnderlinePageIndicator.this.position = position;
            UnderlinePageIndicator.this.positionOffset = 0;
            invalidate();
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ResUtils.getColor("m4399_ope_color_vip_coupon_indicator"));
    }

    /**
     * Follows the pager from now on; it must already have its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Unhooking the earlier pager keeps its scrolling from moving this line after a
            // switch.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageListener);
        // Starts at the pager's current page, so the line is right before any scroll happens.
        position = viewPager.getCurrentItem();
        positionOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // An empty adapter draws nothing, which also keeps the division below away from zero.
        if (count == 0) {
            return;
        }
        float left = getPaddingLeft();
        float pageWidth = (getWidth() - left - getPaddingRight()) / (float) count;
        // Example: a width of 300 with no padding and 3 pages gives 100 per page; page 1 at offset
        // 0.5 puts the line from 150 to 250.
        float lineLeft = left + pageWidth * (position + positionOffset);
        // The line fills the whole padded height of the view.
        canvas.drawRect(lineLeft, getPaddingTop(), lineLeft + pageWidth,
                getHeight() - getPaddingBottom(), paint);
    }
}
