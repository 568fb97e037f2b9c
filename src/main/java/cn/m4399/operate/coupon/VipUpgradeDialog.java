/*
 * Shows a VIP upgrade notice with a title, tips, a button and a grid of items from
 * NoticeData.content. The grid starts collapsed, and a touch listener blocks its scrolling until
 * showEquity sets scrollEnabled, changes the layout's visibility and resizes the grid. The get
 * button and close icon both call markReadAndDismiss. It starts the coupon flow when showCoupon is
 * set, reports the notice as read on a background thread, and dismisses. The get button also
 * reports click 123 and opens buttonUrl in a ViceDialog when it is not empty.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * VIP 升级弹窗
 */
class VipUpgradeDialog extends AbsDialog {
    private final VipNoticeManager.NoticeData data;
    /**
     * False until showEquity runs; the grid's touch listener reads it.
     */
    private boolean scrollEnabled;
    /**
     * Comes from VipNoticeManager.canShowNotice at construction time.
     */
    private final boolean showCoupon;

    VipUpgradeDialog(Activity activity, VipNoticeManager.NoticeData data, boolean showCoupon) {
        super(
                activity,
                new Builder()
                        .setLayout(ResUtils.layout("m4399_ope_vip_upgrade_dialog"))
                        .setWidth(ResUtils.dimen("m4399_operate_vip_upgrade_dialog_width"))
                        .setTheme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.showCoupon = showCoupon;
        this.data = data;
        setOwnerActivity(activity);
    }

    /**
     * 根据数量动态调整 GridView 的高度
     */
    private void adjustGridHeight(GridView gridview) {
        ListAdapter listAdapter = gridview.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int itemCount = listAdapter.getCount();
        // With fewer than 3 items, the grid keeps its layout height.
        if (itemCount < 3) {
            return;
        }

        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        final boolean isVip = AppConfigHolder.instance().config().isVip();
        // Height is capped: a VIP user with more than 9 items gets 308dp, a non-VIP user with more
        // than 6 gets 208dp. Smaller counts are sized to fit their rows.
        if ((isVip && itemCount > 9) || (!isVip && itemCount > 6)) {
            params.height = ResUtils.dp(isVip ? 308 : 208);
        } else {
            int items = gridview.getNumColumns();
            int totalHeight = 0;
            // Measures the first item of each row by stepping over the column count. For example,
            // 7 items in 3 columns give i = 0, 3, 6, which is 3 rows, each counted as its height
            // plus 10dp.
            for (int i = 0; i < listAdapter.getCount(); i += items) {
                View listItem = listAdapter.getView(i, null, gridview);
                // measure(0, 0) passes UNSPECIFIED specs, so the item reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight() + ResUtils.dp(10);
            }
            params.height = totalHeight;
        }
        gridview.setLayoutParams(params);
    }

    private void markReadAndDismiss() {
        // The coupon flow starts before this dialog closes.
        if (showCoupon) {
            VipCouponHelper.showVipCoupon();
        }
        // Report the notice as read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("state", DeviceManager.getInstance().getUser().state);
                params.put("device", DeviceManager.getInstance().getDeviceInfo());
                RequestBuilder
                        .newPost()
                        .setUrl("https://api.example/openapiv2/boxVip-read.html")
                        .addBodyParams(params)
                        .execute();
            }
        }).start();
        dismiss();
    }

    private void showEquity() {
        // Allow scrolling the grid from now on
        scrollEnabled = true;
        setViewInvisible(ResUtils.id("m4399_ope_vip_upgrade_stationery_bg"), false);
        setViewVisible(ResUtils.id("m4399_ope_vip_upgrade_tv_equity"), false);
        setViewVisible(ResUtils.id("m4399_ope_vip_upgrade_iv_spread"), false);
        setViewInvisible(ResUtils.id("m4399_ope_vip_upgrade_right_silk"), false);
        setViewInvisible(ResUtils.id("m4399_ope_vip_upgrade_ll_below"), false);
        setViewInvisible(ResUtils.id("m4399_ope_vip_upgrade_iv_stroke"), false);
        setViewInvisible(ResUtils.id("m4399_ope_vip_upgrade_iv_close"), true);
        GridView gridview = findViewById(ResUtils.id("m4399_ope_vip_upgrade_gridview"));
        gridview.setVerticalScrollBarEnabled(true);
        gridview.canScrollVertically(-1);
        adjustGridHeight(gridview);
    }

    @Override
    protected void initContent() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initData() {
        showCharSequence(ResUtils.id("m4399_ope_vip_upgrade_dialog_tv_title"), data.title);
        showCharSequence(ResUtils.id("m4399_ope_vip_upgrade_dialog_tv_desc"), data.tips);
        showCharSequence(ResUtils.id("m4399_ope_id_btn_vip_upgrade_get"), data.buttonName);
        GridView gridview = findViewById(ResUtils.id("m4399_ope_vip_upgrade_gridview"));
        gridview.setVerticalScrollBarEnabled(false);
        List<JSONObject> items = new ArrayList<>();
        // Each content entry becomes one grid item; an entry that is not an object is added as
        // null.
        for (int i = 0; i < data.content.length(); i++) {
            items.add(data.content.optJSONObject(i));
        }
        gridview.setAdapter(new ItemAdapter(
                gridview,
                items,
                VipUpgradeItemHolder.class,
                ResUtils.layout("m4399_ope_vip_upgrade_dialog_item")));
        gridview.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for a move event consumes it, so the grid can't scroll while
                // collapsed. Other actions return false and pass through, so taps still work.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return !scrollEnabled;
                }
                return false;
            }
        });

        bindClick(ResUtils.id("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the notice read and dismisses first, then reports and opens the link on
                // the owner activity.
                markReadAndDismiss();
                ClickEventReporter.report(123);
                if (!TextUtils.isEmpty(data.buttonUrl)) {
                    // Open the page linked by the button.
                    new ViceDialog(getOwnerActivity(), data.buttonUrl,
                            true, 2, false).show();
                }
            }
        });

        bindClick(ResUtils.id("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markReadAndDismiss();
            }
        });
        // The equity text and the spread icon both expand the grid; only the text reports click
        // 122.
        bindClick(ResUtils.id("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEquity();
                ClickEventReporter.report(122);
            }
        });
        bindClick(ResUtils.id("m4399_ope_vip_upgrade_iv_spread"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEquity();
            }
        });
    }
}
