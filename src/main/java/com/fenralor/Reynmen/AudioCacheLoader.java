/*
 * Runs on the IntentService worker thread, one request at a time. It fills a fresh map from the
 * saved file and publishes it through AudioCacheService, so other components can look it up by
 * file name. The outcome is reported as a local broadcast whose action ends in the result word.
 * The MERGE_AND_DELETE flag is not acted on here; it is copied from the request to the broadcast
 * so the receiver can decide what to do with the loaded map.
 */
package com.fenralor.Reynmen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache(FILENAME, map), then broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (no FILENAME given) or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.Reynmen.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.Reynmen.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays CANCELLED when no file name or an empty one was given, so a broadcast is still
        // sent for such a request.
        String result = "CANCELLED";
        if (filename != null && filename.length() > 0) {
            // The map is registered only after readFrom returns, so a file that fails part-way
            // never becomes visible through AudioCacheService.
            AudioCacheMap cache = new AudioCacheMap(null);
            try {
                cache.readFrom(this, filename);
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.example.Reynmen.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request did not carry the flag.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
