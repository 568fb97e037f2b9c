/*
 * Closes the web content panel and pads its root view so the content lines up with the panel area
 * from DialogLayoutHelper. The close action carries the game key, and closeHtmlDialog broadcasts
 * it together with the other dialog closes. Padding values are computed once and kept in static
 * fields for later calls.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;

/**
 * Helper for WebView show
 */
public class HtmlDialogHelper {
    /**
     * Computed on the first non-dialog call while topPadding is 0 and reused afterwards, even if
     * the orientation or screen size changes.
     */
    private static int rightPadding;
    private static int topPadding;
    private static final String closeHtmlAction = "close.user.center.html.dialog" +
            AppConfigHolder.getInstance().getConfig().getGameKey();

    /**
     * Receivers built on this filter react to closeHtmlDialog.
     */
    public static IntentFilter createCloseFilter() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(closeHtmlAction);
        return iFilter;
    }

    /**
     * Closes the web panel first, then the user-center and vice windows as well.
     */
    public static void closeHtmlDialog(Activity activity) {
        Intent intent = new Intent(closeHtmlAction);
        activity.sendBroadcast(intent);
        DialogLayoutHelper.closeDialogs(activity);
    }

    public static void applyCornerPadding(final Activity activity, View rootView,
                                          boolean isDialog) {
        CornerLinearLayout container = rootView.findViewById(
                ResUtils.getId("m4399_ope_id_ll_container"));
        // An empty listener still makes the container clickable, so taps inside it are consumed
        // there instead of reaching parent views.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        container.setClipDisabled(isDialog);

        // Padding applies only outside dialog mode and while the activity is alive.
        if (!isDialog && ActivityUtils.isAlive(activity)) {
            boolean isLandscape = AppConfigHolder.getInstance().getConfig().isLandscape();
            if (0 == topPadding) {
                int screenWidth = ResUtils.getScreenWidth();
                int screenHeight = ResUtils.getScreenHeight();
                // In portrait the names are swapped on purpose: maxScreen takes the short side
                // and minScreen the long side, e.g. 1080x1920 gives 1080 and 1920.
                int maxScreen = isLandscape ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);
                int minScreen = isLandscape ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);

                rightPadding = maxScreen - DialogLayoutHelper.getLayoutSize(activity.getWindow(),
                        "viceWidth");
                // Landscape example at 1920x1080: maxScreen 1920, minScreen 1080, topPadding
                // 1080*3/16 = 202, and rightPadding is 1920 minus viceWidth, which there equals
                // the full visible width.
                topPadding = minScreen * 3 / 16;
            }

            // Landscape config pads only the top, portrait only the right.
            rootView.setPadding(0, isLandscape ? topPadding : 0,
                    isLandscape ? 0 : rightPadding, 0);
        }
    }
}
