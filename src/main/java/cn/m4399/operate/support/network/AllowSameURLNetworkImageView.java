/*
 * An ImageView that keeps one placeholder source and one error source at a time, passes any bitmap
 * it is given through the set transformations, and cancels its bound image request when it leaves
 * the window.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

public class AllowSameURLNetworkImageView extends ImageView {
    private int defaultResId;
    private int errorResId;
    private Bitmap defaultBitmap;
    private Drawable defaultDrawable;
    private Bitmap errorBitmap;
    private Drawable errorDrawable;
    private NetworkImageLoader.BitmapTransformation[] transformations;

    /**
     * The pending Volley load tied to this view; when it is non-null it is cancelled and dropped
     * on detach.
     */
    private ImageLoader.ImageContainer imageRequest;

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws after a drawable-state change such as pressed or focused, so state-dependent
        // drawables show their new look.
        invalidate();
    }

    /**
     * Each default setter stores one source and clears the other two, so the resource id, bitmap
     * and drawable are never set together; a resource id of 0 means none.
     */
    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultResId = defaultImageResId;
        this.defaultDrawable = null;
        this.defaultBitmap = null;
    }

    public void setDefaultImageBitmap(Bitmap bm) {
        this.defaultBitmap = bm;
        this.defaultDrawable = null;
        this.defaultResId = 0;
    }

    public void setDefaultImageDrawable(Drawable dr) {
        this.defaultDrawable = dr;
        this.defaultBitmap = null;
        this.defaultResId = 0;
    }

    /**
     * The error setters follow the same rule: setting one kind of error image clears the other
     * two.
     */
    public void setErrorImageResId(int errorImageResId) {
        this.errorResId = errorImageResId;
        this.errorDrawable = null;
        this.errorBitmap = null;
    }

    public void setErrorImageBitmap(Bitmap bm) {
        this.errorBitmap = bm;
        this.errorDrawable = null;
        this.errorResId = 0;
    }

    public void setErrorImageDrawable(Drawable dr) {
        this.errorDrawable = dr;
        this.errorBitmap = null;
        this.errorResId = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        // If the view was bound to an image request, cancel it and clear
        // out the image from the view.
        if (imageRequest != null) {
            imageRequest.cancelRequest();
            // This runs before the field is cleared and goes through this class's override, which
            // passes null straight to the superclass.
            setImageBitmap(null);
            // also clear out the container.
            imageRequest = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Each transformation gets a new BitmapDrawable wrapping the original bitmap rather than
        // the previous result, so the drawable shown is whatever the last transformation returns;
        // if that is null, or no transformations are set, the plain bitmap is shown.
        if (bitmap != null && transformations != null) {
            Drawable drawable = null;
            for (NetworkImageLoader.BitmapTransformation transformation : transformations) {
                drawable = transformation.transform(new BitmapDrawable(bitmap));
            }
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }

        super.setImageBitmap(bitmap);
    }

}
