/*
 * Lazily creates one shared Volley ImageLoader on RequestManager's queue. It is backed by an
 * in-memory LRU cache keyed by the loader's cache keys.
 */
package com.bravazo.mod.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Loads images through the app's Volley queue and keeps the decoded bitmaps in memory.
 */
public class ImageCacheManager {

    private static ImageCacheManager mInstance;

    private ImageLoader mImageLoader;

    /**
     * Created on the first call, which must come after `RequestManager.init`, because the
     * constructor reads the queue then.
     */
    public static ImageCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageCacheManager();
        }
        return mInstance;
    }

    private ImageCacheManager() {
        // LruCache's default size counts entries, so 50 means 50 bitmaps, whatever their byte
        // size.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);
        mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
