/*
 * A translucent web page for foreign or real-name flows that listens to page script through two
 * bridges. Script can report completion, either by calling finishActivity or by sending one of
 * three known event names, and either way realNameDone is set. When the fragment is destroyed with
 * that flag set, it fetches the user again and refreshes the anti-cheat state. On success it
 * broadcasts the close action to dismiss dependent dialogs and resumes anti-cheat.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.aga.anti.ClosableDialog;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends TranslucentFragment {

    /**
     * Set only by page script and never cleared. onDestroy reads it to decide whether to refresh.
     */
    private boolean realNameDone;

    @Keep
    private class ForeignJsInterface {

        @JavascriptInterface
        public String device() {
            return DeviceManager.getInstance().getDeviceInfo();
        }

        @JavascriptInterface
        public void finishActivity(String param) {
            // The flag is set before close so that the resulting onDestroy sees it.
            realNameDone = true;
            close();
        }
    }

    private void refreshRealnameState() {
        // Refresh the user's auth state
        DeviceManager.getInstance().fetchUser(
                new Callback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        if (result.isSuccess()) {
                            DeviceManager.getInstance().getAntiCheat()
                                    .refreshUserInfo(result.getData(), false, true,
                                            new Callback<PopupConfig2>() {
                                                @Override
                                                public void onResult(Result<PopupConfig2> re) {
                                                    if (AccountStates.isAuthError(re))
                                                        Navigator.showMessage(re.getMessage());
                                                    else {
                                                        // Close dependent dialogs
                                                        Intent intent = new Intent(ClosableDialog.closeAction);
                                                        // The fragment may already be detached when this
                                                        // callback runs after onDestroy, so the broadcast is
                                                        // skipped if there is no activity.
                                                        if (getActivity() != null)
                                                            getActivity().sendBroadcast(intent);

                                                        if (AccountStates.isSuccessCode(re))
                                                            AccountStates.logout();
                                                        DeviceManager.getInstance().getAntiCheat().resume();
                                                    }
                                                }
                                            });
                        } else
                            Navigator.showMessage(result.getMessage());
                    }
                });

        // Runs right after fetchUser is called, without waiting for the fetch or refresh result.
        if (DeviceManager.getInstance().getAuthListener() != null)
            DeviceManager.getInstance().getAuthListener().onResult(Result.SUCCESS);
    }

    @Override
    public void onDestroy() {
        if (realNameDone)
            refreshRealnameState();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Page script reaches device and finishActivity through "android", and send through
        // "AppBridge".
        jsBridge.addInterface(new ForeignJsInterface(), "android");
        jsBridge.addInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    @JavascriptInterface
    public void send(String event) {
        try {
            final JSONObject json = new JSONObject(event);
            // A missing name defaults to "", which matches none of the events. Any other name
            // leaves the flag as it was.
            String name = json.optString("name", "");
            if ("sec:abroad/realname/success".equals(name)
                    || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name))
                realNameDone = true;

        } catch (JSONException e) {
            // Malformed JSON is logged and ignored, and the flag stays unchanged.
            e.printStackTrace();
        }
    }

}
