/*
 * When the bubble's dispatched click finishes, opens the alert's link through the popups'
 * openGameEntity, taking the activity and alert from the wrapped load callback.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

class BubbleDismissCallback implements Callback<Void> {
    final BubbleLoadCallback loadCallback;

    BubbleDismissCallback(BubbleLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onResult(Result<Void> result) {
        loadCallback.popups.openGameEntity(loadCallback.activity, loadCallback.alertInfo.link);
    }
}
