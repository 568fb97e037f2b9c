/*
 * Receives a string for a bubble and passes its data, with the current bubble, to ActionDispatcher
 * as a click. When that click finishes, BubbleDismissCallback opens the alert's link. The popups,
 * activity and alert are kept for that step.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.AlertInfo;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class BubbleLoadCallback implements Callback<String> {
    final AntiAddictionPopups popups;
    final Activity activity;
    final AlertInfo alertInfo;

    BubbleLoadCallback(AntiAddictionPopups popups, Activity activity, AlertInfo alertInfo) {
        this.popups = popups;
        this.activity = activity;
        this.alertInfo = alertInfo;
    }

    @Override
    public void onResult(Result<String> result) {
        // popups.bubble is read when the result arrives, so it is whichever bubble is current
        // then.
        ActionDispatcher.dispatchClick(activity, popups.bubble, result.data(),
                new BubbleDismissCallback(this));
    }
}
