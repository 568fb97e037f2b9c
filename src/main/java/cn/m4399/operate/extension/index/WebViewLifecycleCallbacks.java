/*
 * Pauses and resumes one web view in step with the activities it is told to track.
 * registerCallbacks hooks into the application lifecycle, and trackActivity and untrackActivity
 * choose which activities count. Only pause and resume events of a tracked activity reach the web
 * view. Tracked activities are held weakly, so an activity that is no longer reachable elsewhere
 * leaves the set without being untracked.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 被跟踪的 Activity 暂停/恢复时，同步暂停/恢复 WebView
 */
public class WebViewLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final AlWebView webView;
    /**
     * Weak-keyed set: an entry disappears once its activity is otherwise unreachable.
     */
    private final Set<Activity> activeActivities;

    public WebViewLifecycleCallbacks(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
        this.activeActivities = Collections.newSetFromMap(
                new WeakHashMap<Activity, Boolean>());
    }

    /**
     * Has no effect on the web view until at least one activity is tracked; pair it with
     * unregisterCallbacks.
     */
    public void registerCallbacks() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void trackActivity(Activity activity) {
        activeActivities.add(activity);
    }

    public void unregisterCallbacks() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    public void untrackActivity(Activity activity) {
        activeActivities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause and resume events from untracked activities are ignored.
        if (activeActivities.contains(activity)) webView.pause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activeActivities.contains(activity)) webView.resume();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

}
