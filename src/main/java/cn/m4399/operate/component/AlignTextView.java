/*
 * Shows HTML as styled text, with its wrapped lines justified and its links routed to a callback.
 * setStyledText and its five aliases convert the HTML in toLinkedText, which swaps each URLSpan
 * for a LabelSpan. onDraw then draws every character itself, using styledPaint to apply the spans
 * at each position and measure to work out how much space to spread between characters.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

/**
 * A TextView for the SDK's HTML texts: the lines that wrap are justified, so they fill the width
 * (Chinese text has no spaces to stretch), and a tap on an {@code <a>} link hands its href to the
 * label-click callback.
 */
public class AlignTextView extends TextView {
    /**
     * One paint reused for every character drawn or measured; styledPaint resets it on each call,
     * so a returned paint is only good until the next call.
     */
    private final TextPaint charPaint = new TextPaint();
    private Callback<String> onALabelClick;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the HTML text; line breaks in it are kept. Empty text hides the view (GONE), any other
     * text shows it.
     *
     * @param color       the text colour (ARGB)
     * @param lineSpacing the space added between lines, in dp
     * @param textSize    in sp
     */
    public void setStyledText(CharSequence text, int color, float lineSpacing, int textSize) {
        // Null also counts as empty here.
        if (TextUtils.isEmpty(text)) {
            setText("");
            setVisibility(View.GONE);
            return;
        }
        setTextColor(color);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // The added space is converted from dp to pixels; the multiplier 1 keeps the normal line
        // height.
        setLineSpacing(ResUtils.dpToPx(lineSpacing), 1f);
        // A transparent highlight keeps a tapped link from being shaded.
        setHighlightColor(Color.TRANSPARENT);
        setText(toLinkedText(text.toString()));
        // LinkMovementMethod is what sends taps on the ClickableSpans to their onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        setVisibility(View.VISIBLE);
    }

    /**
     * Same as setStyledText, as are the next four methods.
     */
    public void setAlignText(CharSequence text, int color, float lineSpacing, int textSize) {
        setStyledText(text, color, lineSpacing, textSize);
    }

    public void setAlignedText(CharSequence text, int color, float lineSpacing, int textSize) {
        setStyledText(text, color, lineSpacing, textSize);
    }

    public void setContent(CharSequence text, int color, float lineSpacing, int textSize) {
        setStyledText(text, color, lineSpacing, textSize);
    }

    public void updateStyledText(CharSequence text, int color, float lineSpacing, int textSize) {
        setStyledText(text, color, lineSpacing, textSize);
    }

    public void updateAlignedText(CharSequence text, int color, float lineSpacing, int textSize) {
        setStyledText(text, color, lineSpacing, textSize);
    }

    /**
     * The callback gets the href of a tapped link as its result's data.
     */
    public void setOnALabelClick(Callback<String> callback) {
        onALabelClick = callback;
    }

    @SuppressWarnings("deprecation")
    private CharSequence toLinkedText(String html) {
        // Html.fromHtml treats raw newlines as spaces, so they become <br/> first; \r\n is
        // replaced before \n so no stray \r is left.
        String source = html.replace("\r\n", "<br/>").replace("\n", "<br/>");
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        // Each URLSpan is swapped for a LabelSpan with the same range and flags, so a tap goes to
        // the callback instead of the URLSpan's own handling of the url.
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            int flags = text.getSpanFlags(link);
            text.removeSpan(link);
            text.setSpan(new LabelSpan(link.getURL()), start, end, flags);
        }
        // Block tags leave line breaks at the end
        int end = text.length();
        // E.g. a text ending in "ok" and two line breaks is cut right after "ok", so the view has
        // no empty lines at the bottom.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.delete(end, text.length());
    }

    /**
     * Draws line by line: a line that wraps gets its characters spread over the full width, the
     * last line of a paragraph stays as the layout places it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        CharSequence text = layout.getText();
        TextPaint base = getPaint();
        base.setColor(getCurrentTextColor());
        // The base paint takes the current colour and state here, since styledPaint copies it for
        // every character.
        base.drawableState = getDrawableState();
        canvas.save();
        // Line positions from the layout are relative to the text area, so the canvas is moved
        // past the padding and compound drawables.
        canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
        int lineCount = layout.getLineCount();
        for (int line = 0; line < lineCount; line++) {
            int start = layout.getLineStart(line);
            int end = layout.getLineEnd(line);
            // Checked before trimming: the last line, or a line ending in a hard break, is a
            // paragraph end and is not stretched.
            boolean paragraphEnd = line == lineCount - 1 || text.charAt(end - 1) == '\n';
            // Trailing spaces and the break are neither drawn nor counted, so they take no share
            // of the spread.
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            float gap = 0;
            float x = layout.getLineLeft(line);
            if (!paragraphEnd) {
                // Counted in code points so a surrogate pair counts once, matching the draw loop's
                // steps.
                int glyphs = Character.codePointCount(text, start, end);
                float extra = layout.getWidth() - measure(text, start, end);
                // A line with one character or no spare width is drawn as the layout places it.
                if (glyphs > 1 && extra > 0) {
                    // The spare width is shared out between the gaps. E.g. width 300, text 280
                    // wide, 11 characters: 20 / 10 = 2 px added after each character but the last.
                    gap = extra / (glyphs - 1);
                    // A spread line fills the full width, so it starts at 0 instead of at the
                    // layout's line left.
                    x = 0;
                }
            }
            float baseline = layout.getLineBaseline(line);
            for (int i = start; i < end; ) {
                // Steps one code point at a time so a surrogate pair is drawn and measured whole.
                int next = i + Character.charCount(Character.codePointAt(text, i));
                TextPaint paint = styledPaint(text, i, next);
                canvas.drawText(text, i, next, x, baseline, paint);
                // Measured with the same styled paint before the next styledPaint call resets it.
                x += paint.measureText(text, i, next) + gap;
                i = next;
            }
        }
        canvas.restore();
    }

    private float measure(CharSequence text, int start, int end) {
        float width = 0;
        for (int i = start; i < end; ) {
            int next = i + Character.charCount(Character.codePointAt(text, i));
            width += styledPaint(text, i, next).measureText(text, i, next);
            i = next;
        }
        return width;
    }

    /**
     * @return the view's paint with the styles (colour, size, bold...) of the spans over the range
     */
    private TextPaint styledPaint(CharSequence text, int start, int end) {
        // Starts from the view's paint so styles from the previous character don't carry over.
        charPaint.set(getPaint());
        if (text instanceof Spanned) {
            // Every CharacterStyle over the range applies; e.g. a LabelSpan sets the link colour.
            for (CharacterStyle style : ((Spanned) text).getSpans(start, end, CharacterStyle.class)) {
                style.updateDrawState(charPaint);
            }
        }
        return charPaint;
    }

    /**
     * An {@code <a>} link: drawn in the link colour, its tap goes to the label-click callback.
     */
    private class LabelSpan extends ClickableSpan {
        private final String href;

        LabelSpan(String href) {
            this.href = href;
        }

        @Override
        public void onClick(View widget) {
            if (onALabelClick != null) {
                onALabelClick.onResult(new Result<>(Result.SUCCESS, href));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default ClickableSpan look with the link colour and no underline.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
