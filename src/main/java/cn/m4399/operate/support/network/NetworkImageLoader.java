/*
 * A Volley ImageLoader whose caching is chosen by a mode number and which carries per-load
 * settings: the URL, placeholder and error resource ids, extra request headers and bitmap
 * transformations. The chained setters store these on the loader itself, and into hands them to a
 * NetworkImageView, which starts the load through this loader. makeImageRequest then builds each
 * Volley request with the stored headers. Because the settings live on the loader, they carry over
 * between loads on the shared instance from getInstance until they are overwritten.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Image loader configured with an image URL, placeholder and error resources,
 * request headers and bitmap transformations, then applied to a {@link NetworkImageView}.
 */
public class NetworkImageLoader extends ImageLoader {
    static NetworkImageLoader instance;
    private int defaultResId;
    private int errorResId;
    private Callback<Void> listener;
    private String imageUrl;
    private Map<String, String> headers;
    private BitmapTransformation[] transformations;
    private int mode;

    private NetworkImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    public static NetworkImageLoader getInstance() {
        // Lazily builds the shared loader with mode 2, which means a memory LRU cache and no disk
        // cache.
        if (instance == null) {
            instance = create(2);
        }

        return instance;
    }

    /**
     * @param mode cache mode: 0 and 1 keep no bitmaps in memory, 2 and 3 use an LRU cache
     * @return {@link NetworkImageLoader} object
     */
    public static NetworkImageLoader create(int mode) {
        ImageCache cache;
        // Modes act as two flags: 2 and 3 add the in-memory LRU cache, and 1 and 3 turn on
        // Volley's disk cache in makeImageRequest. Any other value, such as 5, gets the LRU cache
        // without disk caching.
        if (mode == 0 || mode == 1) {
            cache = new NoOpImageCache();
        } else {
            cache = new BitmapLruCache();
        }

        // NetworkManager.init must have run first, because the request queue is read here once per
        // loader.
        NetworkImageLoader loader = new NetworkImageLoader(NetworkManager.requestQueue, cache);
        loader.mode = mode;
        return loader;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                                     final String cacheKey) {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Results go back through the base class callbacks keyed by cacheKey, so the
                // ImageLoader can deliver them to every view waiting on the same key.
                NetworkImageLoader.this.onGetImageSuccess(cacheKey, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkImageLoader.this.onGetImageError(cacheKey, error);
            }
        };

        Request<Bitmap> request = new ImageRequest(
                url, listener, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are copied when Volley asks for them, so headers added after the request
                // was built but before it runs are included.
                if (NetworkImageLoader.this.headers != null) {
                    return new HashMap<>(NetworkImageLoader.this.headers);
                }

                return new HashMap<>();
            }
        };
        request.setShouldCache(mode == 1 || mode == 3);
        return request;
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        super.onGetImageError(cacheKey, error);

        if (listener != null) {
            // The listener gets Result.FAILED after the base class has handled the error.
            listener.onResult(Result.FAILED);
        }
    }

    public NetworkImageLoader setDefaultResId(int resId) {
        this.defaultResId = resId;
        return this;
    }

    public NetworkImageLoader setErrorResId(int resId) {
        this.errorResId = resId;
        return this;
    }

    public NetworkImageLoader setImageUrl(String url) {
        this.imageUrl = url;
        return this;
    }

    public NetworkImageLoader addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);

        return this;
    }

    public NetworkImageLoader setTransformations(BitmapTransformation... transformations) {
        this.transformations = transformations;
        return this;
    }

    public void into(NetworkImageView imageView) {
        // Zero ids are skipped, so the view keeps whatever placeholder or error ids it already
        // had.
        if (defaultResId != 0) {
            imageView.setDefaultImageResId(defaultResId);
        }
        if (errorResId != 0) {
            imageView.setErrorImageResId(errorResId);
        }
        imageView.loadWithLoader(imageUrl, this,
                transformations);
    }

    public interface ImageCache extends ImageLoader.ImageCache {
    }

    public static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {
        public BitmapLruCache() {
            // The limit is 8 MiB, measured in bytes through sizeOf; a 100x100 ARGB_8888 bitmap has
            // 400 row bytes and counts as 40,000.
            super((8 * 1024 * 1024));
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    static class NoOpImageCache implements ImageCache {
        @Override
        public Bitmap getBitmap(String url) {
            // This is always a miss, so each load goes to the request queue, where Volley's disk
            // cache may still answer.
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
        }
    }

    public interface BitmapTransformation {
        Drawable transform(BitmapDrawable oldBitmap);
    }

}
