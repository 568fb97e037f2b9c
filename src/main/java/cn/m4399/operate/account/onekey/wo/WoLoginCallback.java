/*
 * Receives the login screen's result and hands it to a WoLoginCallbackTask on the activity's UI
 * thread. It carries the provider, load callback and negotiation that the task needs to finish or
 * exchange the login.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;

import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

class WoLoginCallback implements Callback<String> {
    final WoLoginProvider provider;
    final Negotiation negotiation;
    final LoadCallback loadCallback;
    final Activity activity;

    WoLoginCallback(WoLoginProvider provider,
                    Activity activity,
                    LoadCallback loadCallback,
                    Negotiation negotiation) {
        this.provider = provider;
        this.activity = activity;
        this.loadCallback = loadCallback;
        this.negotiation = negotiation;
    }

    @Override
    public void onResult(final Result<String> tokenFromWo) {
        // The info log records only the success flag, while the verbose log prints the full
        // result.
        Logger.info("====== 3.3 Login-Wo callback: %s", tokenFromWo.isSuccess());
        Logger.verbose("****** 3.3 Login-Wo callback: %s", tokenFromWo);

        activity.runOnUiThread(new WoLoginCallbackTask(this, tokenFromWo));
    }
}
