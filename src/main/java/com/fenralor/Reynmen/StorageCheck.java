package com.fenralor.Reynmen;

import android.os.Environment;

/**
 * Checks on the external storage the audio cache lives on.
 */
final class StorageCheck {

    private StorageCheck() {
    }

    /**
     * Whether the external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloads can be started: they are written to the external storage, so it must be writable.
     */
    static boolean isDownloadAllowed() {
        // This is the same test as isAvailable, since downloads need write access.
        return isAvailable();
    }
}
