/*
 * Runs one authentication round. start replies 53 at once for a user state that was skipped
 * earlier; otherwise it posts the device info and state, shows a loading dialog and parses the
 * reply as AuthConfig. handleConfig then reports 50, shows a dialog built by DialogFactory, or
 * reports 57 when there is no main button. The static skippedStates set is shared with
 * LogicDialog's skip button and lasts as long as the class is loaded. When a dialog ends with 54
 * and its main button is not a close button, start runs again and fetches a fresh config.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.dialog.LoadingDialog;

import java.util.HashSet;

public class AuthManager {
    /**
     * Filled by LogicDialog's skip button. A state in this set makes start reply 53 without any
     * request.
     */
    final static HashSet<String> skippedStates = new HashSet<>();

    private void handleConfig(
            final Activity activity, final AuthConfig config, final ResultCallback callback) {
        if (config.status == 50) {
            reply(callback, 50, ResUtils.getStringId("m4399_ope_auth_logic_passed"));
        } else if (config.mainButton != null) {
            AbsDialog dialog = DialogFactory.createDialog(activity, config, new ResultCallback() {
                @Override
                public void onResult(int code, String message) {
                    Logger.debug("///===/// Authentication: %d, %s", code, message);
                    // A 54 (auditing) from a dialog whose main button opens steps restarts the
                    // whole flow. With a close-style main button, as in AuditDialog, the 54 goes
                    // straight to the caller.
                    if (code == 54 && !config.mainButton.isClose()) {
                        start(activity, callback);
                    } else {
                        callback.onResult(code, message);
                    }
                }
            });
            dialog.show();
        } else {
            // Reached when the status is not 50 and the config has no usable main button.
            reply(callback, 57, ResUtils.getStringId("m4399_ope_auth_logic_miss_config"));
        }
    }

    private void reply(ResultCallback callback, int code, int message) {
        callback.onResult(code, ResUtils.getString(message));
    }

    public void start(final Activity activity, final ResultCallback callback) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        String state = deviceManager.getUser().state;
        if (skippedStates.contains(state)) {
            reply(callback, 53, ResUtils.getStringId("m4399_ope_auth_logic_skip"));
            return;
        }

        final LoadingDialog loading = LoadingDialog.open(
                activity, ResUtils.getStringId("m4399_ope_loading"));
        RequestBuilder.newPost()
                .setUrl("https://m.api.example/openapiv2/flex-index.html")
                .addBodyParam("device", deviceManager.getDeviceInfo())
                .addBodyParam("state", deviceManager.getUser().state)
                .enqueueTyped(AuthConfig.class, new Callback<AuthConfig>() {
                    @Override
                    public void onResult(Result<AuthConfig> result) {
                        // The loading dialog is dismissed before either branch, so a logic dialog
                        // never opens on top of it.
                        loading.dismiss();
                        if (result.isSuccess()) {
                            handleConfig(activity, result.getData(), callback);
                        } else {
                            callback.onResult(
                                    57, result.getMessage());
                        }
                    }
                });
    }
}
