package cn.m4399.operate.recharge;

import android.os.Bundle;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.dialog.AbsActivity;

public class RechargeActivity extends AbsActivity {
    private boolean cancelHandled;

    private void cancelOnExit() {
        if (!cancelHandled) {
            RechargeManager.getInstance().cancelPending();
        }
        cancelHandled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppConfigHolder.getInstance().getConfig() != null) {
            setRequestedOrientation(AppConfigHolder.getInstance().getConfig().getOrientation());
        }

        super.onCreate(savedInstanceState);

        RechargeManager.getInstance().getResult().setResultCode(RESULT_OK);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelOnExit();
    }
}
