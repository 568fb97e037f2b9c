/*
 * Puts a game activity's window into sticky immersive fullscreen by setting a window flag and the
 * decor view's system UI flags.
 */
package cn.m4399.operate.dialog;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The system bars of the SDK's windows.
 */
public class StatusBar {

    /**
     * Hides the status and navigation bars of the activity; a swipe from the edge shows them for a
     * while.
     */
    public static void setFullscreen(Activity activity) {
        Window window = activity.getWindow();
        // The window flag hides the status bar. The decor-view flags below also lay the content
        // out beneath both bars, so the layout does not shift when the bars reappear.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
