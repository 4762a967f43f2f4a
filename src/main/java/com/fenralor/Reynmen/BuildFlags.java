package com.fenralor.Reynmen;

/**
 * Features switched on or off when the app is built.
 */
public final class BuildFlags {
    /**
     * Holds only static flags and is never instantiated.
     */
    private BuildFlags() {
    }

    /**
     * @return Whether setting a photo as wallpaper is switched off in this build (it is not).
     */
    public static boolean isWallpaperDisabled() {
        return false;
    }
}
