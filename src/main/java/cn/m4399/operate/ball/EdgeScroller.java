/*
 * Animates the ball to a screen edge with an android.widget.Scroller. Each frame is a Runnable
 * posted through the host, which applies the change since the previous frame via host.moveBy.
 * snapToEdge picks the edge from the ball's position: the top sixth or bottom sixth of the screen
 * picks the top or bottom edge, and otherwise the nearer side wins. When such a snap ends, a hide
 * runs after 3 s; it dims the ball and slides half of it past that edge. The snapping flag tells
 * run() whether a finished scroll was a snap, which schedules the hide and calls back, or a hide,
 * which makes the host touchable again.
 */
package cn.m4399.operate.ball;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

class EdgeScroller implements Runnable {
    private final SnapCallback callback;
    private final Scroller scroller;
    private final FloatBallHost host;
    // 1 left, 2 right, 3 top, 4 bottom
    private int snapDirection = 1;
    private int lastScrollX, lastScrollY;
    private boolean hideScheduled;
    private boolean snapping;
    /**
     * Posted 3000 ms after a snap ends and removed by stopScroll, so any new touch or snap
     * restarts the countdown.
     */
    private final Runnable hideRunnable =
            new Runnable() {
                @Override
                public void run() {
                    runSnap();
                }
            };

    interface SnapCallback {
        void onSnapFinished();
    }

    EdgeScroller(final FloatBallHost host, final SnapCallback callback) {
        this.callback = callback;
        this.scroller = new Scroller(host.getContext(), new AccelerateDecelerateInterpolator());
        this.host = host;
    }

    /**
     * Scales 800 px to 250 ms with a 100 ms floor. A distance of 400 gives 125 ms, and 160 would
     * give 50, raised to 100. Negative distances use their absolute value.
     */
    private int computeDuration(final int distance) {
        return Math.max(
                (int) (Math.abs(distance) * 1.0f / 800.0f * 250.0f),
                100);
    }

    // Dims the ball and slides half of it past the edge it rests on
    private void runSnap() {
        // Alpha 178 out of 255 dims the icon; handleTouch restores 255 on the next down.
        host.setAlpha(178);

        int half = host.getSize() / 2;
        switch (snapDirection) {
            case 1:
                startScroll(-half, 0, 100);
                break;
            case 2:
                startScroll(half, 0, 100);
                break;
            case 3:
                startScroll(0, -half, 100);
                break;
            case 4:
                startScroll(0, half, 100);
                break;
            default:
                break;
        }
        // startScroll has just set snapping to true, and clearing it marks this scroll as a hide.
        // When it ends, run() neither schedules another hide nor calls onSnapFinished, and it
        // makes the host touchable again.
        snapping = false;
    }

    private void startScroll(final int dx, final int dy, final int duration) {
        if (!hideScheduled) {
            hideScheduled = true;
        }
        // Clears any pending frame and hide before starting, so two animations never move the ball
        // at once.
        stopScroll();

        // Starting from (0,0) makes getCurrX/getCurrY offsets from the ball's start, and run()
        // turns them into per-frame deltas against lastScrollX/lastScrollY.
        scroller.startScroll(0, 0, dx, dy, duration);
        host.post(this);
        lastScrollX = 0;
        lastScrollY = 0;
        snapping = true;
    }

    private void scheduleHide() {
        stopScroll();
        host.postDelayed(hideRunnable, 3000L);
    }

    /**
     * Example on a 1080x1920 screen with size 100 (half 50): at (700, 800), the center y of 850 is
     * in neither sixth, and 700 ≥ 540 picks the right edge. That gives dx = 1080 - 100 - 700 = 280
     * and a duration of computeDuration(380) = 118 ms. At (-30, 200), the center y of 250 < 320
     * picks the top edge with dx = 30 and dy = -200.
     */
    void snapToEdge() {
        host.setTouchable(false);
        int halfSize = host.getSize() / 2;
        int startX = host.getPosX();
        int startY = host.getPosY();
        int screenWidth = host.getScreenWidth();
        int screenHeight = host.getScreenHeight();

        int dx, dy, duration;
        if (startY + halfSize < screenHeight / 6) {
            snapDirection = 3;
            // For top and bottom snaps, dx pulls x back into [0, screenWidth - size] so the ball
            // also ends fully on screen horizontally.
            if (startX < 0) {
                dx = -startX;
            } else if (startX > screenWidth - halfSize * 2) {
                dx = screenWidth - halfSize * 2 - startX;
            } else {
                dx = 0;
            }
            dy = -startY;
            duration = computeDuration(startY);
            startScroll(dx, dy, duration);
        } else if (startY + halfSize > screenHeight * 5 / 6) {
            snapDirection = 4;
            if (startX < 0) {
                dx = -startX;
            } else if (startX > screenWidth - halfSize * 2) {
                dx = screenWidth - halfSize * 2 - startX;
            } else {
                dx = 0;
            }
            dy = screenHeight - halfSize * 2 - startY;
            duration = computeDuration(screenHeight - startY);
            startScroll(dx, dy, duration);
        } else {
            if (startX < screenWidth / 2) {
                snapDirection = 1;
                dx = -startX;
                duration = computeDuration(startX);
            } else {
                snapDirection = 2;
                dx = screenWidth - halfSize * 2 - startX;
                duration = computeDuration(screenWidth - startX);
            }
            startScroll(dx, 0, duration);
        }
    }

    /**
     * forceFinished plus removing this Runnable means run() never reaches its end branch for the
     * interrupted scroll, so no hide is scheduled and onSnapFinished is not called.
     */
    void stopScroll() {
        host.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        host.removeCallbacks(this);
    }

    /**
     * Unlike stopScroll, this also clears hideScheduled. FloatBallView calls it before removing
     * the window.
     */
    void cancelAll() {
        stopScroll();
        host.removeCallbacks(hideRunnable);
        hideScheduled = false;
    }

    @Override
    public void run() {
        // computeScrollOffset stays true while the animation runs. Each frame moves by the
        // difference from the previous frame and reposts itself.
        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();
            host.moveBy(x - lastScrollX, y - lastScrollY);
            host.post(this);
            lastScrollX = x;
            lastScrollY = y;
        } else {
            host.removeCallbacks(this);
            // A finished snap schedules the hide and notifies the callback. Touchability is
            // restored only after a hide slide, because snapping is still true after a snap.
            if (snapping) {
                scheduleHide();
                callback.onSnapFinished();
            }
            host.notifyAnimationEnd();
            if (!snapping) {
                host.setTouchable(true);
            }
        }
    }
}
