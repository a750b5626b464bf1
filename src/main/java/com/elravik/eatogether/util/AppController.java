/*
 * Keeps one application-wide instance, reachable statically once onCreate has run, plus a Volley
 * request queue and an image loader, both built on first use. The image loader shares that queue
 * and caches bitmaps in memory by URL. The backend base URI comes from a system property when one
 * is set, otherwise from a string resource.
 */
package com.elravik.eatogether.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.elravik.eatogether.R;

import org.json.JSONObject;

/**
 * The application: one Volley request queue and image loader for the whole app, the locations
 * loaded at launch, and the backend's base URI.
 */
public class AppController extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private JSONObject locations;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * The base_uri string resource, unless the system property eatogether.base_uri names another.
     */
    public String getBaseUri() {
        // For example, a run that sets the eatogether.base_uri property sends every caller of this
        // method to that address instead of the resource value.
        return System.getProperty("eatogether.base_uri", getString(R.string.base_uri));
    }

    public void setLocations(JSONObject locations) {
        this.locations = locations;
    }

    /**
     * Built from the application context on first call, so the queue is not tied to any activity;
     * later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Built on first call, on top of getRequestQueue, so image requests share the app's single
     * queue.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // Without a sizeOf override, LruCache counts entries, so at most 64 bitmaps are
                // kept whatever their byte size, and the least recently used is evicted first.
                private final LruCache<String, Bitmap> cache = new LruCache<>(64);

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
        return mImageLoader;
    }
}
