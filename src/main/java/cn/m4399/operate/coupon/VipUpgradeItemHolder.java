/*
 * Binds one grid cell of the upgrade dialog from a JSON item: the "icon" URL goes to the
 * thumbnail, an optional "corner_mark" badge is shown, and "title" goes to the description.
 */
package cn.m4399.operate.coupon;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.BaseItemHolder;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

class VipUpgradeItemHolder extends BaseItemHolder<JSONObject> {
    private NetworkImageView thumbnail;
    private TextView cornerView;
    private TextView descView;

    @Override
    protected void bindViews(View view) {
        thumbnail = view.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_thumbnail"));
        cornerView = view.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_tv_corner"));
        descView = view.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    @Override
    protected void bind(int position, JSONObject item) {
        // A missing "icon" passes "" to loadImage.
        thumbnail.loadImage(item.optString("icon"));
        // An empty or missing corner mark hides the badge; a reused view shows it again.
        if (TextUtils.isEmpty(item.optString("corner_mark"))) {
            cornerView.setVisibility(View.GONE);
        } else {
            cornerView.setVisibility(View.VISIBLE);
            cornerView.setText(item.optString("corner_mark"));
        }
        // A missing "title" shows empty text.
        descView.setText(item.optString("title"));
    }
}
