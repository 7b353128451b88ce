package imagecache;

/**
 * Told on the main thread when the bitmap of a request has been loaded.
 */
public interface ImageRequestListener {

    boolean onImageLoaded(ImageRequest request);
}
