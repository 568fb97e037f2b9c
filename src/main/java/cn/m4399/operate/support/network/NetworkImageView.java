package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;


import cn.m4399.operate.util.AppContext;

/**
 * Network image view whose loaded bitmaps go through the transformations given with the URL.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    private NetworkImageLoader.BitmapTransformation[] transformations;

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The transformations are stored before the load call, so a bitmap delivered inside that call
     * is shown with them too.
     */
    void loadWithLoader(String imageUrl, NetworkImageLoader loader, NetworkImageLoader.BitmapTransformation... transformations) {
        this.transformations = transformations;
        super.setImageUrl(imageUrl, loader);
    }

    /**
     * Load image with transformation.
     *
     * @param imageUrl          The URL of the network image to load
     * @param transformations   bitmap transformations
     */
    public void loadImage(String imageUrl, NetworkImageLoader.BitmapTransformation... transformations) {
        this.transformations = transformations;
        super.setImageUrl(imageUrl, AppContext.imageLoader());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null && transformations != null) {
            Drawable drawable = null;
            // As with the other view, only the last transformation's output is kept; each one
            // starts from the raw bitmap.
            for (NetworkImageLoader.BitmapTransformation transformation : transformations) {
                drawable = transformation.transform(new BitmapDrawable(bitmap));
            }
            // A null result falls back to showing the untransformed bitmap.
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }

        super.setImageBitmap(bitmap);
    }
}
