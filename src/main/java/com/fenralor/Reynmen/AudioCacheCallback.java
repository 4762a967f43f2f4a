package com.fenralor.Reynmen;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheCallback {

    /**
     * Told when the cache status of an item changes.
     */
    interface StatusListener {
        /**
         * Called only on a real change, and after the map's lock is released.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
