/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty body. Being abstract, it is
 * only registered through a subclass, which inherits the empty bodies for every event it leaves
 * alone.
 */
package cn.m4399.operate.support.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks that do nothing: a subclass overrides only the events it needs.
 */
public abstract class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
    /**
     * The platform passes a null savedInstanceState when the activity starts fresh, so an override
     * that reads it must check for null.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // no action by default
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // no action by default
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // no action by default
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // no action by default
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // no action by default
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // no action by default
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // no action by default
    }
}
