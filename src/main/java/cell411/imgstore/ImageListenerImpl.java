/*
 * Image listener whose start and failure callbacks do nothing; completion and cancellation only
 * derive a file name from the URI and discard it.
 */
package cell411.imgstore;

import android.graphics.Bitmap;

import cell411.utils.UrlUtils;

import java.net.URL;

public class ImageListenerImpl implements ImageListener {
    public void onLoadingStarted(String imageUri) {
    }

    @Override
    public void onLoadingFailed(String imageUri, CachedStatus failReason) {

    }

    @Override
    public void onLoadingComplete(URL imageUri, Bitmap loadedImage) {
        UrlUtils.getFileName(imageUri);
    }

    public void onLoadingCancelled(String imageUri) {
        UrlUtils.getFileName(imageUri);
    }
}
