/*
 * Copies text to the primary clip through the application context, so no Activity is needed.
 */
package cn.m4399.operate.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cn.m4399.operate.util.AppContext;

/**
 * Puts text on the system clipboard.
 */
public class ClipboardUtil {
    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text is also used as the clip's label; if no clipboard service is returned,
            // nothing is copied.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }
}
