package com.fenralor.Reynmen;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of the audio sources, keyed by source URI, and the file format they are kept in.
 * Used from the main thread and from the IntentService threads, so access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Shared instance with no delete listener; changes made to it are seen by every user.
     */
    static final AudioCacheMap NULL = new AudioCacheMap(null);

    /**
     * Written first in each file; readFrom rejects any other value, so changing the record layout
     * needs a new number.
     */
    private static final int FILE_VERSION = 1;
    /** Serializes the reads and writes of cache files between the saver, loader and updater threads. */
    private static final Object FILE_LOCK = new Object();

    public AudioCacheCallback.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Told when the cached file of an item has been deleted, or could not be.
     */
    public interface DeleteListener {
        void didDeleteFile(String fromUri, String toPath, boolean success);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Puts the other map's items into this one, replacing those with the same keys.
     */
    public void merge(AudioCacheMap other) {
        // Takes the other map's lock, then this one's, never both at once, so two maps merging
        // into each other cannot deadlock.
        if (other != null && other != this) {
            Map<String, CacheItem> otherItems;
            synchronized (other) {
                otherItems = new HashMap<>(other.items);
            }
            synchronized (this) {
                // The same CacheItem objects then sit in both maps, so later changes to one show
                // in the other.
                items.putAll(otherItems);
            }
        }
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Only a pinned item counts as cached, whatever its status or path.
        return item != null && item.pinned;
    }

    /**
     * The local file of the item, "" if it has none.
     */
    public synchronized String getCachePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item != null && item.path != null) {
            return item.path;
        }
        return "";
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        // Creates the item if missing, so even setting false adds an entry.
        CacheItem item = obtainItem(fromUri);
        if (item != null) {
            item.pinned = cached;
        }
    }

    /**
     * Sets the item's status, creating the item if needed, and tells the status listener if it changed.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtainItem(fromUri);
            // A null URI sets nothing and calls no listener.
            if (item != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        // Read once and called outside the lock, so the listener can call back into the map.
        AudioCacheCallback.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            return item.status;
        }
        // A missing item reads as NONE without being created.
        return CacheItem.Status.NONE;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = obtainItem(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The item of the source, or the shared empty item if there is none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            return item;
        }
        return CacheItem.empty();
    }

    /**
     * The folder downloads are saved in: "Reynmen" in the public Music folder of the external storage.
     */
    public String getCacheDir() {
        // The folder is not created here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                + "/Reynmen";
    }

    /**
     * A path in the cache folder named after the last path segment of the URI, with "-1", "-2"...
     * added before the extension when another item already uses that path.
     */
    public synchronized String generateCachePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String baseName = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".mp3" whole; "song.mp3" splits into "song" and ".mp3".
        if (dot > 0) {
            baseName = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String dir = getCacheDir();
        String path = dir + "/" + name;
        // Only paths recorded by other items count, not files on disk: with song.mp3 and
        // song-1.mp3 taken, this gives song-2.mp3.
        for (int n = 1; isUsedByOtherItem(path, fromUri); n++) {
            path = dir + "/" + baseName + "-" + n + extension;
        }
        return path;
    }

    public synchronized void setCachePath(String fromUri, String path) {
        CacheItem item = obtainItem(fromUri);
        if (item != null) {
            item.path = path;
        }
    }

    /**
     * Writes the items to the app's private file filename, replacing it only once fully written.
     */
    void writeTo(Context context, String filename) throws IOException {
        // Serialized in memory under the map lock, then written under FILE_LOCK, so the map is not
        // held during disk I/O.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                // Record order is key, path ("" for null), status name, pinned, progress; readFrom
                // reads the same order. writeUTF throws for strings over 65535 encoded bytes.
                out.writeUTF(item.fileName);
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
        out.close();
        synchronized (FILE_LOCK) {
            // Written to "<filename>.part" and renamed, so a failed write leaves the previous file
            // in place.
            String partName = filename + ".part";
            FileOutputStream fileOut = context.openFileOutput(partName, Context.MODE_PRIVATE);
            try {
                fileOut.write(bytes.toByteArray());
            } finally {
                fileOut.close();
            }
            // When the rename fails the .part file stays behind.
            if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Cannot replace " + filename);
            }
        }
    }

    /**
     * Reads the items of the app's private file filename into this map.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    void readFrom(Context context, String filename) throws IOException {
        // Read into a separate map and added only on success, so a truncated file leaves this map
        // unchanged.
        Map<String, CacheItem> readItems = new HashMap<>();
        synchronized (FILE_LOCK) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version in " + filename);
                }
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    CacheItem item = new CacheItem(in.readUTF());
                    // A path saved as "" stays "" rather than null; getCachePath returns "" in
                    // both cases.
                    item.path = in.readUTF();
                    // An unknown status name throws IllegalArgumentException, not IOException.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                    item.pinned = in.readBoolean();
                    item.progress = in.readInt();
                    readItems.put(item.fileName, item);
                }
            } finally {
                in.close();
            }
        }
        synchronized (this) {
            // Read items replace those with the same key; items absent from the file are kept.
            items.putAll(readItems);
        }
    }

    /**
     * The item of the source, created if missing; null for a null URI. Call with the lock held.
     */
    private CacheItem obtainItem(String fromUri) {
        // The setters then do nothing.
        if (fromUri == null) {
            return null;
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    private boolean isUsedByOtherItem(String path, String fromUri) {
        for (CacheItem item : items.values()) {
            // The item's own path does not count, so regenerating for the same URI can return its
            // current path.
            if (path.equals(item.path) && !item.fileName.equals(fromUri)) {
                return true;
            }
        }
        return false;
    }
}
