package cn.m4399.operate.ball;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.provider.DeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// A FAB tip with actions with a close button and counter button on the overlay.
class BallPopOverlay extends BallPopView implements
        ActivityLayoutWatcher.LayoutListener {
    private final List<PendingTip> pending = new ArrayList<>();
    private final HideTimer hideTimer = new HideTimer();
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private int lastX;
    private int lastY;
    private int lastSize;
    private int screenWidth;
    private int screenHeight;
    private boolean attached;

    BallPopOverlay(Context context) {
        super(context, BallPopOverlay.createBuilder(context).getStyle());
        layoutParams = WindowParams.createLayoutParams(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Get the screen size
        Pair<Integer, Integer> size = WindowParams.getWindowSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    /**
     * Top is checked first, then bottom, then right; everything else falls to the left.
     */
    private int edgeOf(int x, int y, int size) {
        // The pop view is just displayed outside the FAB view. It will be
        // positioned around the FAB view.
        // 3 上，4 下，2 右，1 左。
        return y <= size ? 3 :
                y >= screenHeight - size ? 4 :
                        x >= screenWidth - size ? 2 :
                                1;
    }

    void placeAt(int x, int y, int size) {
        if (model == null) {
            return;
        }

        int rightAlign, halfHeight, factor;
        // The left inset is only applied when insetType is nonzero and the config does not ignore
        // insets.
        int leftInset = DeviceUtil.insetType();

        if (leftInset != 0 && !AppConfigHolder.getInstance().config().ignoresInset()) {
            leftInset = DeviceUtil.insetWidth(DeviceManager.getInstance().activity());
        } else {
            leftInset = 0;
        }

        lastX = x;
        lastY = y;
        lastSize = size;
        int maxW = style.dimens.maxWidth;
        // 计算气泡所在的边。
        int edge = edgeOf(x, y, size + 5);

        // 设置气泡位置和箭头位置。
        if (edge == 2) {
            placement.setScale(0.5F, 0.5F); // Place arrow at the center of Bubble.
            layoutParams.x = x - maxW; // Place the bubble at the left.
            halfHeight = y + size / 2;
            // This calls measureHeight, so the model must already be set before the vertical
            // position is computed.
            layoutParams.y = halfHeight - measureHeight() / 2; // Align the center with Ball.
        } else if (edge == 1) { // 泡泡标签显示在球的右边边缘，箭头居中。
            // 把标签中的箭头居中于球。
            placement.setScale(0.5F, 0.5F); // Place arrow at the center of Bubble.
            layoutParams.x = x + size; // Place the bubble at the right.
            halfHeight = y + size / 2;
            layoutParams.y = halfHeight - measureHeight() / 2; // Align the center with Ball.
        } else if (edge == 3) {
            halfHeight = x + size / 2;

            // Near the left edge the bubble is pinned to x 0 and the arrow moves toward the ball.
            // The arrow fraction is kept at least 1.5 arrowSize from the corner, so it avoids the
            // rounded corner.
            if (halfHeight < maxW / 2 + leftInset) {
                factor = halfHeight - leftInset;
                // 箭头居中点
                float arrowScale = style.dimens.arrowSize * 3 / 2f;
                if (factor < arrowScale) {
                    placement.setScale(arrowScale / maxW, 0);
                } else {
                    placement.setScale((1.f * factor / maxW), 0);
                }
                layoutParams.x = 0;
            } else if (halfHeight > (screenWidth - maxW / 2)) {
                // Near the right edge the arrow fraction is 1 - distance / maxW. With maxW 200 and
                // the ball center 40 from the edge, that gives 0.8.
                float arrowScale = 1.f - (screenWidth - halfHeight) * 1.f / maxW;
                placement.setScale(arrowScale, arrowScale);
                layoutParams.x = screenWidth - maxW;
            } else {
                // Place arrow at the center of Bubble.
                placement.setScale(0.5F, 0.5F);
                // Align the center with Ball.
                layoutParams.x = halfHeight - maxW / 2;
            }
            // Place the bubble at the bottom.
            layoutParams.y = y + size;
        } else {
            halfHeight = x + size / 2;
            if (halfHeight < maxW / 2 + leftInset) {
                rightAlign = halfHeight - leftInset;
                // 箭头居中点
                float arrowScale = style.dimens.arrowSize * 3 / 2f;

                if (rightAlign < arrowScale) {
                    placement.setScale(arrowScale / maxW, 0);
                } else {
                    placement.setScale((1.f * rightAlign / maxW), 0);
                }
                layoutParams.x = 0;
            } else if (halfHeight > (screenWidth - maxW / 2)) {
                float arrowScale = 1.f - (screenWidth - halfHeight) * 1.f / maxW;
                placement.setScale(arrowScale, arrowScale);
                layoutParams.x = screenWidth - maxW;
            } else {
                // Place arrow at the center of Bubble.
                placement.setScale(0.5F, 0.5F);
                // Align the center with Ball.
                layoutParams.x = halfHeight - maxW / 2;
            }
            // Place the bubble at the top.
            layoutParams.y = y - measureHeight();
        }

        // The edge must be set before requestLayout so the measured height includes any arrow.
        placement.setEdge(edge, style.dimens.arrowSize);

        if (layoutParams.x < leftInset) {
            layoutParams.x = leftInset;
        }

        // 大小改变时重绘 popView。
        requestLayout();

        // Draw with new position.
        if (!attached) {
            // attached is set before addView, so a failed add is still treated as attached and
            // later calls use updateViewLayout.
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reset the dimensions of the Bubble, and then display it.
    void show(PopHelper.PopMessage model, PopHelper.ActionListener listener) {
        if (model == null) { // Disable when model is empty
            return;
        }

        PendingTip tip = new PendingTip(model, listener);

        // 因为字体影响绘制宽高，在绘制估算前需要设置当前字体。
        setTitlePaint();
        BallPopView.computeTitleOffset(model, style.dimens);
        setLinePaint();
        BallPopView.layoutLines(model, paint, style.dimens);

        // Show it at once when no tip is showing.
        if (hideTimer.isIdle()) {
            setListener(listener);
            this.model = model;
            hideTimer.resume();
        } else {
            // Cache the prior tips
            pending.add(tip);
        }
    }

    // Don`t remove the FAB view from window.
    void reset() {
        model = null;
        hideTimer.pause();
        pending.clear();
    }

    void removeFromWindow() {
        model = null;
        hideTimer.pause();
        pending.clear();

        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    int getCount() {
        int count = 0;
        // This counts only the queued tips, not the one being shown.
        for (PendingTip p : pending) {
            count++;
        }
        return count;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    // A closable tip also drops the pending tips that can't be closed.
    @Override
    void dismissAction(boolean isAction) {
        super.dismissAction(isAction);

        // Only a closable tip drops the queued non-closable tips; dismissing a non-closable tip
        // keeps the queue.
        if (model.closable) {
            Iterator<PendingTip> iterator = pending.iterator();

            while (iterator.hasNext()) {
                PendingTip tip = iterator.next();

                if (!tip.model.closable) {
                    iterator.remove();
                }
            }
        }
        showNext(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // Show the next tip, or remove the window if nothing to show
    @Override
    void showNext(boolean isAction) {
        super.showNext(isAction);

        if (!pending.isEmpty()) {
            PendingTip tip = pending.get(0);
            pending.remove(0);

            model = tip.model;

            setListener(tip.listener);

            placeAt(lastX, lastY, lastSize);

            // pause then resume restarts the full 5 second countdown for the new tip.
            hideTimer.pause();
            hideTimer.resume();

            invalidate();
        } else {
            // An empty queue detaches the window entirely instead of hiding it.
            removeFromWindow();
        }
    }

    @Override
    boolean hasMore() {
        return getCount() > 0;
    }

    @Override
    boolean isLastTip() {
        // A non-closable tip is always treated as last, so it shows no counter.
        return !model.closable || !hasMore();
    }

    private class HideTimer extends CountDownTimer {
        /**
         * active means idle, the reverse of the name: true when no countdown is running.
         */
        private boolean active = true;

        HideTimer() {
            super(5000L, 1000L);
        }

        void resume() {
            active = false;
            this.start();
        }

        void pause() {
            active = true;
            this.cancel();
        }

        boolean isIdle() {
            return active;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Idle is marked before showNext, so a show call made during that step displays its
            // tip right away.
            active = true;
            // 自动消失。
            showNext(false);
        }
    }

    final class PendingTip {
        PopHelper.PopMessage model;
        PopHelper.ActionListener listener;

        PendingTip(PopHelper.PopMessage model,
                   PopHelper.ActionListener listener) {
            this.model = model;
            this.listener = listener;
        }
    }
}
