/*
 * Shared by the stand-ins for the ad networks' SDKs (stubs/com/qq/e/..., stubs/com/bytedance/...):
 * which networks the app started, and the plain full-screen "ad" they show.
 */
package stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubAds {
    /** An ad answers its load this long after the call, on the main thread. */
    public static final long LOAD_DELAY_MILLIS = 200;
    /** The stand-in video's length. */
    public static final long VIDEO_MILLIS = 3000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, String> started = new ConcurrentHashMap<>();

    private StubAds() {
    }

    /** What the full-screen view tells the network's stand-in. */
    public interface Viewer {
        void onShown();

        void onClicked();

        /** The video played to its end. */
        void onVideoEnd();

        /** The view was closed; ended tells whether the video had played to its end. */
        void onClosed(boolean ended);
    }

    public static void start(String network, String appId) {
        started.put(network, appId);
    }

    public static boolean isStarted(String network) {
        return started.containsKey(network);
    }

    public static void later(Runnable task) {
        MAIN.postDelayed(task, LOAD_DELAY_MILLIS);
    }

    /**
     * Shows a full-screen view with the word "广告" (a click on it is an ad click) and a close
     * button (tagged "close"); the video ends after videoMillis.
     */
    public static void showFullScreen(Activity activity, long videoMillis, final Viewer viewer) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
        TextView ad = new TextView(activity);
        ad.setText("广告");
        ad.setTextSize(32);
        ad.setTextColor(Color.WHITE);
        ad.setTag("ad");
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewer.onClicked();
            }
        });
        Button close = new Button(activity);
        close.setText("关闭");
        close.setTag("close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(ad);
        root.addView(close);
        dialog.setContentView(root);

        final boolean[] ended = {false};
        final Runnable end = new Runnable() {
            @Override
            public void run() {
                ended[0] = true;
                viewer.onVideoEnd();
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                MAIN.removeCallbacks(end);
                viewer.onClosed(ended[0]);
            }
        });
        dialog.show();
        viewer.onShown();
        MAIN.postDelayed(end, videoMillis);
    }
}
