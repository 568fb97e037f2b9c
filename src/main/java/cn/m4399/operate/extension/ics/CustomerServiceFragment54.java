/*
 * Customer-service page that runs the usual web page setup and then may lock the host's screen
 * orientation to the one the launcher recorded.
 */
package cn.m4399.operate.extension.ics;

import android.content.pm.ActivityInfo;

import cn.m4399.operate.component.CustomerServiceLauncher;

/**
 * The customer-service chat page (an entry url marked "sdk_54kf"). Its route leaves the orientation
 * the page asks for in {@link CustomerServiceLauncher#orientation}: "landscape" or "horizontal"
 * turns the host to landscape, "portrait" or "vertical" to portrait; any other value keeps the
 * game's orientation.
 */
public class CustomerServiceFragment54 extends CustomerServiceFragment {

    @Override
    protected void initView() {
        super.initView();
        // A null or unknown value maps to unspecified, and then no orientation is set, so the host
        // keeps its own. For example, "vertical" gives portrait, which is applied.
        int orientation = toScreenOrientation(CustomerServiceLauncher.orientation);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setScreenOrientation(orientation);
        }
    }

    private static int toScreenOrientation(String orientation) {
        // Matching is exact and case-sensitive, so "Landscape" falls through to unspecified.
        if ("landscape".equals(orientation) || "horizontal".equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if ("portrait".equals(orientation) || "vertical".equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
