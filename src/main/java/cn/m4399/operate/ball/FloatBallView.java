/*
 * The floating ball window, added to the WindowManager by show and removed by hide. It keeps two
 * positions: posX/posY may sit up to half a ball off screen, while layoutParams x/y are clamped
 * fully on screen and drive the real window. As the FloatBallHost, it gives BallTouchHandler and
 * EdgeScroller moves, alpha and notifications, and it forwards each notification to an optional
 * Listener. Position is saved and restored as fractions of the screen size, with -1 meaning none
 * is saved.
 */
package cn.m4399.operate.ball;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.provider.DeviceManager;

import java.util.List;

@SuppressLint("ViewConstructor")
class FloatBallView extends BallView
        implements ActivityLayoutWatcher.LayoutListener, FloatBallHost {
    private int posX, posY;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private boolean attached;
    private Listener listener;
    private int screenWidth, screenHeight;
    /**
     * Created during field initialisation, before the constructor body sets screenWidth and
     * screenHeight. The handler reads them only later, through the getters.
     */
    private final BallTouchHandler dragHandler = new BallTouchHandler(this);

    /**
     * The last window position sent to updateViewLayout, so moves that leave the clamped window
     * where it is skip the WindowManager call.
     */
    private int lastPosX, lastPosY;

    public interface Listener {
        void onMoved(int x, int y);

        void onHalfHidden(boolean gone);

        void onAnimationEnd();

        void onTap();

        void onRelease();

        void onLongPress();
    }

    FloatBallView(final Context context, BallView.BallConfig ballConfig) {
        super(context, ballConfig);
        layoutParams = WindowParams.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> screenSize = WindowParams.getWindowSize(context);
        screenWidth = (int) screenSize.first;
        screenHeight = (int) screenSize.second;
    }

    /**
     * Example with width 1080 and size 100: x = -30 gives lp.x = 0 but posX = -30, and x = -80
     * gives lp.x = 0 and posX = -50. Likewise x = 1050 gives lp.x = 980 and posX = 1030, the most
     * allowed, which is screenWidth - half.
     */
    private void clampAndMove(int x, int y) {
        WindowManager.LayoutParams lp = this.layoutParams;
        posX = x;
        lp.x = x;
        posY = y;
        lp.y = y;

        int halfSize = getSize() / 2;
        int size = getSize();
        if (x < 0) {
            lp.x = 0;
        } else if (x > screenWidth - size) {
            lp.x = screenWidth - size;
        }

        if (y < 0) {
            lp.y = 0;
        } else if (y > screenHeight - size) {
            lp.y = screenHeight - size;
        }

        if (x < -halfSize) {
            posX = -halfSize;
        } else if (x > screenWidth - halfSize) {
            posX = screenWidth - halfSize;
        }

        if (y < -halfSize) {
            posY = -halfSize;
        } else if (y > screenHeight - halfSize) {
            posY = screenHeight - halfSize;
        }
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public int getPosY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void onSizeChanged(final int screenWidth, final int screenHeight) {
        // Skips only when the view is neither attached nor has a listener.
        if (!attached && listener == null) {
            return;
        }

        if (screenWidth != this.screenWidth || screenHeight != this.screenHeight) {
            // The new size is adopted only when the task's top activity is this SDK's current
            // activity. The ball then snaps at once and again 100 ms later on the calling thread's
            // looper.
            ActivityManager am =
                    (ActivityManager) DeviceManager.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() > 0) {
                ComponentName topActivity = runningTasks.get(0).topActivity;
                if (topActivity != null
                        && topActivity
                        .getClassName()
                        .equals(DeviceManager.getInstance().getActivity().getClass().getName())) {
                    this.screenWidth = screenWidth;
                    this.screenHeight = screenHeight;
                    dragHandler.snapToEdge();
                    new Handler(Looper.myLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    dragHandler.snapToEdge();
                                }
                            },
                            100L);
                }
            }
        }
    }

    void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        return dragHandler.handleTouch(event);
    }

    void setDragEnabled(final boolean enabled) {
        dragHandler.setDragging(enabled);
    }

    /**
     * When isCallback is false the listener is dropped as well, so later notifications go nowhere
     * until setListener is called again. The snap is cancelled first so no posted frame moves a
     * removed view.
     */
    void hide(final boolean isCallback) {
        if (!attached) {
            return;
        }

        dragHandler.cancelSnap();
        attached = false;
        if (!isCallback) {
            listener = null;
        }
        try {
            windowManager.removeViewImmediate(this);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @SuppressLint("ApplySharedPref")
    void savePosition(final boolean isCallback) {
        WindowManager.LayoutParams lp = this.layoutParams;

        // Uses the clamped window position, so a ball half past the edge is saved as being at the
        // edge. With lp.x = 540 and width 1080 the fraction is 0.5. Passing isCallback true stores
        // -1 for both, which restorePosition reads as no saved position.
        float percentX = lp.x / (float) screenWidth;
        float percentY = lp.y / (float) screenHeight;

        Preferences.of(FloatBallView.class.getName()).putFloat("pctX", isCallback ? -1.0F : percentX).commit();
        Preferences.of(FloatBallView.class.getName()).putFloat("pctY", isCallback ? -1.0F : percentY).commit();
    }

    /**
     * Adds the window only once, and only while the current activity is active. The snap runs in
     * either case; moveBy ignores it if the view is not attached.
     */
    void show() {
        if (!attached && ActivityUtils.isActive(DeviceManager.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        dragHandler.snapToEdge();
    }

    boolean isShowing() {
        return attached;
    }

    /**
     * Snapping again stops any pending hide and schedules a fresh one when the new snap ends, so
     * the 3 s countdown restarts.
     */
    void resetSnapTimer() {
        dragHandler.snapToEdge();
    }

    @Override
    public void setAlpha(final int alpha) {
        setIconAlpha(alpha);
    }

    @Override
    public void moveBy(final int deltaX, final int deltaY) {
        // Moves are dropped while detached, so frames from a snap that was not cancelled do
        // nothing.
        if (!attached) {
            return;
        }

        posX += deltaX;
        posY += deltaY;
        clampAndMove(posX, posY);

        // Edge state and rotation are refreshed on every move, even when the clamped window
        // position does not change, as when the ball slides past the left edge while lp.x stays 0.
        dragHandler.prepareEdgeSnap(posX, posY);
        direction = dragHandler.edgeState;
        setRotationProgress(dragHandler.edgeOffset, dragHandler.edgeProgress);

        // The WindowManager is updated only when the clamped position actually changed.
        if (lastPosX == layoutParams.x && lastPosY == layoutParams.y) {
            return;
        }

        lastPosX = layoutParams.x;
        lastPosY = layoutParams.y;

        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyHalfHidden(final boolean gone) {
        if (listener != null) {
            listener.onHalfHidden(gone);
        }
    }

    @Override
    public void setTouchable(final boolean touchable) {
        setHidden(touchable);
    }

    @Override
    public void notifyRelease() {
        if (listener != null) {
            listener.onRelease();
        }
    }

    @Override
    public void notifyAnimationEnd() {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    @Override
    public void notifyTap() {
        if (listener != null) {
            listener.onTap();
        }
    }

    @Override
    public void notifyLongPress() {
        if (listener != null) {
            listener.onLongPress();
        }
    }

    @Override
    public void notifyMoved(final int x, final int y) {
        if (listener != null) {
            listener.onMoved(x, y);
        }
    }

    void restorePosition() {
        // Both fractions default to -1 when nothing was saved. A saved value is multiplied by the
        // current size, so 0.5 on a 1920-high screen gives y = 960.
        float percentX = Preferences.of(FloatBallView.class.getName()).getFloat("pctX", -1.0F);
        float percentY = Preferences.of(FloatBallView.class.getName()).getFloat("pctY", -1.0F);
        int x = (int) (screenWidth * percentX);
        int y = (int) (screenHeight * percentY);
        // With no saved position, the start spot comes from style.sizes.direction: 1 is bottom
        // centre, 2 is right middle, and 3 is top centre, with finalY left at 0. The last branch
        // places the ball on the left edge at a seventh of the height plus 6 dp in portrait, or at
        // the top at a seventh of the width in landscape.
        if (percentX == -1.0F && percentY == -1.0F) {
            int location = style.sizes.direction;
            int finalY = 0;
            if (location == 0) {
                clampAndMove(0, AppConfigHolder.getInstance().getConfig().isPortrait()
                        ? (screenHeight - getSize()) / 2
                        : (screenHeight - getSize()) / 2 + DeviceUtil.getNotchHeight());
            }
            int finalX;
            if (location == 1) {
                finalX = (screenWidth - getSize()) / 2;
                finalY = screenHeight - getSize();
            } else if (location == 2) {
                finalX = screenWidth - getSize();
                finalY = (screenHeight - getSize()) / 2;
            } else if (location == 3) {
                finalX = AppConfigHolder.getInstance().getConfig().isPortrait()
                        ? (screenWidth - getSize()) / 2
                        + DeviceUtil.getNotchHeight()
                        : (screenWidth - getSize()) / 2;
            } else {
                if (AppConfigHolder.getInstance().getConfig().isPortrait()) {
                    clampAndMove(0, (screenHeight - getSize()) / 7 + ResUtils.dpToPx(6.0F));
                    return;
                }
                finalX = (screenWidth - getSize()) / 7;
            }
            clampAndMove(finalX, finalY);
        } else {
            clampAndMove(x, y);
        }
    }
}
