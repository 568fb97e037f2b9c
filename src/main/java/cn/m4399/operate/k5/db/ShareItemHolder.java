/*
 * Fills one cell of the share grid with an icon, a name and an extra label. The label is visible
 * only for the game-store item, found by comparing the name with the localized game-store string.
 * ShareDialog passes this class and a list of ShareItem to ItemAdapter.
 */
package cn.m4399.operate.k5.db;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.BaseItemHolder;
import cn.m4399.operate.util.ResUtils;

class ShareItemHolder extends BaseItemHolder<ShareItemHolder.ShareItem> {
    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void bindViews(View itemView) {
        icon = (ImageView) itemView.findViewById(ResUtils.id("m4399_ope_share_item_iv"));
        title = (TextView) itemView.findViewById(ResUtils.id("m4399_ope_share_item_tv"));
        label = (TextView) itemView.findViewById(ResUtils.id("m4399_ope_share_item_tv_label"));
    }

    @Override
    protected void bind(int position, ShareItem item) {
        icon.setImageResource(item.iconRes);
        title.setText(item.name);
        // Matching is on the displayed name, so the label follows whatever item carries the
        // game-store text.
        label.setVisibility(item.name.equals(ResUtils.string(ResUtils.stringId("m4399_ope_share_game_store"))) ? View.VISIBLE : View.GONE);
    }

    static class ShareItem {
        String name;
        int iconRes;

        ShareItem(String name, int iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }
    }
}
