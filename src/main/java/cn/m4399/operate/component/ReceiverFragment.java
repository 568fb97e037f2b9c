/*
 * HTML fragment that closes itself when a broadcast matching HtmlDialogHelper's close filter
 * arrives, and keeps the system UI in step while it is shown. init applies the fullscreen setting
 * from isFullscreen, refreshes the system UI and registers the receiver. onDestroy unregisters
 * that receiver and turns fullscreen off, so the two calls pair up.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.extension.index.HtmlDialogHelper;

@SuppressWarnings({"NullableProblems", "FieldCanBeLocal"})
public class ReceiverFragment extends HtmlFragment {

    // Held so onDestroy can unregister the same instance; it is null before init and after
    // destroy.
    private BroadcastReceiver receiver;

    // Closes this fragment when the close broadcast arrives
    private void registerReceiver(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any error while closing is printed rather than thrown out of the receiver.
                    close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, HtmlDialogHelper.createCloseFilter());
    }

    @Override
    public void onResult(int resultCode) {
        super.onResult(resultCode);
        // The system UI is refreshed after every result callback, just as it is in init.
        DeviceUtil.refreshSystemUi(getActivity());
    }

    // Subclasses override this to request fullscreen; the default keeps it off.
    protected boolean isFullscreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        DeviceUtil.setFullscreen(isFullscreen());
        DeviceUtil.refreshSystemUi(getActivity());
        // Without an activity no receiver is registered, and onDestroy then skips unregistering.
        if (null != getActivity()) registerReceiver(getActivity());
    }

    @Override
    public void onDestroy() {
        if (null != getActivity() && null != receiver) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        DeviceUtil.setFullscreen(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DeviceUtil.fitWindow(getActivity());
    }

}
