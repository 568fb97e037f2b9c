/*
 * The view operations that BallTouchHandler and EdgeScroller need: logical position and moves,
 * alpha and touchability, listener notifications, message-queue posting, and the screen and ball
 * sizes.
 */
package cn.m4399.operate.ball;

import android.content.Context;

interface FloatBallHost {
    void setTouchable(boolean touchable);

    void moveBy(int deltaX, int deltaY);

    int getPosX();

    int getPosY();

    void setAlpha(int alpha);

    void notifyHalfHidden(boolean gone);

    void notifyTap();

    void notifyLongPress();

    void notifyMoved(int x, int y);

    void notifyRelease();

    void notifyAnimationEnd();

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    boolean removeCallbacks(Runnable runnable);

    Context getContext();

    int getScreenWidth();

    int getScreenHeight();

    int getSize();
}
