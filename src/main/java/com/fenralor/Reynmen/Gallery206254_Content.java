package com.fenralor.Reynmen;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the Gallery206254 index full screen. The photo is chosen by the intent extra
 * "index_position", an index into R.array.Gallery206254_photo_files.
 */
public class Gallery206254_Content extends Activity {
    private static final String ASSETS_BASE = "Gallery206254/gallery_993836_683406_206254/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Gallery206254_activity_title);

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);

        // Defaults to the first photo. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        int index = getIntent().getIntExtra("index_position", 0);
        String path = ASSETS_BASE + getResources().getStringArray(R.array.Gallery206254_photo_files)[index];

        // The view waits for the photo while its tag is the photo's path.
        imageView.setTag(path);
        // Gives the image at once if it is in memory; otherwise null, and the callback fills the
        // view later.
        BitmapDrawable drawable = ImageCache.getInstance(this).getDrawable(path, new ImageLoadCallback(imageView, path));
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            // The view no longer waits, so no late callback can replace this image.
            imageView.setTag(null);
        }
    }
}
