package com.fenralor.Reynmen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's in-memory cache of images decoded from its assets, keyed by asset path. Images not in
 * memory are decoded on a background thread and handed to the waiting callbacks on the main thread.
 * Use it from the main thread only.
 */
public class ImageCache {
    /**
     * Created lazily, under the class lock in getInstance.
     */
    private static ImageCache instance;

    /**
     * The application context, so the single instance never holds on to an activity.
     */
    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;
    // Callbacks waiting for each asset being decoded.
    private final Map<String, List<ImageLoadCallback>> pending = new HashMap<>();
    /**
     * One thread, so assets are decoded one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageCache(Context context) {
        this.context = context;
        // Use an eighth of the memory available to the app, counted in kilobytes.
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counted in KB to match the limit. A 1000x800 ARGB_8888 bitmap is 3,200,000
                // bytes, 3125 KB; one under 1 KB counts as 0.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * @param context Any context of the app.
     * @return The app's one image cache.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity that asks first.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the image at the asset path if it is in memory. Otherwise starts decoding it (unless
     * it is already being decoded) and returns null; the callback then gets the image on the main thread.
     *
     * @param assetPath Path of the image within the assets.
     * @param callback  Receives the image once decoded, if it was not in memory.
     * @return The image in memory, or null.
     */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadCallback callback) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            List<ImageLoadCallback> callbacks = pending.get(assetPath);
            // Only the first request for a path starts a decode. Later ones join its list, so each
            // path is decoded at most once at a time.
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                pending.put(assetPath, callbacks);
                startDecode(assetPath);
            }
            // A null callback still starts the decode, which warms the cache.
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        return drawable;
    }

    /**
     * Decodes the asset on the background thread, then caches it and calls its callbacks on the main thread.
     */
    private void startDecode(final String assetPath) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; the cache and the pending map are touched only in
                // the posted runnable.
                final BitmapDrawable drawable = decode(assetPath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failed decodes are not cached, so the next request tries again.
                        if (drawable != null) {
                            cache.put(assetPath, drawable);
                        }
                        // Every waiting callback gets the result, null included, and the path
                        // stops being pending.
                        List<ImageLoadCallback> callbacks = pending.remove(assetPath);
                        if (callbacks != null) {
                            for (ImageLoadCallback callback : callbacks) {
                                callback.onImageLoaded(drawable);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * @return The decoded asset, or null if it could not be read or decoded.
     */
    private BitmapDrawable decode(String assetPath) {
        BitmapDrawable drawable = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null when the data is not an image it can read.
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (IOException e) {
            // An unreadable asset yields null, like an undecodable one.
            drawable = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing left to do with the stream.
                }
            }
        }
        return drawable;
    }
}
