/*
 * Opens customer-service web pages and decides, from markers inside the entry URL, which fragment
 * hosts them. When extra settings are given, openCustomerService appends an sdk_54kf marker, an
 * orientation and an encoded alternate link to the URL. CustomerServiceRoute.start reads those
 * back: with the marker it opens CustomerServiceFragment54, except below API 23 with an alternate
 * link present, where it loads that link in the configured fragment. The static customerVip and
 * orientation fields carry state across calls, so the last openCustomerService call affects the
 * reported code, and every start rewrites orientation.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.util.dialog.FragmentLauncher;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomerServiceLauncher extends TranslucentFragment {

    /**
     * Set only in openCustomerService and read in start to pick the click code, so it keeps its
     * last value across launches.
     */
    private static boolean customerVip;

    /**
     * Reset to empty by every start and then set from the URL's orientation parameter when the 54
     * fragment opens, which leaves it null if that parameter is absent.
     */
    public static String orientation;

    public static CustomerServiceRoute newCustomerServiceRoute() {
        return new CustomerServiceRoute();
    }

    /**
     * Without extra, the default title and navigation 0 are kept and the URL passes through
     * unchanged.
     */
    public void openCustomerService(Activity activity, String entryUrl, JSONObject extra) {
        int navigation = 0;
        String title = ResUtils.getString(ResUtils.stringId("m4399_ope_index_customer_service_web_title"));

        if (null != extra) {
            title = extra.optString("title");
            navigation = extra.optInt("navigation");
            // Entry u?a=1 with orientation landscape and alternate link x becomes
            // u?a=1&sdk_54kf&orientation=landscape&alternate_link=x; a URL without ? gets ? in
            // place of the first &.
            entryUrl = entryUrl + (entryUrl.contains("?") ? "&" : "?") + "sdk_54kf" +
                    "&orientation=" + extra.optString("orientation") +
                    "&alternate_link=" + Uri.encode(extra.optString("alternate_link"));
            // A missing key yields false, which clears an earlier VIP flag.
            customerVip = extra.optBoolean("customer_vip");
        }

        newCustomerServiceRoute()
                .setFragment(CustomerServiceFragment.class)
                .setTitle(title)
                .setNavigation(navigation)
                .setUrl(entryUrl)
                .start(activity, OperateActivity.class);
    }

    /**
     * start rewrites the stored arguments before handing them to AbsActivity, so setUrl must be
     * called before start.
     */
    public static class CustomerServiceRoute extends FragmentLauncher {

        /**
         * The "url" entry is everything before the "sdk_54kf" marker. For example,
         * "a/b?sdk_54kf&title=T" gives url "a/b" and title "T", "a/b?x=1&sdk_54kf" gives "a/b?x=1".
         * A query key named url would overwrite it.
         */
        private Map<String, String> parseUrlParams(String url) {
            Map<String, String> params = new HashMap<>();
            params.put("url", url.split("[?&]sdk_54kf")[0]);

            Uri uri = Uri.parse(url);
            // For a repeated key, getQueryParameter returns only the first value.
            for (String key : uri.getQueryParameterNames()) {
                params.put(key, uri.getQueryParameter(key));
            }
            return params;
        }

        // Entry URLs marked with sdk_54kf open CustomerServiceFragment54, unless the alternate link is used instead
        @Override
        public void start(Activity activity, Class<? extends AbsActivity> host) {
            // The key must match the one HtmlFragment reads, and entryUrl is null if setUrl was
            // never called.
            String entryUrl = arguments.getString("HtmlFragment.KEY_ENTRY_URL");

            boolean open54kf = false;
            orientation = "";
            if (!TextUtils.isEmpty(entryUrl) && entryUrl.contains("sdk_54kf")) {
                Map<String, String> params = parseUrlParams(entryUrl);
                // API 23 or newer always takes the 54 fragment; older devices fall back to the
                // alternate link only when one is present.
                if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.M ||
                        TextUtils.isEmpty(params.get("alternate_link"))
                ) {
                    open54kf = true;
                    arguments.putString("HtmlFragment.KEY_ENTRY_URL", params.get("url"));
                    // navigation is applied only when it is an optional minus sign followed by
                    // digits, such as -1 or 2.
                    if (!TextUtils.isEmpty(params.get("navigation")) &&
                            params.get("navigation").matches("-?\\d+")) {
                        arguments.putInt("HtmlFragment.KEY_NAVIGATION", Integer.parseInt(params.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(params.get("title"))) {
                        arguments.putString("AbsFragment.KEY_FRAGMENT_TITLE", params.get("title"));
                    }
                    orientation = params.get("orientation");
                } else {
                    // The fallback keeps fragmentClass and the other arguments, and only the URL
                    // changes.
                    arguments.putString("HtmlFragment.KEY_ENTRY_URL", params.get("alternate_link"));
                }
            } else {
                open54kf = false;
            }

            // One of three fixed codes is reported: separate VIP and non-VIP codes for the 54
            // fragment, and a third for every other path.
            ClickEventReporter.report(open54kf ? (customerVip ? 61 : 100) : 98);
            AbsActivity.builder(activity, host)
                    .withFragment(open54kf
                            ? CustomerServiceFragment54.class
                            : fragmentClass)
                    .withArguments(arguments)
                    .launch();
        }
    }
}
