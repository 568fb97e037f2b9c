/*
 * Action dialog that closes when a broadcast with closeAction arrives; the action string ends with
 * the configured app key. The constructor registers the receiver on the Application context, and
 * dismiss unregisters it once before running the real dismiss 800 ms later.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;

public class ClosableDialog extends AbsActionDialog {
    /**
     * Built when the class loads, so the app config must already be available by then.
     */
    public static final String closeAction = "close.secondary.dialog" + AppConfigHolder.getInstance().getConfig().getKey();
    private BroadcastReceiver closeReceiver;

    public ClosableDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        setOwnerActivity(activity);
        registerCloseReceiver(activity);
    }

    private void registerCloseReceiver(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(closeAction);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };
        // Registered on the Application, the receiver stays live until dismiss removes it.
        activity.getApplication().registerReceiver(closeReceiver, intentFilter);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void dismiss() {
        // Nulling the receiver makes later dismiss calls skip unregistering, which would throw for
        // a receiver already removed.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ClosableDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }
}
