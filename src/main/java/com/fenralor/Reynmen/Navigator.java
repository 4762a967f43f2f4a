package com.fenralor.Reynmen;

import android.app.Activity;
import android.content.Intent;

/**
 * Single place through which the app's screens open one another.
 */
public final class Navigator {
    private Navigator() {
    }

    /**
     * Opens the screen described by the intent from the given activity.
     *
     * @param activity Activity starting the new screen.
     * @param intent   Intent of the screen to open.
     */
    public static void startActivity(Activity activity, Intent intent) {
        // Throws ActivityNotFoundException when no activity matches the intent.
        activity.startActivity(intent);
    }
}
