/*
 * Builds the SDK's dialogs from a Builder that keeps every setting in plain package fields. The
 * constructor takes the theme and cancelable flag from it. onCreate inflates the shared frame,
 * drops the builder's layout into its content container, sizes and animates the window, then hands
 * off to initContent and initData. The builder stays with the dialog, so subclasses read its
 * title, message and buttons through builder(), and setTitle writes back into it. The view helpers
 * look views up by id across the whole dialog, so they work only after onCreate has set the
 * content.
 */
package cn.m4399.operate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.ResUtils;

/**
 * The SDK's dialog. Its frame (layout {@code m4399_ope_support_dialog}) holds a title line, the
 * builder's layout as content and the places (view stubs) of the action buttons.
 * <p>
 * On create it lays out the frame, sizes the window as the builder says, then calls
 * {@link #initContent()} (the frame's parts: the title) and {@link #initData()} (the subclass's
 * own views), in that order.
 */
public abstract class AbsDialog extends Dialog {
    private final Builder builder;
    private boolean created;

    public AbsDialog(Context context, Builder builder) {
        // A builder theme of 0 means none was chosen, so the SDK's base dialog style is used.
        super(context, builder.theme != 0 ? builder.theme : ResUtils.style("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        // Cancelable and theme are fixed here; changing the builder after construction does not
        // reach this dialog.
        setCancelable(builder.cancelable);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    /**
     * Package-private so subclasses in this package can read the builder's title, message and
     * buttons in initContent and initData.
     */
    Builder builder() {
        return builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout("m4399_ope_support_dialog"));
        // With layout 0 the content container stays empty; ConfirmDialog and AbsWebDialog set a
        // default layout on the builder in their constructors before this runs.
        if (builder.layout != 0) {
            ViewGroup content = (ViewGroup) findViewById(ResUtils.id("m4399_id_fl_dialog_content"));
            getLayoutInflater().inflate(builder.layout, content, true);
        }
        // Set before initContent and initData so a setTitle call from either already updates the
        // title view.
        created = true;
        applyWindow();

        initContent();
        // initData runs last, so subclasses find the content layout inflated and the frame already
        // filled.
        initData();
    }

    private void applyWindow() {
        Window window = getWindow();
        int width = builder.resolveWidth(getContext());
        // 0 keeps the theme's width. Example: setWidth(MATCH_PARENT) stores -1, which resolveWidth
        // returns unchanged, so the window spans the screen width.
        if (width != 0) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            window.setAttributes(lp);
        }
        // UNSET keeps the theme's animations; any other value replaces them, and 0 turns them off.
        if (builder.animations != Builder.UNSET) {
            window.setWindowAnimations(builder.animations);
        }
    }

    /**
     * Fills the frame from the builder: the title line, hidden when there is no title. Subclasses
     * that lay out their own frame override it without calling super.
     */
    protected void initContent() {
        showCharSequence(ResUtils.id("m4399_id_tv_dialog_title"), builder.title);
    }

    /**
     * Sets up the subclass's own views; runs after {@link #initContent()}.
     */
    protected abstract void initData();

    /**
     * Shows the title in the frame's title line (once the dialog is created) as well as in the
     * window.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The builder keeps the new title, so before onCreate initContent shows it, and a dialog
        // built later from the same builder starts with it.
        builder.title = title;
        if (created) {
            showCharSequence(ResUtils.id("m4399_id_tv_dialog_title"), title);
        }
    }

    protected void bindClick(int viewId, View.OnClickListener listener) {
        // The id must name a view in the dialog, since findViewById returns null otherwise.
        findViewById(viewId).setOnClickListener(listener);
    }

    /**
     * Inflates the view stub of that id.
     *
     * @return the inflated view, or the view of that id when the stub was inflated before
     */
    protected View inflateStub(int stubId) {
        View view = findViewById(stubId);
        // Inflating removes the stub from the tree, so a second call never inflates again; it
        // returns whatever view now carries that id.
        if (view instanceof ViewStub) {
            return ((ViewStub) view).inflate();
        }
        return view;
    }

    /**
     * Puts the text in the text view of that id and shows it; an empty text hides the view.
     */
    protected void showCharSequence(int viewId, CharSequence text) {
        TextView view = (TextView) findViewById(viewId);
        view.setText(text);
        // null and "" both count as empty, so clearing a text also hides its line.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void showText(int viewId, CharSequence text) {
        showCharSequence(viewId, text);
    }

    /**
     * Shows the view of that id, or hides it keeping its room in the layout.
     */
    protected void setViewInvisible(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the view of that id, or hides it together with its room in the layout.
     */
    protected void setViewVisible(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * What a dialog shows and how: window width, theme, animations, title, message, layout and
     * buttons. Each setter returns the builder; the short forms are the same setters.
     */
    public static class Builder {
        /**
         * Marks animations as never set, distinct from 0, which means no animations.
         */
        static final int UNSET = -1;

        /**
         * All package-private and read directly by AbsDialog and its subclasses; setters only
         * store, and nothing is checked until the dialog is created.
         */
        int width;
        int theme;
        int layout;
        int animations = UNSET;
        boolean cancelable = true;
        CharSequence title;
        CharSequence message;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        private static CharSequence text(int textRes) {
            // The resource is resolved at once through AppContext's context, so the builder holds
            // text, not an id.
            return AppContext.getContext().getText(textRes);
        }

        /**
         * The window's width: pixels, {@link ViewGroup.LayoutParams#MATCH_PARENT} or
         * {@link ViewGroup.LayoutParams#WRAP_CONTENT}, or the id of a dimension resource. An app's
         * resource ids carry its package in the top byte, so they can't be taken for pixels.
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder width(int width) {
            return setWidth(width);
        }

        int resolveWidth(Context context) {
            // Example: a width of 600 shifts to 0 and is returned as 600 pixels; MATCH_PARENT (-1)
            // and WRAP_CONTENT (-2) are not above 0 and come back unchanged; an id such as
            // 0x7f070042 shifts to 0x7f and is read as a dimension in whole pixels.
            if (width > 0 && (width >>> 24) != 0) {
                return context.getResources().getDimensionPixelSize(width);
            }
            return width;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder theme(int theme) {
            return setTheme(theme);
        }

        /**
         * The content layout, put in the frame under the title.
         */
        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder layout(int layout) {
            return setLayout(layout);
        }

        /**
         * The window's animation style; 0 for none.
         */
        public Builder setAnimations(int animations) {
            this.animations = animations;
            return this;
        }

        public Builder animation(int animations) {
            return setAnimations(animations);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelable2(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public Builder cancelable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle2(CharSequence title) {
            return setTitle(title);
        }

        public Builder title(CharSequence title) {
            return setTitle(title);
        }

        public Builder setTitleRes(CharSequence title) {
            return setTitle(title);
        }

        public Builder setTitleRes(int titleRes) {
            // The title text is taken from the resource when this is called, not when the dialog
            // is shown.
            return setTitle(text(titleRes));
        }

        public Builder title(int titleRes) {
            return setTitleRes(titleRes);
        }

        /**
         * The message of a {@link ConfirmDialog}.
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder message(int messageRes) {
            return setMessage(text(messageRes));
        }

        /**
         * The positive button of an {@link AbsActionDialog}; an empty text shows no button.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder setPositiveButtonRes(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder setPositiveButtonRes(int textRes, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text(textRes), listener);
        }

        public Builder positive(int textRes, DialogInterface.OnClickListener listener) {
            return setPositiveButtonRes(textRes, listener);
        }

        /**
         * The negative button of an {@link AbsActionDialog}; an empty text shows no button.
         */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        public Builder setNegativeButtonRes(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        public Builder setNegativeButtonRes(int textRes, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text(textRes), listener);
        }

        public Builder negative(int textRes, DialogInterface.OnClickListener listener) {
            return setNegativeButtonRes(textRes, listener);
        }
    }
}
