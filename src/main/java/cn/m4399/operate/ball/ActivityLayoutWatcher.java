/*
 * Watches one activity's content view for layout changes and the application's activity lifecycle,
 * and forwards both to a single LifecycleListener. register() sets the listener and unregister()
 * clears it. Every callback checks the listener for null, so events that arrive before register()
 * or after unregister() are dropped. Lifecycle events are filtered to the watched activity, except
 * resume, which reacts to other activities after the watched one has stopped.
 */
package cn.m4399.operate.ball;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.DeviceUtil;

class ActivityLayoutWatcher implements Application.ActivityLifecycleCallbacks,
        View.OnLayoutChangeListener {
    private final Activity activity;
    private final View content;
    /**
     * Makes repeated register() or unregister() calls no-ops.
     */
    private boolean registered;
    /**
     * Set when the watched activity stops and cleared the next time a different activity resumes,
     * so the ball is re-shown at most once per stop.
     */
    private boolean wasStopped;
    private LifecycleListener callback;

    ActivityLayoutWatcher(Activity ctx) {
        this.activity = ctx;
        this.content = ctx.findViewById(android.R.id.content);
        content.addOnLayoutChangeListener(this);
    }

    void unregister() {
        if (registered) {
            registered = false;
            callback = null;
            content.removeOnLayoutChangeListener(this);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    void register(LifecycleListener listener) {
        if (registered) {
            return;
        }

        callback = listener;
        registered = true;
        content.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (callback != null && activity == this.activity) {
            // The listener is notified before unregister() clears it; reversing the order would
            // drop the onDestroyed call and leave the watcher detached silently.
            callback.onDestroyed(activity);
            unregister();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // do nothing.
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Fires only for activities other than the watched one. For example, after the watched
        // activity stops and another activity comes to the front, the ball is made visible again
        // with animation.
        if (wasStopped && callback != null && activity != this.activity) {
            wasStopped = false;
            callback.setFabVisible(true, true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (callback != null && activity == this.activity) {
            callback.onStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback != null && activity == this.activity) {
            // Hides the ball and records the stop before onStopped runs, so the listener sees the
            // ball already hidden.
            callback.setFabVisible(false, true);
            wasStopped = true;
            callback.onStopped(activity);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes that happen while the activity is finishing are ignored.
        if (callback != null && !activity.isFinishing()) {
            if (DeviceUtil.getRotation() == 0) {
                // Minus the layout's offset in the DecorView if so.
                callback.onSizeChanged(right - left, bottom - top);
            } else {
                // With a non-zero rotation the raw right and bottom edges are passed on. A content
                // view at top 72 with bottom 1080 reports height 1080 here, but 1008 in the branch
                // above.
                callback.onSizeChanged(right, bottom);
            }
        }
    }

    interface LayoutListener {
        /**
         * Called when the content layout changes.
         *
         * @param width  canvas width
         * @param height canvas height
         */
        void onSizeChanged(int width, int height);
    }

    interface LifecycleListener extends LayoutListener {
        void onStopped(Activity activity);

        void onStarted(Activity activity);

        void onDestroyed(Activity activity);

        void setFabVisible(boolean visible, boolean animate);
    }
}
