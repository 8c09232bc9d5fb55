/*
 * displayImage tags the view with its URL and sets a cached bitmap at once. Otherwise it downloads
 * and decodes the image on one of three pool threads, caches it, and posts it to the main thread.
 * There the tag is checked again, so a recycled view keeps only its newest URL's image.
 */
package galsavan.yemoney.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the main thread, keeps them in a memory cache and sets each on its
 * view on the main thread, unless the view has been given another URL meanwhile.
 */
public class ImageLoader {

    /**
     * One cache for all instances, capped at 4 MiB counted in bitmap bytes; least recently used
     * entries are evicted first.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void displayImage(final String url, final ImageView imageView) {
        // The tag records the latest request for this view, which the check on the main thread
        // compares against.
        imageView.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream input = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // An image that cannot be decoded is neither cached nor shown, and the view
                    // keeps whatever it had.
                    if (bitmap == null)
                        return;
                    cache.put(url, bitmap);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A view reassigned to another URL while this one downloaded is left
                            // alone.
                            if (url.equals(imageView.getTag()))
                                imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }
}
