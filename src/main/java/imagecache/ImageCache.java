/*
 * Serves bitmaps by key. request answers at once from an in-memory LruCache, and on a miss starts
 * a thread that reads the image file from the app cache directory, downloading it first when
 * absent. A loaded bitmap is put into memory, set on the request and reported to the listener, all
 * on the main thread. Failures are silent, and the listener is then never called.
 */
package imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.obnomex.p4p.App;
import com.obnomex.util.HttpUtil;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads images by URL on a background thread and keeps them in memory and in a file cache, both
 * keyed by the caller's key.
 */
public class ImageCache {

    private static ImageCache instance;

    /**
     * The default LruCache size counts entries, so at most 40 bitmaps stay in memory.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<>(40);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public ImageRequest request(String url, String key, final ImageRequestListener listener) {
        final ImageRequest request = new ImageRequest(url, key != null ? key : url);
        // With both url and key null there is nothing to load, so the request stays empty.
        if (request.key == null) {
            return request;
        }
        request.bitmap = memory.get(request.key);
        if (request.bitmap == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(request, listener);
                }
            }, "image-" + request.key).start();
        }
        return request;
    }

    private void load(final ImageRequest request, final ImageRequestListener listener) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // key "a/b?c.png" gives the file name "a_b_c.png".
        File file = new File(new File(App.getContext().getCacheDir(), "images"),
                request.key.replaceAll("[^A-Za-z0-9._-]", "_"));
        Bitmap bitmap = null;
        try {
            if (!file.exists() && request.url != null) {
                fetch(request.url, file);
            }
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        } catch (Exception ignored) {
        }
        if (bitmap == null) {
            return;
        }
        final Bitmap loaded = bitmap;
        // The cache, the request and the listener are updated on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                memory.put(request.key, loaded);
                request.bitmap = loaded;
                if (listener != null) {
                    listener.onImageLoaded(request);
                }
            }
        });
    }

    private static void fetch(String url, File file) throws IOException {
        file.getParentFile().mkdirs();
        // The thread id in the part name keeps two threads loading the same key from writing one
        // file; the rename then publishes the complete image.
        File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        Request httpRequest = new Request.Builder().url(url).build();
        try (Response response = HttpUtil.createClient(null, null).newCall(httpRequest).execute()) {
            // An unsuccessful response writes nothing, so load finds no file and gives up.
            if (!response.isSuccessful()) {
                return;
            }
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(response.body().bytes());
            }
        }
        if (!part.renameTo(file)) {
            part.delete();
        }
    }
}
