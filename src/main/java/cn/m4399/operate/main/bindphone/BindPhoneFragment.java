/*
 * Hosts a translucent web page for phone binding and reports its outcome to the game's binding
 * callback when the fragment is destroyed. The page calls in through the bindPhoneCallback bridge:
 * result only stores a code and message, while onResult also closes the fragment.
 */
package cn.m4399.operate.main.bindphone;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.provider.DeviceManager;

public class BindPhoneFragment extends TranslucentFragment {
    /**
     * -2 marks that the page never reported; onDestroy then sends 1 with the cancel message below.
     */
    private int resultCode = -2;
    private String resultMessage = ResUtils.getString(ResUtils.findStringId("m4399_ope_bind_phone_cancel_bind"));


    @Keep
    @JavascriptInterface
    public void onResult(int code, String result) {
        this.resultCode = code;
        this.resultMessage = result;
        close();
    }

    @Override
    public void onDestroy() {
        ResultCallback callback = DeviceManager.getInstance().getGameBinding();

        if (resultCode == -2) { // 没有回调
            callback.onResult(1, resultMessage);
        } else if (resultCode == 1 || resultCode == 2) {
            callback.onResult(0, resultMessage);
        } else {
            // 其他错误
            callback.onResult(resultCode, resultMessage);
        }

        setOrientation(AppConfigHolder.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        jsBridge.addInterface(this, "bindPhoneCallback");
        // Forced here and restored from the app config in onDestroy.
        setOrientation(1);
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void result(int code, String msg) {
        this.resultCode = code;
        this.resultMessage = msg;
    }
}
