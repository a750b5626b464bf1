// Stand-in for the cardslib CardThumbnail: an image loaded from its URL with Volley.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

public class CardThumbnail {

    private static ImageLoader imageLoader;
    private final Context context;
    private String url;

    public CardThumbnail(Context context) {
        this.context = context;
    }

    public void setUrlResource(String url) {
        this.url = url;
    }

    View buildView() {
        if (imageLoader == null) {
            // Unlike cardslib, which loads thumbnail URLs with its own loader, this stub shares
            // one Volley ImageLoader among all thumbnails, caching at most 32 bitmaps.
            imageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<>(32);

                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                    cache.put(key, bitmap);
                }
            });
        }
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        NetworkImageView image = new NetworkImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        image.setImageUrl(url, imageLoader);
        return image;
    }
}
