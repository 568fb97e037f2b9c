/*
 * Shows short toasts from any thread and starts activities without letting a missing target crash
 * the caller. Every toast variant, whether it takes text or a string resource, ends in
 * toast(CharSequence). That method reads the shared application context from AppContext and moves
 * to the main looper when called from another thread. Resource ids are turned into text through
 * ResUtils before that.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Tells the user things with toasts, and starts pages.
 */
public class Navigator {

    /**
     * Shows the text as a short toast, on the main thread; empty text shows nothing.
     */
    public static void toast(final CharSequence text) {
        // With no context, Toast.makeText could not run, so the toast is dropped, not queued. The
        // check runs on the calling thread, and the runnable reads the context again when it runs.
        if (TextUtils.isEmpty(text) || AppContext.getContext() == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast shows at once, in order with nearby UI work. Other threads
        // post it, so it appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void toast(int textRes) {
        // The id is resolved before the empty check, so an unknown id throws
        // Resources.NotFoundException instead of showing nothing.
        toast(ResUtils.getString(textRes));
    }

    public static void show(CharSequence text) {
        toast(text);
    }

    public static void show(int textRes) {
        toast(textRes);
    }

    public static void showToast(CharSequence text) {
        toast(text);
    }

    public static void showToast(int textRes) {
        toast(textRes);
    }

    public static void toastText(CharSequence text) {
        toast(text);
    }

    public static void showMessage(CharSequence text) {
        toast(text);
    }

    public static void showNotice(CharSequence text) {
        toast(text);
    }

    public static void showTip(CharSequence text) {
        toast(text);
    }

    public static void showResToast(int textRes) {
        toast(textRes);
    }

    public static void showMessageRes(int textRes) {
        toast(textRes);
    }

    /**
     * @return false when no app can open the intent
     */
    public static boolean startActivity(Activity activity, Intent intent) {
        // Any exception from startActivity, such as ActivityNotFoundException, is logged and
        // becomes false. A null activity also ends here, through NullPointerException.
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }
}
