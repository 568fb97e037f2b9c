/*
 * Builds a bubble from one inflated layout and shows it at the top of the current game activity on
 * the next pass of the main looper. create posts showTask, so the chained setters run first.
 * Setters that matter after the window exists (width, countdown) update it live; the others apply
 * only when it shows. The countdown is driven by tickTask on the same handler and measured against
 * uptime. hide cancels both tasks and sets hidden, which show checks, so a bubble hidden before
 * its turn never appears.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.ResUtils;

/**
 * A bubble at the top of the game's current activity: a content view above an action button and a
 * dismiss button, which may count down and then hide the bubble.
 * <p>
 * {@link #create()} returns it at once and shows it on the main thread right after the work in
 * hand, so the caller sets it up in the same turn. Its layout is {@code m4399_ope_bubble_popup}.
 */
public class BubblePopup {
    /**
     * Showing, ticking and cancelling all go through this one main-looper handler, so
     * removeCallbacks in hide reaches every pending task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View root;
    private final FrameLayout container;
    private final TextView actionView;
    private final TextView dismissView;
    /**
     * Null until show succeeds, and null again after destroy.
     */
    private PopupWindow window;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int topMargin;
    private boolean autoDismiss;
    private boolean outsideTouchable;
    /**
     * Set by hide and never cleared, so one instance shows at most once.
     */
    private boolean hidden;
    private CharSequence dismissText;
    private long countdown;
    /**
     * Uptime in milliseconds at which the countdown ends; set by startCountdown.
     */
    private long countdownEnd;

    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    private BubblePopup() {
        // Inflated with the app context, before any activity is known; the window is attached to
        // an activity only in show.
        root = AppContext.inflate(ResUtils.layoutId("m4399_ope_bubble_popup"));
        container = (FrameLayout) root.findViewById(ResUtils.viewId("m4399_ope_id_bubble_content"));
        actionView = (TextView) root.findViewById(ResUtils.viewId("m4399_ope_id_bubble_action"));
        dismissView = (TextView) root.findViewById(ResUtils.viewId("m4399_ope_id_bubble_dismiss"));
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public static BubblePopup create() {
        BubblePopup bubble = new BubblePopup();
        // Posting instead of showing at once lets setters called in the same turn be in place when
        // show reads width, topMargin and outsideTouchable.
        bubble.handler.post(bubble.showTask);
        return bubble;
    }

    public BubblePopup setContentView(View content) {
        container.removeAllViews();
        container.addView(content);
        return this;
    }

    /**
     * @param width in pixels
     */
    public BubblePopup setWidth(int width) {
        this.width = width;
        if (window != null) {
            // Resizes a window that is already made; before show, the stored width is used when
            // the window is built.
            window.update(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    /**
     * @param margin the space between the top of the activity's window and the bubble, in pixels
     */
    public BubblePopup setTopMargin(int margin) {
        this.topMargin = margin;
        return this;
    }

    /**
     * @param touchable true to hide the bubble on a touch outside it (the touch still reaches the
     *                  game)
     */
    public BubblePopup setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
        return this;
    }

    /**
     * @param autoDismiss true to hide the bubble when the countdown of the dismiss button runs out
     */
    public BubblePopup setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * Sets the dismiss button: its text (empty for no button) followed by the seconds left while
     * the countdown runs.
     *
     * @param millis the countdown, from when the bubble shows; 0 for none
     */
    public BubblePopup setCountdown(CharSequence text, long millis) {
        dismissText = text;
        countdown = millis;
        // The empty check covers null as well, so setCountdown(null, 0) removes the button.
        dismissView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        dismissView.setText(text);
        if (window != null) {
            // After show the countdown restarts from now; before show, show itself starts it.
            startCountdown();
        }
        return this;
    }

    public BubblePopup setButton(CharSequence text, long millis) {
        return setCountdown(text, millis);
    }

    /**
     * Shows the action button with the text; the listener runs on its tap.
     */
    public BubblePopup setAction(CharSequence text, View.OnClickListener listener) {
        actionView.setText(text);
        actionView.setOnClickListener(listener);
        actionView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Hides the bubble for good; before it shows, it never shows.
     */
    public void hide() {
        hidden = true;
        // Cancelling showTask stops a bubble that has not shown yet; cancelling tickTask stops a
        // running countdown from changing the text or hiding again.
        handler.removeCallbacks(showTask);
        handler.removeCallbacks(tickTask);
        try {
            if (window != null && window.isShowing()) {
                window.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // the activity went away with its window, and the bubble with it
        }
    }

    /**
     * Hides the bubble and lets go of its views and listeners.
     */
    public void destroy() {
        hide();
        actionView.setOnClickListener(null);
        container.removeAllViews();
        // With the window dropped, later calls to setWidth or setCountdown only store their
        // values.
        window = null;
    }

    private void show() {
        Activity activity = DeviceManager.getInstance().getActivity();
        // The activity is looked up when the post runs, not in create, so the bubble goes to
        // whatever activity is current then.
        if (hidden || !ActivityUtils.isAlive(activity)) {
            return;
        }
        window = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, here transparent, is what lets a PopupWindow dismiss on an
        // outside touch on older platform levels, so outsideTouchable takes effect.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(outsideTouchable);
        window.setAnimationStyle(android.R.style.Animation_Toast);
        // Anchored on the decor view at top centre; topMargin is the y offset from the top of the
        // window.
        window.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, topMargin);
        startCountdown();
    }

    private void startCountdown() {
        // Any pending tick is cancelled first, so a restart never leaves two tick chains running.
        handler.removeCallbacks(tickTask);
        if (countdown > 0) {
            countdownEnd = SystemClock.uptimeMillis() + countdown;
            tick();
        }
    }

    private void tick() {
        // The time left is recomputed from uptime on every tick, so a late tick does not make the
        // countdown drift.
        long left = countdownEnd - SystemClock.uptimeMillis();
        if (left <= 0) {
            // When the countdown ends the plain text comes back; without autoDismiss the bubble
            // stays, and the button still hides it on a tap.
            dismissView.setText(dismissText);
            if (autoDismiss) {
                hide();
            }
            return;
        }
        dismissView.setText(ResUtils.format(ResUtils.stringId("m4399_ope_bubble_countdown"),
                dismissText, (left + 999) / 1000));
        // Waits at most one second: with 1500 ms left it waits 1000, leaving 500, and the next
        // tick waits 500 and lands on 0.
        handler.postDelayed(tickTask, Math.min(left, 1000));
    }
}
