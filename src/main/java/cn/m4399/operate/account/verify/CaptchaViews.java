/*
 * Builds the views the two captcha layouts share and puts messages on the status line, with
 * colours and text looked up by resource name through ResUtils. A layout creates each view once
 * and lays the status line over its picture. It then calls showStatus for each state that needs a
 * message, and hides the line again itself.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * The views both captchas build alike: the status line laid over the picture and the "change
 * picture" link.
 */
final class CaptchaViews {

    private CaptchaViews() {
    }

    /**
     * @return a status line over the picture, hidden until {@link #showStatus} shows it
     */
    static TextView newStatusView(Context context, View.OnClickListener onTap) {
        TextView statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(ResUtils.color("m4399_ope_color_ffffff"));
        statusView.setBackgroundColor(ResUtils.color("m4399_ope_verify_color_status_bg"));
        // Starts GONE so the picture stays visible until a state needs a message.
        statusView.setVisibility(View.GONE);
        statusView.setOnClickListener(onTap);
        return statusView;
    }

    /**
     * Shows text on the status line; only a clickable status takes taps.
     */
    static void showStatus(TextView statusView, String text, boolean clickable) {
        statusView.setText(text);
        // setOnClickListener made the view clickable when it was built; this call overrides that,
        // so the tap listener fires only for a clickable status such as a load error.
        statusView.setClickable(clickable);
        statusView.setVisibility(View.VISIBLE);
    }

    static TextView newRefreshView(Context context, View.OnClickListener onTap) {
        TextView refresh = new TextView(context);
        refresh.setText(ResUtils.string("m4399_ope_verify_refresh"));
        refresh.setTextColor(ResUtils.color("m4399_ope_color_primary"));
        refresh.setOnClickListener(onTap);
        return refresh;
    }
}
