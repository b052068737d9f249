/*
 * Keeps up to 64 images decoded from assets in one shared in-memory LRU cache. A miss starts a
 * decode on the thread pool; its result is cached and passed to the callback on the main thread.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

// Images decoded from assets off the main thread and kept in memory.
public class ImageCache {
    private static ImageCache instance;
    /**
     * sizeOf is not overridden, so the limit counts entries, not bytes: 64 images whatever their
     * size.
     */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(64);
    private final Context context;

    private ImageCache(Context context) {
        this.context = context;
    }

    public static synchronized ImageCache get(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton never holds an activity.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    // The cached image, or null: then it is decoded in the background and handed to the callback.
    public BitmapDrawable load(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable != null) {
            return drawable;
        }
        // Two loads of the same missing path before either finishes decode it twice; the later
        // result replaces the earlier one in the cache.
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                Resources resources = context.getResources();
                try {
                    InputStream is = resources.getAssets().open(assetPath);
                    try {
                        return new BitmapDrawable(resources, BitmapFactory.decodeStream(is));
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BitmapDrawable result) {
                if (result != null) {
                    // put and the callback run on the main thread; a failed read caches nothing
                    // and never calls the callback.
                    cache.put(assetPath, result);
                    callback.onImageLoaded(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }
}
