/*
 * Shows a dialog listing accounts the user can log in with in one tap, each row with a round
 * avatar, a name and a label on the first entry. Tapping a row's login button calls that account's
 * login and dismisses the dialog. The close button cancels it instead, so an owner can tell the
 * two apart through a cancel listener. Rows are built by ItemAdapter using AccountViewHolder,
 * which binds views once and fills them per position.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.BaseItemHolder;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class QuickLoginDialog extends AlertDialog {

    private final String title;
    /**
     * Held as given, not copied. Tapped row positions index straight into it, so it must not
     * change while the dialog is shown.
     */
    private final List<AccountInfo> accounts;

    public QuickLoginDialog(Context ctx, String title, List<AccountInfo> items) {
        super(ctx, ResUtils.getStyleId("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.accounts = items;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        this.setContentView(ResUtils.getLayoutId("m4399_ope_quick_auth"));

        ((TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_title"))).setText(title);
        ((TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_content"))).setText(ResUtils.
                format(ResUtils.getStringId("m4399_ope_account_quick_auth_choice_tip"), accounts.size()));

        ListView lv = (ListView) findViewById(ResUtils.getId("m4399_ope_id_lv"));
        // Add a footer to add space between the lowest item and the bottom of the dialog.
        LinearLayout footer = new LinearLayout(this.getContext());
        // 20dp is converted to pixels for the current screen density, so the gap scales with the
        // display.
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext()
                .getResources().getDisplayMetrics()));
        lv.addFooterView(footer);
        lv.setAdapter(new ItemAdapter<AccountInfo>(lv, accounts, AccountViewHolder.class,
                ResUtils.getLayoutId("m4399_ope_quick_auth_item")) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and binds it. The click listener is
                // then set on every call because a recycled view would otherwise keep the listener
                // of the position it showed before.
                convertView = super.getView(position, convertView, parent);

                convertView.findViewById(ResUtils.getId("m4399_ope_id_tv_login"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // position is final and captured per call, so each listener logs
                                // in the account of the row it was set on.
                                accounts.get(position).login();
                                QuickLoginDialog.this.dismiss();
                            }
                        });

                return convertView;
            }
        });

        findViewById(ResUtils.getId("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel, unlike dismiss, fires any OnCancelListener, which QuickLoginFlow uses to
                // report that the user cancelled.
                QuickLoginDialog.this.cancel();
            }
        });
    }

    private static class AccountViewHolder extends BaseItemHolder<AccountInfo> {
        private NetworkImageView avatar;
        private TextView title;
        private TextView tagLatest;

        @Override
        protected void bindViews(View convertView) {
            this.avatar = convertView.findViewById(ResUtils.getId("m4399_ope_id_img_avatar"));
            this.title = convertView.findViewById(ResUtils.getId("m4399_ope_id_tv_title"));
            this.tagLatest = convertView.findViewById(ResUtils.getId("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bind(int position, AccountInfo item) {
            // The avatar is loaded from the network with a referer header. The default image is
            // shown both while loading and on error.
            NetworkImageLoader.create(3)
                    .setImageUrl(item.getAvatarUrl())
                    .addHeader("referer", "example")
                    .setDefaultResId(ResUtils.getDrawableId("m4399_ope_avatar_default"))
                    .setErrorResId(ResUtils.getDrawableId("m4399_ope_avatar_default"))
                    .setTransformations(new NetworkImageLoader.BitmapTransformation() {
                        @Override
                        public Drawable transform(BitmapDrawable origin) {
                            Bitmap bitmap = origin.getBitmap();
                            RoundedBitmapDrawable rdb = RoundedBitmapDrawableFactory
                                    .create(ResUtils.getResources(), bitmap);
                            // A corner radius equal to the width is at least half of each side for
                            // a square bitmap, so the avatar is drawn as a circle.
                            rdb.setCornerRadius(bitmap.getWidth());
                            rdb.setAntiAlias(true);
                            rdb.setDither(true);
                            return rdb;
                        }
                    })
                    .into(avatar);

            title.setText(item.getName());
            // Only the first row shows the label; INVISIBLE keeps its space in the other rows so
            // their layouts line up.
            tagLatest.setVisibility(0 == position ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
