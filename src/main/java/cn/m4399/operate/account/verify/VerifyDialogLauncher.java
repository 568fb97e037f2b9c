/*
 * Picks and shows the verification dialog that matches the model's type. Types 2, 3 and 4 use
 * token-based dialogs. Type 5 reports failure and shows an exit prompt. Any other value falls back
 * to SMS verification with the given phone.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;

public class VerifyDialogLauncher {

    private Dialog buildExitDialog(final VerifyModel info) {
        // Uses the activity held by DeviceManager, not the one passed to showVerifyDialog.
        Activity hostActivity = DeviceManager.getInstance().getActivity();
        return new ConfirmDialog(hostActivity, new AbsDialog.Builder()
                .setTitle(info.title)
                .setPositiveButton(info.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // kill_process destroys the anti-cheat component and finishes all
                        // activities. exit_popup only closes the prompt. Any other action leaves
                        // it open.
                        if (info.action.equals("kill_process")) {
                            dialog.dismiss();
                            DeviceManager.getInstance().getAntiCheat().destroy();
                            AppInfo.finishAll(DeviceManager.getInstance().getActivity());
                        } else if (info.action.equals("exit_popup")) {
                            dialog.dismiss();
                        }
                    }
                }));
    }

    public void showVerifyDialog(Activity hostActivity, VerifyModel info, String phone, Callback<VerifyResult> callback) {
        Dialog dialog;
        switch (info.type) {
            case 2:
                dialog = new BlockVerifyDialog(hostActivity, info.token, callback);
                break;
            case 3:
                dialog = new ClickVerifyDialog(hostActivity, info.token, callback);
                break;
            case 4:
                dialog = new SmVerifyDialog(hostActivity, info.token, info.sessionId, callback);
                break;
            case 5:
                // report the failure to the caller before showing the exit dialog
                callback.onResult(new Result<VerifyResult>(104,
                        false, info.payload));
                // The exit prompt itself never calls the callback.
                dialog = buildExitDialog(info);
                break;
            default:
                dialog = new SmsVerifyDialog(hostActivity, phone, callback);
                break;
        }
        // Any exception from show is printed and swallowed, and nothing is reported to the
        // callback from here.
        try {
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
