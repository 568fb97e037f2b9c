/*
 * Watches the application lifecycle for the dialog's own activity. Each resume of that activity
 * rechecks free space at the dialog's path and closes the dialog once there is enough, and
 * destroying it unregisters this callback. The identity comparison stops other activities from
 * triggering either action.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

class StorageRecheckCallback extends ActivityLifecycleAdapter {
    final StorageDialog dialog;

    StorageRecheckCallback(StorageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        if (dialog.activity == activity) {
            dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if (dialog.activity == activity
                && dialog.storageChecker.hasEnoughSpace(dialog.path)) {
            dialog.dismiss();
            dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
