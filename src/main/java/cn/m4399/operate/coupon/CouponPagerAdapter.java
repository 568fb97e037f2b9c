/*
 * Feeds a ViewPager one inflated card per coupon page. add appends a page and tells the pager to
 * refresh. instantiateItem inflates a fresh card for a position and lets its page fill the three
 * text lines, and destroyItem removes it, so cards are rebuilt each time rather than reused.
 */
package cn.m4399.operate.coupon;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The pages of the VIP coupon dialog, one coupon card a page (layout
 * {@code m4399_ope_vip_coupon_item}).
 */
class CouponPagerAdapter extends PagerAdapter {
    private final List<CouponPage> pages = new ArrayList<>();

    void add(CouponPage page) {
        // ViewPager throws when its adapter's count changes without this call, so every change to
        // the list must be followed by it.
        pages.add(page);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the card view itself, since instantiateItem returns the view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(ResUtils.layout("m4399_ope_vip_coupon_item"), container, false);
        pages.get(position).bind(view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * One coupon of the server's list: its value ("money"), its name ("title") and its terms
     * ("desc"). A field that is missing or empty leaves its line out of the card.
     */
    static class CouponPage {
        private final JSONObject coupon;

        CouponPage(JSONObject coupon) {
            // A null coupon becomes an empty object, so every line of the card is hidden instead
            // of failing.
            this.coupon = coupon == null ? new JSONObject() : coupon;
        }

        void bind(View view) {
            show(view, "m4399_ope_vip_coupon_item_tv_money", "money");
            show(view, "m4399_ope_vip_coupon_item_tv_title", "title");
            show(view, "m4399_ope_vip_coupon_item_tv_desc", "desc");
        }

        private void show(View view, String viewName, String field) {
            TextView textView = (TextView) view.findViewById(ResUtils.id(viewName));
            // optString gives an empty string for a missing field, which hides that line.
            String text = coupon.optString(field);
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
