/*
 * Gates a flow on the dujia activation switch. When the switch is off the flow passes with
 * SUCCESS; an invalid activity fails with FAILED; otherwise the callback goes to
 * LoadingDialogManager.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

public class VerifyGate {
    public static void checkAndRun(Activity activity, Callback<Void> onFinish) {
        if (!isEnabled()) {
            onFinish.onResult(Result.SUCCESS);
            return;
        }

        if (!ActivityUtils.isValid(activity)) {
            Logger.warn("activity not valid");
            onFinish.onResult(Result.FAILED);
            return;
        }

        LoadingDialogManager.show(activity, onFinish);
    }

    public static boolean isEnabled() {
        // Reads activateSwitched from the token manager's dujia config.
        return DeviceManager.getInstance().getTokenManager().dujia.activateSwitched;
    }
}
