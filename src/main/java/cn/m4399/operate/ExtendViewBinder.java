/*
 * Attaches the click listeners of ButtonSpec entries to views found by id in a container;
 * bindExtendViews uses the activity's extend-view container.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.util.ResUtils;

public class ExtendViewBinder {
    public static void bindExtendViews(Activity cab, ConfigProvider.ButtonSpec[] buttons) {
        bindViews((ViewGroup) cab.findViewById(ResUtils.id("ct_account_extend_view_container")), buttons);
    }

    public static boolean bindViews(ViewGroup container, ConfigProvider.ButtonSpec[] buttons) {
        // Returns false for a null container or a null or empty spec array. Otherwise it returns
        // true even if no view matched, and skips specs with no matching view or no listener.
        if (container == null || buttons == null || buttons.length <= 0) {
            return false;
        }

        for (ConfigProvider.ButtonSpec spec : buttons) {
            View btn = container.findViewById(spec.id);
            if (btn != null && spec.listener != null) {
                btn.setFocusable(true);
                btn.setClickable(true);
                btn.setOnClickListener(spec.listener);
            }
        }
        return true;
    }
}
