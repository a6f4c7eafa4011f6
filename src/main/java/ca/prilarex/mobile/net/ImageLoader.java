/*
 * Fetches thumbnails on a two-thread pool, caches the decoded bitmaps by URL and posts each result
 * back to the main thread. Each view's tag holds the URL it was last asked to show, and the posted
 * update compares against it before setting the image. A cache hit sets the bitmap at once; a miss
 * blanks the view until the fetch ends.
 */
package ca.prilarex.mobile.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads product thumbnails off the main thread into ImageViews, with a small
 * memory cache. A failed load leaves the view empty; a view that was bound to
 * another URL meanwhile keeps the newer image.
 */
public final class ImageLoader {

    private static final int TIMEOUT_MS = 15000;
    /**
     * One loader per process, created on the first `get`; synchronization keeps two threads from
     * creating two.
     */
    private static ImageLoader instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Without an overridden `sizeOf`, `LruCache` counts entries, so this holds 64 bitmaps of any
     * size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

    public static synchronized ImageLoader get(Context context) {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    private ImageLoader() { }

    public void loadThumb(final String url, final ImageView view) {
        // The tag is set before anything else so a fetch already in flight for an older URL sees
        // the mismatch.
        view.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override public void run() {
                final Bitmap bitmap = fetch(url);
                // Failures are not cached, so the next bind tries the URL again.
                if (bitmap == null) return;
                cache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // Only applies when the view still wants this URL; a rebound view keeps
                        // its newer image.
                        if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, 404 gives 4 and
            // returns null.
            if (connection.getResponseCode() / 100 != 2) return null;
            InputStream in = connection.getInputStream();
            try {
                // `decodeStream` returns null for data it cannot decode, which ends in the same
                // empty view.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
