package com.fenralor.Reynmen;

import android.app.Activity;
import android.content.Intent;

/**
 * Tells the gallery how to set a photo as wallpaper.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * @return Whether the user picks the app that sets the wallpaper (true), rather than the
     *         gallery setting it directly with WallpaperManager.
     */
    public static boolean isChooserPreferred() {
        // Always true, so the user is offered a choice of app.
        return true;
    }

    /**
     * @return Whether this app has its own handler for when no app can set the wallpaper. It has
     *         none, so the caller sets the wallpaper with WallpaperManager.
     */
    public static boolean hasFallbackHandler() {
        // Always false: this app has no handler of its own, and the caller sets the wallpaper with
        // WallpaperManager.
        return false;
    }

    /**
     * Lets the user pick a wallpaper with the system wallpaper picker.
     *
     * @param activity Activity starting the picker.
     */
    public static void runFallbackHandler(Activity activity) {
        // Wrapped in a chooser so the user picks among all apps that handle the action, under the
        // app's own title.
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.wallpaper_picker_title)));
    }
}
