/*
 * HTML fragment that, while shouldMakeTranslucent returns true, refreshes the system UI after
 * results and fits the window once its view exists. makeTranslucent, when called, turns the host
 * activity translucent on API 26 alone by clearing the window backgrounds and invoking hidden
 * Activity methods through reflection. Subclasses turn off the refresh and the fit by overriding
 * shouldMakeTranslucent.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.common.dialog.HtmlFragment;

import java.lang.reflect.Method;

public class TranslucentFragment extends HtmlFragment {

    @Override
    public void onResult(int resultCode) {
        super.onResult(resultCode);
        if (shouldMakeTranslucent()) DeviceUtil.refreshSystemUi(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shouldMakeTranslucent()) DeviceUtil.fitWindow(getActivity());
    }

    // API 26 only: converts the activity to translucent through hidden Activity methods
    @SuppressWarnings("unchecked")
    protected void makeTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) return;
        try {
            // The backgrounds are cleared first so whatever lies behind the activity shows through
            // once the conversion succeeds.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);

            // The activity's current options are read back so the conversion can reuse them.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            Class[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClass = null;
            // The listener type is found by name because it is not public; if nothing matches, the
            // parameter type stays null and the method lookup below throws and is caught.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener"))
                    translucentConversionListenerClass = clazz;
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClass, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // A null listener means no callback is made when the conversion finishes.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable th) {
            // Any reflection failure is printed and ignored.
            th.printStackTrace();
        }
    }

    /**
     * Defaults to true; both onResult and onViewCreated consult it.
     */
    protected boolean shouldMakeTranslucent() {
        return true;
    }
}
