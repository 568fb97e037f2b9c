/*
 * Keeps at most one activation dialog alive. show cancels the previous dialog, creates a new one
 * whose kind is chosen by the token manager's activation mode, and starts it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

public class LoadingDialogManager {

    private static Cancellable currentDialog;

    public static void show(Activity activity, final Callback<Void> callback) {
        if (currentDialog != null) {
            // 上一个弹窗需要优先处理取消的逻辑
            currentDialog.cancel();
        }

        // The wrapper clears the static slot before forwarding, so a later show does not cancel a
        // dialog that has already finished.
        currentDialog = createDialog(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                currentDialog = null;
                callback.onResult(result);
            }
        });
        currentDialog.start();
    }

    private static Cancellable createDialog(Activity activity, Callback<Void> callback) {
        // Chooses ActivationInterceptor when the activation-mode flag is set, otherwise
        // CdKeyActivator.
        boolean useAidServer = DeviceManager.getInstance().getTokenManager().dujia.isActivateModeTwo();
        return useAidServer ?
                new ActivationInterceptor(activity, callback) :
                new CdKeyActivator(activity, callback);
    }
}
