/*
 * Builds a bubble popup from a parsed StatusPopupInfo. createBubble inflates the bubble layout,
 * fills the title and styled content, labels the button with the close button's name, then sets
 * the width, top margin and outside-touch behaviour. The class is also the link-click callback for
 * the content text: onResult hands the clicked link's data to ActionDispatcher along with the
 * activity saved by createBubble. So createBubble must run before any link in the content can be
 * dispatched.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BubblePopup;
import cn.m4399.operate.component.RomUtil;

public class FaceVerifyBubble implements Callback<String> {
    private Activity activity;

    @Override
    public void onResult(Result<String> result) {
        ActionDispatcher.dispatchAction(activity, this, result.getData());
    }

    public BubblePopup createBubble(Activity activity, StatusPopupInfo statusPopupInfo) {
        this.activity = activity;
        final BubblePopup bubble = BubblePopup.create();
        View balloon = AppContext.inflate(ResUtils.layoutId("m4399_ope_face_verify_bubble"));
        bubble.setContentView(balloon);
        TextView titleView =
                (TextView) balloon.findViewById(ResUtils.viewId("m4399_ope_id_fv_title"));
        AlignTextView contentView = (AlignTextView) balloon
                .findViewById(ResUtils.viewId("m4399_ope_id_fv_content"));
        contentView.setOnALabelClick(this);
        titleView.setText(statusPopupInfo.title);
        // An empty title collapses the title view, so no blank row is left above the content.
        titleView
                .setVisibility(TextUtils.isEmpty(statusPopupInfo.title) ? View.GONE : View.VISIBLE);
        contentView.setStyledText(statusPopupInfo.content,
                ResUtils.colorValue("m4399_ope_color_deffffff"), 2f, 12);
        // closeButton is only created inside StatusPopupInfo.parse, so parse must have run on this
        // info before the bubble is built.
        bubble.setButton(statusPopupInfo.closeButton.name, 0);
        // The top margin is 0 only when the config enables the bubble and the status flag is 0. In
        // every other case it is the status bar height, which pushes the popup below the bar.
        bubble.setWidth(
                activity.getResources().getDimensionPixelOffset(
                        ResUtils.dimenId("m4399_ope_banner_width")))
                .setTopMargin(AppConfigHolder.get().getConfig().isBubbleEnabled()
                        && DeviceUtil.getStatusFlag() == 0
                        ? 0 : RomUtil.getStatusBarHeight(false, activity))

                .setOutsideTouchable(true);
        // The popup is configured but not shown; the caller decides when and where to display it.
        return bubble;
    }
}
