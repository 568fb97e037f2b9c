/*
 * Turns raw touch events on the floating ball into drags, taps, long presses and edge snaps, and
 * forwards each result to the FloatBallHost. An ACTION_DOWN stops any running snap and records the
 * start point. Each event then goes through a GestureDetector, whose tap and long-press callbacks
 * fire the host's notifications. When the dragging flag is set, a move past the touch slop snaps
 * the ball at once; otherwise the ball follows the finger and snaps on release. The EdgeScroller
 * reports a finished snap back through onSnapFinished. prepareEdgeSnap fills edgeState, edgeOffset
 * and edgeProgress, which the view reads after each move to set the icon's rotation.
 */
package cn.m4399.operate.ball;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.DeviceManager;

class BallTouchHandler implements EdgeScroller.SnapCallback {
    private final FloatBallHost host;
    private final EdgeScroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Raw screen coordinates of the last ACTION_DOWN. The slop test measures from this point,
     * while lastX/lastY hold the previous event so each move applies only its own delta.
     */
    int downX, downY;
    // Edge the ball leans against: 1 left, 2 right, 3 top, 4 bottom
    int edgeState = 1;
    /**
     * Set by prepareEdgeSnap from how far the ball overshoots its edge. It reaches 180 at the top
     * edge, or 90 at a side, when the overshoot equals half the ball; it stays 0 at the bottom
     * edge and away from edges.
     */
    int edgeOffset;
    float edgeProgress;
    private int lastX, lastY;
    private boolean tapped;
    private boolean dragging;
    private boolean released;
    /**
     * Static, so every constructor call overwrites it with the scaled slop for its host's context.
     */
    private static int touchSlop;

    BallTouchHandler(final FloatBallHost host) {
        this.host = host;
        this.scroller = new EdgeScroller(host, this);
        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
        gestureDetector =
                new GestureDetector(
                        host.getContext(),
                        new GestureDetector.OnGestureListener() {
                            @Override
                            public boolean onDown(final MotionEvent e) {
                                return false;
                            }

                            @Override
                            public void onShowPress(final MotionEvent e) {
                            }

                            @Override
                            public boolean onSingleTapUp(final MotionEvent e) {
                                // Setting tapped makes handleTouch return right after the detector
                                // until the next ACTION_DOWN, so the ACTION_UP that ended the tap
                                // does not also trigger a snap.
                                host.notifyTap();
                                tapped = true;
                                return true;
                            }

                            @Override
                            public boolean onScroll(
                                    final MotionEvent e1,
                                    final MotionEvent e2,
                                    final float distanceX,
                                    final float distanceY) {
                                return false;
                            }

                            @Override
                            public void onLongPress(final MotionEvent e) {
                                // A long press also snaps the ball to its edge straight away,
                                // without waiting for the finger to lift.
                                host.notifyLongPress();
                                snapToEdge();
                            }

                            @Override
                            public boolean onFling(
                                    final MotionEvent e1,
                                    final MotionEvent e2,
                                    final float velocityX,
                                    final float velocityY) {
                                return false;
                            }
                        });
    }

    /**
     * True when the ball's logical position lies more than half a ball beyond any screen edge.
     * handleTouch then ignores the move.
     */
    private boolean isOutOfBounds() {
        int x = host.getPosX();
        int y = host.getPosY();
        int halfSize = host.getSize() / 2;

        return (x < -halfSize
                || x > host.getScreenWidth() + halfSize
                || y < -halfSize
                || y > host.getScreenHeight() + halfSize);
    }

    /**
     * For size 100 (center 50): y = -25 picks the top edge with offset -25*180/50 = -90 and
     * progress 0.5. With x = -25 and y below the top, the left edge gives offset 45 and progress
     * 0.5. On a 1080-wide screen, x = 1005 overshoots by 25 on the right, giving offset -45 and
     * progress 0.5. If no branch matches, edgeState keeps its previous value and offset and
     * progress stay 0.
     */
    void prepareEdgeSnap(int x, int y) {
        int size = host.getSize();
        float center = size >> 1;
        edgeOffset = 0;
        edgeProgress = 0;

        if (y <= 0) {
            edgeState = 3;
            edgeOffset = (int) (y * 180 / center);
            edgeProgress = Math.abs(edgeOffset) / 180f;
        } else if (y >= host.getScreenHeight() - size) {
            edgeState = 4;
            edgeProgress = (y - host.getScreenHeight() + size) / center;
        } else {
            // The left edge counts only above five sixths of the screen height. Lower on the left,
            // edgeState is left as it was.
            if (x <= 0 && y < host.getScreenHeight() * 5 / 6) {
                edgeState = 1;
                edgeOffset = (int) (-x * 90 / center);
                edgeProgress = Math.abs(edgeOffset) / 90f;
            } else if (x >= host.getScreenWidth() - size) {
                edgeState = 2;
                edgeOffset =
                        (int) ((x - host.getScreenWidth() + size) * -90 / center);
                edgeProgress = (x - host.getScreenWidth() + size) / center;
            }
        }
    }

    void setDragging(final boolean enabled) {
        this.dragging = enabled;
    }

    /**
     * Always returns true, so the view keeps receiving every event of the gesture.
     */
    boolean handleTouch(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stopping the scroller cancels both an in-flight snap and a pending hide, so the
            // finger takes over the ball. Alpha is then reset to full opacity.
            scroller.stopScroll();

            host.setTouchable(false);

            lastX = downX = (int) event.getRawX();
            lastY = downY = (int) event.getRawY();

            tapped = false;
            host.setAlpha(255);
        }

        gestureDetector.onTouchEvent(event);

        if (tapped) {
            return true;
        }

        if (dragging) {
            // In dragging mode the ball never follows the finger. The first event farther than the
            // slop from the down point snaps it to an edge and reports the half-hidden state.
            if (Math.max(Math.abs(event.getRawX() - downX), Math.abs(event.getRawY() - downY))
                    > touchSlop) {
                snapToEdge();
                host.notifyHalfHidden(true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int deltaX = x - lastX;
            int deltaY = y - lastY;
            lastX = x;
            lastY = y;

            // Movement is applied only once the finger is farther than the slop from the down
            // point, measured on the larger axis. Because lastX/lastY update on every move, the
            // first applied delta is the step from the previous event, not the whole distance
            // travelled.
            if (Math.max(Math.abs(x - downX), Math.abs(y - downY)) > touchSlop) {
                if (isOutOfBounds()) {
                    return true;
                }
                host.moveBy(deltaX, deltaY);

                int updatedX = host.getPosX();
                int updatedY = host.getPosY();

                host.notifyMoved(updatedX, updatedY);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Marks this snap as a release, so the onSnapFinished call that follows it can report
            // the release once.
            released = true;
            host.notifyHalfHidden(false);
            snapToEdge();
        }

        return true;
    }

    @Override
    public void onSnapFinished() {
        // Runs when a snap animation ends, not when a hide slide ends. It notifies the release
        // only if the verify manager reports that it is showing, and clears the flag either way.
        if (released) {
            if (DeviceManager.getInstance().getVerifyManager().isShowing()) {
                host.notifyRelease();
            }
            released = false;
        }
    }

    void snapToEdge() {
        scroller.snapToEdge();
    }

    void cancelSnap() {
        scroller.cancelAll();
    }
}
