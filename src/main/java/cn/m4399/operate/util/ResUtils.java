/*
 * Looks up resources by name and type with Resources.getIdentifier in the running app's package,
 * then reads strings, dimensions, colours and drawables through the shared AppContext. Most public
 * methods are other names that delegate to one lookup per resource type, so a change to a type's
 * behaviour belongs in that one method. Every call needs AppContext to hold a context already;
 * without one the first call on it throws NullPointerException. The class also converts between dp
 * and pixels with the current display metrics.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Finds the SDK's resources by name at run time, in the running app's package.
 */
public class ResUtils {

    /**
     * getIdentifier returns 0 when no resource has that name and type. The 0 is passed on
     * unchanged: the id methods return it, while methods that read a value with it, such as
     * getString, getDimensionPixelSize and getColor, throw Resources.NotFoundException.
     */
    private static int identifier(String name, String type) {
        Context context = AppContext.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Resources getResources() {
        return AppContext.getContext().getResources();
    }

    public static Resources resources() {
        return getResources();
    }

    public static DisplayMetrics displayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        // Read fresh on each call because the metrics change with orientation; a cached width
        // would be stale after rotation.
        return displayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics().heightPixels;
    }

    // ids of views

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int viewId(String name) {
        return id(name);
    }

    public static int getViewId(String name) {
        return id(name);
    }

    // strings

    public static int stringId(String name) {
        return identifier(name, "string");
    }

    public static int getStringId(String name) {
        return stringId(name);
    }

    public static int findStringId(String name) {
        return stringId(name);
    }

    /**
     * Throws Resources.NotFoundException for an unknown id, 0 included.
     */
    public static String getString(int resId) {
        return AppContext.getContext().getString(resId);
    }

    public static String getString(String name) {
        return getString(stringId(name));
    }

    public static String string(int resId) {
        return getString(resId);
    }

    public static String string(String name) {
        return getString(name);
    }

    public static String text(int resId) {
        return getString(resId);
    }

    /**
     * Returns its argument unchanged; no resource lookup happens.
     */
    public static CharSequence getLabel(CharSequence label) {
        return label;
    }

    /**
     * The resource string is the format pattern, filled with args the way Context.getString(int,
     * Object...) does. The overload is chosen at compile time, so an int first argument always
     * lands here, never in the String overload below.
     */
    public static String format(int resId, Object... args) {
        return AppContext.getContext().getString(resId, args);
    }

    public static String format(String format, Object... args) {
        // The pattern is the string itself, formatted with the default locale, so numbers may come
        // out in that locale's digits.
        return String.format(format, args);
    }

    public static String formatString(int resId, Object... args) {
        return format(resId, args);
    }

    // layouts, styles, animations

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int styleId(String name) {
        return style(name);
    }

    public static int getStyleId(String name) {
        return style(name);
    }

    public static int getStyle(String name) {
        return style(name);
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int animId(String name) {
        return anim(name);
    }

    public static int getAnimId(String name) {
        return anim(name);
    }

    // dimensions

    public static int dimenId(String name) {
        return identifier(name, "dimen");
    }

    public static int getDimenId(String name) {
        return dimenId(name);
    }

    /**
     * @return the dimension in pixels
     */
    public static int dimen(String name) {
        // Looks up the id by name, then reads it with getDimensionPixelSize. That call rounds to
        // whole pixels and keeps a non-zero size at least one pixel.
        return getResources().getDimensionPixelSize(dimenId(name));
    }

    public static int getDimen(String name) {
        return dimen(name);
    }

    public static int getDimension(String name) {
        return dimen(name);
    }

    public static int dimenPx(String name) {
        return dimen(name);
    }

    public static int dpToPx(float dp) {
        // applyDimension multiplies dp by the display density, and adding 0.5 before the int cast
        // rounds to the nearest pixel for non-negative values. For example, 12 dp at density 2.75
        // is 33.0, giving 33, and 10 dp is 27.5, giving 28.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics()) + 0.5f);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int pxToDp(float px) {
        // The reverse of dpToPx, with the same rounding: 33 px at density 2.75 is 12.0, which
        // gives 12.
        return (int) (px / displayMetrics().density + 0.5f);
    }

    // colours

    public static int colorId(String name) {
        return identifier(name, "color");
    }

    public static int getColorId(String name) {
        return colorId(name);
    }

    /**
     * @return the colour's ARGB value
     */
    @SuppressWarnings("deprecation")
    public static int color(String name) {
        // Name lookup then value read; an unknown name gives id 0, and getColor then throws
        // Resources.NotFoundException.
        return getResources().getColor(colorId(name));
    }

    public static int getColor(String name) {
        return color(name);
    }

    public static int colorValue(String name) {
        return color(name);
    }

    public static int colorByName(String name) {
        return color(name);
    }

    /**
     * @return the ARGB value of the colour resource
     */
    @SuppressWarnings("deprecation")
    public static int color(int colorRes) {
        return getResources().getColor(colorRes);
    }

    public static int getColor(int colorRes) {
        return color(colorRes);
    }

    // drawables

    public static int drawableId(String name) {
        return identifier(name, "drawable");
    }

    public static int getDrawableId(String name) {
        return drawableId(name);
    }

    /**
     * Returns an id, not a Drawable, unlike getDrawable(int) below. It is meant for calls such as
     * ImageView.setImageResource.
     */
    public static int drawable(String name) {
        return drawableId(name);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int resId) {
        return getResources().getDrawable(resId);
    }
}
