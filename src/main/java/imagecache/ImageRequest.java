package imagecache;

import android.graphics.Bitmap;

/**
 * One image asked for from the ImageCache; its bitmap is null until loaded.
 */
public class ImageRequest {

    final String url;
    final String key;
    volatile Bitmap bitmap;

    ImageRequest(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
