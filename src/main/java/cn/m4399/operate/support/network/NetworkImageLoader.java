package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import b.a.b.n;
import b.a.b.o;
import b.a.b.p;
import b.a.b.u;
import b.a.b.x.k;
import b.a.b.x.l;

import cn.m4399.operate.common.Callback;
import cn.m4399.operate.common.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Image loader configured with an image URL, placeholder and error resources,
 * request headers and bitmap transformations, then applied to a {@link NetworkImageView}.
 */
public class NetworkImageLoader extends k {
    static NetworkImageLoader instance;
    private int defaultResId;
    private int errorResId;
    private Callback<Void> listener;
    private String imageUrl;
    private Map<String, String> headers;
    private BitmapTransformation[] transformations;
    private int mode;

    private NetworkImageLoader(o queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Lazily creates a shared mode-2 loader, which uses the LRU cache; this is not synchronized.
     */
    public static NetworkImageLoader getInstance() {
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
        if (mode == 0 || mode == 1) {
            cache = new NoOpImageCache();
        } else {
            cache = new BitmapLruCache();
        }

        // Takes the queue as it is now, so NetworkManager.init must run before this or the loader
        // gets null.
        NetworkImageLoader loader = new NetworkImageLoader(NetworkManager.requestQueue, cache);
        loader.mode = mode;
        return loader;
    }

    @Override
    protected n<Bitmap> g(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                                     final String cacheKey) {
        p.b_2<Bitmap> listener = new p.b_2<Bitmap>() {
            @Override
            public void a(Bitmap response) {
                NetworkImageLoader.this.i(cacheKey, response);
            }
        };
        p.a_2 errorListener = new p.a_2() {
            @Override
            public void a(u error) {
                NetworkImageLoader.this.h(cacheKey, error);
            }
        };

        n<Bitmap> request = new l(
                url, listener, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            // Returns a copy of the headers, so later addHeader calls do not change a request
            // already built.
            @Override
            public Map<String, String> n() {
                if (NetworkImageLoader.this.headers != null) {
                    return new HashMap<>(NetworkImageLoader.this.headers);
                }

                return new HashMap<>();
            }
        };
        // Passed true for modes 1 and 3, false for modes 0 and 2.
        request.N(mode == 1 || mode == 3);
        return request;
    }

    @Override
    protected void h(String cacheKey, u error) {
        // The base handling runs first; the listener only hears failures, never successes.
        super.h(cacheKey, error);

        if (listener != null) {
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

    /**
     * Headers are stored on the loader and sent with every later request it builds.
     */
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

    /**
     * Zero resource ids are skipped, so the view keeps whatever placeholders it already has.
     */
    public void into(NetworkImageView imageView) {
        if (defaultResId != 0) {
            imageView.setDefaultImageResId(defaultResId);
        }
        if (errorResId != 0) {
            imageView.setErrorImageResId(errorResId);
        }
        imageView.loadWithLoader(imageUrl, this,
                transformations);
    }

    public interface ImageCache extends k.c {
    }

    public static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {
        public BitmapLruCache() {
            // The budget is 8 MiB counted in bytes, because sizeOf returns bytes.
            super((8 * 1024 * 1024));
        }

        @Override
        public Bitmap a(String url) {
            return get(url);
        }

        @Override
        public void b(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Byte size of the bitmap, e.g. 100 rows of 400 bytes count as 40000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * Never returns a bitmap and never stores one, so every load goes to the network.
     */
    static class NoOpImageCache implements ImageCache {
        @Override
        public Bitmap a(String url) {
            return null;
        }

        @Override
        public void b(String url, Bitmap bitmap) {
        }
    }

    public interface BitmapTransformation {
        Drawable transform(BitmapDrawable oldBitmap);
    }

}
