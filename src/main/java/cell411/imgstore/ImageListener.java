package cell411.imgstore;

import android.graphics.Bitmap;

import java.net.URL;

/**
 * Image load callbacks; failure reports the URI as a string, success as a URL.
 */
public interface ImageListener {
    /**
     * Is called when image loading task failed.
     */
    void onLoadingFailed(String imageUri, CachedStatus status);

    /**
     * Is called when image is loaded successfully.
     */
    void onLoadingComplete(URL url, Bitmap loadedImage);
}
