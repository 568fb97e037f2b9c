/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*): what the app
 * changes on the auth page: the logo, the agreement text, the agreement page's title bar and the
 * views whose clicks it handles itself.
 */
package cn.com.chinatelecom.account.sdk;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class AuthViewConfig {
    public final int logoViewId;
    public final int logoResId;
    public final int logoWidth;
    public final int logoHeight;
    public final boolean logoHidden;
    public final int logoOffsetY;
    public final int privacyTextViewId;
    public final CharSequence privacyText;
    public final int webviewNavLayoutId;
    public final int webviewTitleId;
    public final List<Integer> clickViewIds;
    public final OnViewClickListener clickListener;

    private AuthViewConfig(Builder b) {
        logoViewId = b.logoViewId;
        logoResId = b.logoResId;
        logoWidth = b.logoWidth;
        logoHeight = b.logoHeight;
        logoHidden = b.logoHidden;
        logoOffsetY = b.logoOffsetY;
        privacyTextViewId = b.privacyTextViewId;
        privacyText = b.privacyText;
        webviewNavLayoutId = b.webviewNavLayoutId;
        webviewTitleId = b.webviewTitleId;
        clickViewIds = b.clickViewIds;
        clickListener = b.clickListener;
    }

    public static class Builder {
        int logoViewId;
        int logoResId;
        int logoWidth;
        int logoHeight;
        boolean logoHidden;
        int logoOffsetY;
        int privacyTextViewId;
        CharSequence privacyText;
        int webviewNavLayoutId;
        int webviewTitleId;
        List<Integer> clickViewIds = new ArrayList<>();
        OnViewClickListener clickListener;

        /**
         * @param width  layout width of the logo (a size or a LayoutParams constant)
         * @param height layout height of the logo
         * @param offsetY how far the logo is moved down, in pixels
         */
        public Builder setLogoView(int viewId, int resId, int width, int height, boolean hidden,
                                   int offsetY) {
            logoViewId = viewId;
            logoResId = resId;
            logoWidth = width;
            logoHeight = height;
            logoHidden = hidden;
            logoOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, CharSequence text) {
            privacyTextViewId = viewId;
            privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            webviewNavLayoutId = navLayoutId;
            webviewTitleId = titleId;
            return this;
        }

        public Builder setViewClickListener(List<Integer> viewIds, OnViewClickListener listener) {
            clickViewIds = new ArrayList<>(viewIds);
            clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig(this);
        }
    }
}
