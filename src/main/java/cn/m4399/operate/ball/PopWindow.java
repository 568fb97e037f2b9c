/*
 * Wraps one activity's floating ball view, its message bubble, a trash target and a tilt detector.
 * The constructor builds the views only for a live activity. attach then restores the ball's
 * position, registers the layout watcher, becomes the ball's listener and shows it. Drag, tap and
 * animation events come back through FloatBallView.Listener, and activity start, stop and destroy
 * come through ActivityLayoutWatcher.LifecycleListener. setFabVisible measures the span from a tap
 * to the next non-visible call while tracking is on, and reports it.
 */
package cn.m4399.operate.ball;

import android.app.Activity;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.provider.DeviceManager;

import org.json.JSONObject;

class PopWindow implements ActivityLayoutWatcher.LifecycleListener, FloatBallView.Listener {

    private FloatBallView floatingView; // 悬浮球
    private ActivityLayoutWatcher overlay;
    private PopHelper.DismissListener dismissListener;
    private BallPopOverlay bubbleView;
    private TiltDetector tipWindow;
    private TrashView scrollHelper;
    /**
     * Set by markPaused; the next setFabVisible(false, true) consumes it to bank time instead of
     * reporting.
     */
    private boolean paused;
    private boolean tracking;
    /**
     * Milliseconds banked across pauses within one tracked span; it is zeroed each time a duration
     * is reported.
     */
    private long visibleAccumulated;
    private long visibleSince;

    /**
     * When the activity is not alive, every field stays null.
     */
    PopWindow(PopHelper.PopBuilder builder) {
        Activity activity = builder.activity;
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        overlay = new ActivityLayoutWatcher(activity);
        floatingView = BallView.builder(activity)
                .setDirection(builder.position)
                .setIconStyle(builder.style)
                .build();
        scrollHelper = new TrashView(activity);
        bubbleView = new BallPopOverlay(activity);
    }

    @Override
    public void onSizeChanged(int screenWidth, int screenHeight) {
        bubbleView.onSizeChanged(screenWidth, screenHeight);
        floatingView.onSizeChanged(screenWidth, screenHeight);
        scrollHelper.setScreenSize(screenWidth, screenHeight);
    }

    /**
     * Closes any tracked timing first. It then hides the ball, saves its position if it still
     * reports showing, and detaches the trash, bubble and layout watcher before stopping the tilt
     * detector.
     */
    public void destroy() {
        // 结束显示时长统计
        setFabVisible(false, false);

        if (floatingView != null) {
            floatingView.hide(false);
            if (floatingView.isShowing()) {
                floatingView.savePosition(false);
            }
            floatingView.notifyAnimationEnd();
        }
        scrollHelper.detach();
        bubbleView.removeFromWindow();
        overlay.unregister();

        if (tipWindow != null) {
            tipWindow.stop();
        }

        ClickEventReporter.report(130);
    }

    public void setDismissListener(PopHelper.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Returns early when the ball is already showing, so a repeated call does not register twice.
     * Each real attach creates a new tilt detector.
     */
    public void attach() {
        if (floatingView.isShowing()) {
            return;
        }

        floatingView.restorePosition();
        overlay.register(this);
        floatingView.setListener(this);
        floatingView.show();
        tipWindow = new TiltDetector();
        tipWindow.init(DeviceManager.getInstance().getActivity());
    }

    /**
     * The badge changes only while the ball is attached.
     */
    public void setActive(boolean active) {
        if (!isAttached()) {
            return;
        }

        floatingView.setShowBadge(active);
    }

    public void refresh() {
        bubbleView.reset();
    }

    void setTouchable(boolean state) {
        if (floatingView != null) {
            floatingView.setDragEnabled(state);
        }
    }

    /**
     * Sets the ball and bubble to GONE. With saveState the ball's position is saved and the tilt
     * detector started, and showAll stops the detector again.
     */
    void hide(boolean saveState) {
        if (floatingView != null) {
            floatingView.setVisibility(View.GONE);
            if (saveState) {
                floatingView.savePosition(true);
            }
            floatingView.hide(true);

            if (saveState) {
                tipWindow.start();
            }
        }

        if (bubbleView != null) {
            bubbleView.setVisibility(View.GONE);
        }
    }

    public boolean isAttached() {
        return floatingView.isShowing();
    }

    public void show(PopHelper.PopMessage msg) {
        showWithAction(msg, null);
    }

    /**
     * Messages are dropped when the ball is not attached. After showing, the bubble is placed next
     * to the ball through onAnimationEnd.
     */
    public void showWithAction(PopHelper.PopMessage message, PopHelper.ActionListener listener) {
        if (!isAttached()) {
            return;
        }

        bubbleView.show(message, listener);

        onAnimationEnd();
    }

    /**
     * Every event enables dragging, but only ACTION_DOWN is hit-tested. The hit box extends the
     * ball by a third of its size to the left and top. For example, posX 100, posY 400 and size 90
     * give range 30, x in (70, 190) and y in (370, 490). A position of (0, 0) is treated as
     * unknown and ignored.
     */
    void handleTouch(MotionEvent ev) {
        setTouchable(true);

        //判断手指有无触摸悬浮球
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int rawX = (int) ev.getRawX();
            int rawY = (int) ev.getRawY();

            Pair<Integer, Integer> point = getPanelPosition();
            Integer posX = point.first;
            Integer posY = point.second;


            if (posX == null) {
                posX = 0;
            }
            if (posY == null) {
                posY = 0;
            }
            if (posX == 0 && posY == 0) {
                return;
            }

            int fvSize = floatingView.getSize();

            String model = DeviceInfo.model;

            // For the listed models, when cutout adaptation is off, the right edge also extends by
            // |posX|. For example, posX -20 and size 150 give a right limit of 150 instead of 130.
            boolean fab_x_is_negative = false;
            //以下左侧挖孔屏机型按 x 坐标的绝对值向右扩展点击区域
            if (!AppConfigHolder.getInstance().getConfig().isCutoutAdapted()
                    && (model.equals("SM-G9730")
                    || model.equals("ANE-TL00")
                    || model.equals("V2199A")
                    || model.contains("YAL-AL")
            )
            ) {
                fab_x_is_negative = true;
            }
            //扩大点击区域
            int range = fvSize / 3;
            if (rawX > posX - range
                    && rawX < posX + fvSize + (fab_x_is_negative ? Math.abs(posX) : 0)
                    && rawY > posY - range
                    && rawY < posY + fvSize) {

                DeviceManager.getInstance().getVerifyManager().onCenterRequest();
            }
        }
    }

    Pair<Integer, Integer> getPanelPosition() {
        return new Pair<>(floatingView.getPosX(), floatingView.getPosY());
    }

    /**
     * true starts a span at now. false does nothing unless tracking is on. If saveStopTime is set
     * and the window was paused, the elapsed part is banked and a new span starts while tracking
     * continues. Otherwise the banked plus current time is reported: visibleSince 1000 and now
     * 4000 with nothing banked report 3000. A second event is sent when no pause occurred and
     * nothing was banked, and tracking then ends.
     */
    @Override
    public void setFabVisible(boolean fvVisible, boolean saveStopTime) {
        if (fvVisible) {
            visibleSince = System.currentTimeMillis();
        } else if (tracking) {
            long now = System.currentTimeMillis();
            if (saveStopTime && paused) {
                visibleAccumulated += now - visibleSince;
                visibleSince = System.currentTimeMillis();
                paused = false;
            } else {
                JSONObject extra = new JSONObject();
                try {
                    long alive = visibleAccumulated + (now - visibleSince);

                    extra.put("duration", String.valueOf(alive));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ClickEventReporter.reportWithExtra(73, extra.toString());

                if (!paused && visibleAccumulated <= 0) {
                    ClickEventReporter.report(72);
                }
                visibleAccumulated = 0;
                // Reset tracking state.
                tracking = false;
            }
        }
    }

    boolean isPanelVisible() {
        return isAttached() && floatingView.getVisibility() == View.VISIBLE;
    }

    public void markPaused() {
        paused = true;
    }

    /**
     * Saves the current position, hides without saving, then reads the position back before
     * showing both views again.
     */
    void restore() {
        if (floatingView != null) {
            floatingView.savePosition(true);
            hide(false);
            floatingView.restorePosition();
            showAll();
        }
    }

    void showAll() {
        if (floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
            floatingView.show();
            floatingView.resetSnapTimer();

            if (tipWindow != null) {
                tipWindow.stop();
            }
        }

        if (bubbleView != null) {
            bubbleView.setVisibility(View.VISIBLE);
        }
    }

    void markTracking() {
        tracking = true;
    }

    /**
     * Each drag release makes the verify manager refresh, then saves where the ball was dropped.
     */
    @Override
    public void onRelease() {
        DeviceManager.getInstance().getVerifyManager().refresh(false);
        floatingView.savePosition(false);
    }

    /**
     * Does nothing without a listener, so taps after release are ignored. Timing starts before the
     * listener runs, so FabController's markTracking covers the same span.
     */
    @Override
    public void onTap() {
        if (dismissListener != null) {
            setFabVisible(true, false);
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onLongPress() {

    }

    @Override
    public void onAnimationEnd() {
        int x = floatingView.getPosX();
        int y = floatingView.getPosY();
        int size = floatingView.getSize();
        bubbleView.placeAt(x, y, size);
    }

    /**
     * The bubble is removed while dragging, and the trash target is shown and checked against the
     * drag point.
     */
    @Override
    public void onMoved(int x, int y) {
        bubbleView.removeFromWindow();

        scrollHelper.show();
        scrollHelper.checkHover(x, y);
    }

    /**
     * The tilt detector restarts only while the ball is not attached.
     */
    @Override
    public void onStarted(Activity activity) {
        if (!isAttached()) {
            tipWindow.start();
        }
    }

    @Override
    public void onStopped(Activity activity) {
        if (tipWindow != null) {
            tipWindow.stop();
        }
    }

    @Override
    public void onDestroyed(Activity activity) {
        destroy();
    }


    /**
     * The hide hint dialog appears only when the ball was dragged onto the trash, not when it
     * half-hid automatically.
     */
    @Override
    public void onHalfHidden(boolean automatically) {
        scrollHelper.hide();
        if (scrollHelper.isHovering() && !automatically) {
            HideHintDialog.showHideHint();
        }

        ClickEventReporter.report(1);
    }
}
