/*
 * Builds a styled CharSequence from a string resource. The text between placeholders is copied as
 * it stands. Each value replaces its placeholder and gets fresh copies of its own styles, laid
 * over that value alone. A literal %% becomes one percent sign.
 */
package cn.m4399.operate.support;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.util.ResUtils;

/**
 * Builds texts whose filled-in values carry their own styles (colour, size...).
 */
public class SpanUtils {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    /**
     * Fills the {@code %s} (or {@code %1$s}...) placeholders of the string resource with the
     * values, each value styled with its styles.
     */
    @SafeVarargs
    public static CharSequence format(int formatRes, Pair<String, CharacterStyle[]>... values) {
        String format = ResUtils.getString(formatRes);
        SpannableStringBuilder text = new SpannableStringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(format);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            text.append(format, last, matcher.start());
            last = matcher.end();
            if ("%%".equals(matcher.group())) {
                text.append('%');
                continue;
            }
            // A plain %s takes the next value in turn, and a numbered one leaves that counter
            // alone. With values A and B, "%2$s of %s" gives "B of A". An index outside the values
            // throws.
            int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
            Pair<String, CharacterStyle[]> value = values[index];
            int start = text.length();
            text.append(value.first);
            if (value.second != null) {
                for (CharacterStyle style : value.second) {
                    // wrap gives each span its own object, so one style instance can be shared by
                    // several values or several calls.
                    text.setSpan(CharacterStyle.wrap(style), start, text.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return text.append(format, last, format.length());
    }
}
