/*
 * Turns a privacy group into agreement text with clickable, optionally colored, spans.
 * buildAgreementText formats every privacy name into the group's template, then finds each name in
 * the result and lays spans over it. Clicks on named privacies go through the subclass:
 * findActivity resolves the host activity from the clicked view, and onSpanClicked handles the
 * click only when that activity is still valid.
 */
package cn.m4399.operate.account.login.provider;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;

public abstract class ClickableTextBuilder {

    /**
     * Only the underline flag is set here and the super method is not called, so the span adds no
     * link color of its own; any color comes from a separate ForegroundColorSpan.
     */
    private static abstract class NoUnderlineSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            // Disable underline.
            ds.setUnderlineText(false);
        }
    }

    private NoUnderlineSpan createClickListener(final PrivacyGroup.NamedPrivacy privacy) {
        return new NoUnderlineSpan() {
            @Override
            public void onClick(View widget) {
                // A click from a finishing or missing activity is ignored, and any exception from
                // the subclass handler is printed rather than thrown back into the view's click
                // dispatch.
                Activity activity = findActivity(widget);
                if (ActivityUtils.isValid(activity)) {
                    try {
                        onSpanClicked(activity, privacy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Names are collected in the group's order, so the n-th format specifier gets the n-th privacy
     * name; a literal format string takes precedence over the resource id.
     */
    private String buildText(PrivacyGroup group) {
        PrivacyGroup.Privacy[] all = group.getPrivacies();
        String[] names = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            names[i] = all[i].getName();
        }

        // Get texts with span.
        return group.getFormat() != null ?
                String.format(group.getFormat(), names) :
                ResUtils.formatString(group.getFormatId(), names);
    }

    public SpannableStringBuilder buildAgreementText(ConfigProvider provider) {
        PrivacyGroup group = provider.getPrivacyGroup();
        String agreement = buildText(group);
        SpannableStringBuilder text = new SpannableStringBuilder(agreement);
        // Any exception while spanning ends the loop early; the text is still returned, carrying
        // only the spans set before it.
        try {
            for (PrivacyGroup.Privacy privacy : group.getPrivacies()) {
                // Get the span index in text.
                String target = privacy.getName();
                // Example: format "Agree to %s and %s" with names A and B gives "Agree to A and
                // B", so A spans 9..10 and B spans 15..16. Only the first occurrence of each name
                // is spanned, so a name that also appears earlier in the template gets its span
                // there.
                int start = agreement.indexOf(target);

                // Set the span color if one is given.
                if (privacy.getColor() != 0) {
                    // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at a span's end join the span,
                    // while text inserted at its start does not.
                    text.setSpan(new ForegroundColorSpan(privacy.getColor()), start,
                            start + target.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                // Add click listener if is NamedPrivacy.
                if (privacy instanceof PrivacyGroup.NamedPrivacy) {
                    NoUnderlineSpan clickSpan =
                            createClickListener((PrivacyGroup.NamedPrivacy) privacy);
                    text.setSpan(clickSpan, start, start + target.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Called on a click only after findActivity returned a valid activity; exceptions it throws
     * are caught and printed.
     */
    protected abstract void onSpanClicked(Activity activity, PrivacyGroup.NamedPrivacy owner);

    public abstract Activity findActivity(View view);
}
