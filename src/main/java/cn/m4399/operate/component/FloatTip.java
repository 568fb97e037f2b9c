/*
 * Shows a view in a PopupWindow over the current activity for a set time, after an optional delay,
 * with one main-looper handler running both timers. The setters only store values. show posts one
 * task, which at fire time finds the current activity, builds the window and posts the dismissal
 * after the duration. The window field is shared by that task and dismiss, so a later show on the
 * same instance replaces it.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;

/**
 * A short tip floating over the game's current activity for a while, such as the greeting after a
 * login. Built with {@link #create()} and the chained setters, shown with {@link #show(long)}.
 */
public class FloatTip {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View content;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    /**
     * 0, the value used when no style is set, means no window animation for a PopupWindow.
     */
    private int animation;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private long showDelay;
    private PopupWindow window;

    public static FloatTip create() {
        return new FloatTip();
    }

    /**
     * The view the tip shows; a view that sits in a layout brings its whole layout.
     */
    public FloatTip anchor(View view) {
        content = view;
        return this;
    }

    /**
     * Where the tip sits in the activity's window, as {@link Gravity} flags.
     */
    public FloatTip gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * The window animation style of the tip's coming and going.
     */
    public FloatTip animation(int animationStyle) {
        this.animation = animationStyle;
        return this;
    }

    /**
     * @param width in pixels
     */
    public FloatTip width(int width) {
        this.width = width;
        return this;
    }

    /**
     * @param delay in milliseconds, between {@link #show(long)} and the tip showing
     */
    public FloatTip showDelay(long delay) {
        this.showDelay = delay;
        return this;
    }

    /**
     * After the show delay, shows the tip over the current activity for the duration, then hides
     * it. Nothing shows when there is no live activity then.
     *
     * @param duration in milliseconds
     */
    public void show(final long duration) {
        // Every value, the activity included, is read when the delay ends, so setters called after
        // show but before then still apply.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = DeviceManager.getInstance().getActivity();
                // With no view set, or no live activity by then, the tip is dropped and not tried
                // again.
                if (content == null || !ActivityUtils.isAlive(activity)) {
                    return;
                }
                // A view that has a parent can't be handed to the window by itself, so its topmost
                // ancestor is shown in its place.
                View shown = content.getParent() == null ? content : content.getRootView();
                window = new PopupWindow(shown, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setAnimationStyle(animation);
                // Both offsets are 0, so the gravity alone places the tip against the window's
                // edges.
                window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, 0);
                // The duration counts from showing, not from the show call: show(d) keeps the tip
                // up for d after the show delay has passed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, duration);
            }
        }, showDelay);
    }

    private void dismiss() {
        try {
            if (window != null && window.isShowing()) {
                window.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // the activity went away with its window, and the tip with it
        }
        // Cleared even when dismiss failed, so the tip keeps no reference to a window that is
        // gone.
        window = null;
    }
}
