/*
 * Caps the height spec that the parent offers before the ScrollView measures. Content shorter than
 * the cap keeps its own height, and taller content stops at the cap and scrolls.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that grows with its content up to a maximum height, and scrolls past it.
 */
public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param maxHeight in pixels; 0 or less for no limit
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // The new cap only takes effect at the next measure pass, which this asks for.
        requestLayout();
    }

    public void setMaxHeightIntValue(int maxHeight) {
        setMaxHeight(maxHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // With a parent offering 800 px and a cap of 500, the spec becomes AT_MOST 500. An
            // UNSPECIFIED parent, such as another scroll view, offers no size, so the cap alone
            // applies.
            int limit = mode == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
