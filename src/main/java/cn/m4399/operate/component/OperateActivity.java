/*
 * Applies the game's configured orientation to the host activity before the base activity sets
 * itself up.
 */
package cn.m4399.operate.component;

import android.os.Bundle;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.dialog.AbsActivity;

/**
 * The activity that hosts the SDK's pages, in the game's screen orientation (a page may turn it).
 */
public class OperateActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OperateConfig config = AppConfigHolder.getInstance().getConfig();
        // With no config loaded the orientation is left as it is; it is set before super.onCreate
        // so the base class starts in it.
        if (config != null) {
            setRequestedOrientation(config.getOrientation());
        }
        super.onCreate(savedInstanceState);
    }
}
