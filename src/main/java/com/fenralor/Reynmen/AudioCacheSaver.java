package com.fenralor.Reynmen;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app's private file of that name,
 * then broadcasts SAVED, CANCELLED (no cache registered under that name) or ERROR with FILENAME.
 * Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.Reynmen.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x52590001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done here, on each start, because a service started with startForegroundService must
        // call startForeground soon after.
        startSavingForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shows the "saving" notification that a service started with startForegroundService has to show.
     */
    static void startSavingForeground(Service service, int notificationId) {
        // "audio_cache" is the notification channel id; from Android 8 the channel must exist for
        // the notification to show.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A filename with no registered cache leaves the result CANCELLED, and no file is touched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The outcome is the action's suffix: SAVED, CANCELLED or ERROR.
        Intent broadcastIntent = new Intent("com.example.Reynmen.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
