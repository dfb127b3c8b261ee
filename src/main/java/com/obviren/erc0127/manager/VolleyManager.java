/*
 * Builds one Volley request queue on first use, plus an ImageLoader that checks a small memory
 * cache before fetching an image by URL. getInstance is synchronized, so two threads cannot create
 * two queues.
 */
package com.obviren.erc0127.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the app, with an image loader over a small memory cache.
 */
public class VolleyManager {
    private static VolleyManager instance;

    private final ImageLoader imageLoader;

    private VolleyManager(Context context) {
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so LruCache counts entries here: it keeps the 32 most
            // recently used bitmaps and evicts the least recently used one beyond that.
            private final LruCache<String, Bitmap> cache = new LruCache<>(32);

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

    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
