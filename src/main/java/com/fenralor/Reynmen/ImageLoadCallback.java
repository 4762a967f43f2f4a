package com.fenralor.Reynmen;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts an image decoded by {@link ImageCache} into its view, unless the view has been given
 * another image meanwhile (its tag no longer equals the image's path).
 */
public class ImageLoadCallback {
    /**
     * Held until the decode ends, which keeps the view alive that long.
     */
    private final ImageView imageView;
    private final String path;

    /**
     * @param imageView View to show the image in.
     * @param path      Asset path of the image, the view's tag while it waits for it.
     */
    public ImageLoadCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    /**
     * Called on the main thread when the image is decoded.
     *
     * @param drawable The image, or null if the asset could not be decoded.
     */
    public void onImageLoaded(BitmapDrawable drawable) {
        // Only while the view still waits for this path. A null drawable clears the view's image.
        if (imageView != null && path != null && path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
