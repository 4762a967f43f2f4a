package com.fenralor.Reynmen;

/**
 * The cache state of one audio source: where its local copy is and what is happening to it.
 */
public class CacheItem {

    /**
     * Download and playback states of an item.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every unknown source, so a change to its fields shows for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The item's key: the source URI it caches. */
    public String fileName;
    /** The local file holding the copy, "" if none was assigned. */
    public String path = "";
    public Status status = Status.NONE;
    /** Whether the local file is kept (the item is cached). */
    public boolean pinned;
    public int progress;

    /**
     * Items are created only within this package; path starts as "" and status as NONE.
     */
    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The shared item returned for sources the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
