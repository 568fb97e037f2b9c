/*
 * Vertical container that clips its content to rounded top corners: 12dp on both top corners in
 * wide mode, otherwise 4dp on the top-right corner only. From API 21 it clips to an outline
 * stretched past the edges that must stay square. Below API 21 it clips the canvas to a path built
 * from cornerRadii and the size cached in onMeasure.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.util.ResUtils;

/**
 * 圆角效果容器
 */
public class CornerLinearLayout extends LinearLayout {
    private final int cornerSize;
    private final boolean isWideMode;
    /**
     * Eight values in Path.addRoundRect order: x and y radius pairs for top-left, top-right,
     * bottom-right and bottom-left.
     */
    private final float[] cornerRadii = {
            0, 0, 0, 0,
            0, 0, 0, 0,
    };
    private boolean clipDisabled;
    private int measuredWidth;
    private int measuredHeight;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        isWideMode = AppConfigHolder.get().getConfig().isWideMode();
        // The cast truncates the pixel value; at density 1.5, 12dp is 18px and 4dp is 6px.
        cornerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                isWideMode ? 12 : 4, ResUtils.resources().getDisplayMetrics());
        // Wide mode rounds both top corners. Otherwise the top-left is 0, so only the top-right is
        // rounded on the path branch.
        setCornerRadii(isWideMode ? cornerSize : 0, cornerSize, 0, 0);
    }

    /**
     * Each corner's value is written to both its x and y slot, so every corner is circular.
     */
    private void setCornerRadii(float tl, float tr, float br, float bl) {
        cornerRadii[0] = tl;
        cornerRadii[1] = tl;
        cornerRadii[2] = tr;
        cornerRadii[3] = tr;
        cornerRadii[4] = 0;
        cornerRadii[5] = 0;
        cornerRadii[6] = bl;
        cornerRadii[7] = bl;
    }

    public void setClipDisabled(boolean disabled) {
        clipDisabled = disabled;
    }

    /**
     * Alias for setClipDisabled. The flag is only read in onDraw.
     */
    public void setCornerDisabled(boolean disabled) {
        setClipDisabled(disabled);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!clipDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 5.0 以上通过 Outline 裁剪圆角
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The bottom edge is moved down by cornerSize so the bottom corners fall
                        // outside the view. Outside wide mode the left edge is also moved out,
                        // leaving only the top-right rounded. With width 300, height 500 and
                        // cornerSize 6, the outline is (-6, 0, 300, 506).
                        outline.setRoundRect(isWideMode ? 0 : -cornerSize, 0,
                                view.getWidth(), view.getHeight() + cornerSize, cornerSize);
                    }
                });
                setClipToOutline(true);
            } else {
                int scrollX = getScrollX(), scrollY = getScrollY();
                Path path = new Path();
                // Uses the size cached in onMeasure, shifted by the current scroll so the clip
                // follows the visible area.
                path.addRoundRect(new RectF(
                        0, scrollY, scrollX + measuredWidth, scrollY + measuredHeight),
                        cornerRadii, Path.Direction.CW);
                canvas.clipPath(path);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for the path branch of onDraw, which has no measure specs of its own.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }
}
