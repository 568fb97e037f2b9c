/*
 * Handles the close button of StorageDialog: it dismisses the dialog and unregisters the recheck
 * lifecycle callback, so a later resume cannot recheck storage for a closed dialog.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

class DismissClickListener implements View.OnClickListener {
    final ActivityLifecycleAdapter callback;
    final StorageDialog dialog;

    DismissClickListener(StorageDialog dialog, ActivityLifecycleAdapter callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(callback);
    }
}
