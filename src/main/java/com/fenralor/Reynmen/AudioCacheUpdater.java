package com.fenralor.Reynmen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: on SET_DOWNLOADED, marks KEY as cached
 * at PATH (status DOWNLOADED) in the cache AUDIO_CACHE_FILENAME (the registered map if any, else the one read
 * from the file) and writes that file. Broadcasts SAVED, CANCELLED (incomplete request) or ERROR carrying all
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 * Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.Reynmen.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.Reynmen.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.Reynmen.extra.KEY";
    private static final String EXTRA_PATH = "com.example.Reynmen.extra.PATH";
    /**
     * Differs from AudioCacheSaver's id, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x52590002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startSavingForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "CANCELLED";
        // The action must match and the filename, key and path must all be non-empty; otherwise
        // nothing is written and the result is CANCELLED.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The registered map is preferred, so the change lands in the instance that other
                // code reads.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(null);
                    try {
                        // Any other read failure ends with ERROR and nothing written.
                        cache.readFrom(this, filename);
                    } catch (FileNotFoundException e) {
                        // Not saved yet: the file is created with this item.
                    }
                }
                // Path and pin are set before the status, so a status listener already sees both.
                cache.setCachePath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Writes the whole map, replacing the file only once fully written.
                cache.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.example.Reynmen.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get KEY, PATH, AUTOPLAY and the
        // others back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
