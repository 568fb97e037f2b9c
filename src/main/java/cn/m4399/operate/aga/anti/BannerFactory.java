/*
 * Builds the anti-addiction top banner as a BubblePopup. Its content view is inflated from a
 * layout, its body text can end with a clickable link, and it counts down and then dismisses
 * itself. A click on that link goes to the caller's callback, so the caller decides what the link
 * does.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.AlertInfo;
import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BubblePopup;
import cn.m4399.operate.component.RomUtil;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.StringUtils;

class BannerFactory {
    /**
     * Create the banner of anti-addiction.
     */
    static BubblePopup createBanner(final Activity activity, AlertInfo info,
                                   Callback<String> forAlignTextView) {
        BubblePopup banner = BubblePopup.create();

        View content = AppContext.inflate(
                ResUtils.layout("m4399_ope_banner_anti_bubble"));
        banner.setContentView(content);
        // If the layout has no body view with this id, the popup is returned with only its content
        // view set: it gets no text, countdown, width, top margin or auto-dismiss.
        AlignTextView body = (AlignTextView) content.findViewById(ResUtils.id("m4399_ope_id_atv_content"));

        if (body != null) {
            body.setOnALabelClick(forAlignTextView);

            LinkInfo link = info.link;
            // The link is appended only when the StringUtils check passes for both url and text.
            // It uses the customonclick scheme so the click reaches the label callback. Example:
            // content "Rest", url "u" and text "More" give "Rest  <a href='customonclick:u'
            // ...>More</a>".
            body.setStyledText(StringUtils.isNotEmpty(link.url, link.text)
                            ? info.content + "  <a href='customonclick:" + link.url + "' " +
                            "style='color:#ffa92d'>" + link.text + "</a>" :
                            info.content, ResUtils.color("m4399_ope_color_ffffff"),
                    2.5f, 13);

            // finalTime is multiplied by 1000L in long arithmetic, so a value of 30 becomes 30000.
            banner.setCountdown(info.finalText, info.finalTime * 1000L);
            // The top margin is zero only in portrait with status flag 0. Otherwise the status bar
            // height is used.
            banner.setWidth(activity.getResources().getDimensionPixelOffset(
                            ResUtils.dimenId("m4399_ope_banner_width")))
                    .setTopMargin(AppConfigHolder.getInstance().getConfig().isPortrait() &&
                            DeviceUtil.getStatusFlag() == 0 ? 0
                            : RomUtil.getStatusBarHeight(false, activity))
                    .setAutoDismiss(true);
        }
        return banner;
    }
}
