/*
 * Shows a low-storage dialog tied to an activity. On setup it registers a StorageRecheckCallback
 * with the application and binds the close button to a DismissClickListener. Both read the
 * activity, checker and path fields to recheck space or to unregister.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.ResUtils;

class StorageDialog extends AbsActionDialog {
    final Activity activity;
    final StorageSpaceChecker storageChecker;
    final String path;

    StorageDialog(StorageSpaceChecker storageChecker, Activity context,
                  AbsDialog.Builder builder, Activity activity, String path) {
        // context goes to the base dialog and activity is kept for lifecycle matching;
        // StorageSpaceChecker passes the same activity for both.
        super(context, builder);

        this.storageChecker = storageChecker;
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected void initData() {
        final ActivityLifecycleAdapter callback = new StorageRecheckCallback(this);
        activity.getApplication().registerActivityLifecycleCallbacks(callback);

        bindClick(ResUtils.id("m4399_ope_id_ib_close"), new DismissClickListener(this, callback));
    }
}
