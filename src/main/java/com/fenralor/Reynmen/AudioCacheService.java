/*
 * Keeps a map of cached audio files keyed by source URI, and drives their download, deletion,
 * saving and loading through other services, reporting each change as a local broadcast. Requests
 * arrive as intents in onStartCommand or as direct calls from a bound client. The work goes to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their result
 * broadcasts come back to the four inner receivers registered in onCreate. Before a save starts,
 * its map is placed in the static registry under the cache file name; load results are looked up
 * there. The activeDownloads counter keeps the service in the foreground while downloads run, and
 * the last result saves a changed map and removes the notification.
 */
package com.fenralor.Reynmen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback {
    /**
     * The map currently served to callers. setCurrentFile and merge-loads replace it, and
     * onDestroy sets it to null, so every public accessor checks it for null first.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile runs. It is
     * the default for SAVE_CACHE and LOAD_CACHE and is stamped on each download intent, so that
     * downloader results can be matched back to this map.
     */
    String currentFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set on each status change and after each load. hasUnsavedChanges compares it with
     * lastSaveTime: a change at 1000 ms after a save at 900 ms gives 1000 > 900, so a save is due.
     */
    private long lastUpdateTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the name in savingFilename, so a cancelled
     * or failed save leaves the map counted as changed.
     */
    private long lastSaveTime;
    private AudioCacheCallback.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static registry shared by every instance, mapping a cache file name to its map. It is
     * created lazily in registerCache and is a ConcurrentHashMap, which rejects null keys and
     * values, so registerCache filters both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs of downloads this service started or saw begin. It is set back to null rather than left
     * empty once the last entry is removed, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight, or empty when none. A second save of the same name is dropped
     * until a result for it arrives.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none. loadCache ignores a repeat request for this
     * name, and the loader receiver only reports cancel or error results that match it.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save reports back. Each saver result, whether success, cancel
     * or error, starts it and then clears it.
     */
    private String queuedFilename = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Downloads still owed a result. download raises it, and each counted result lowers it; on
     * reaching zero it is clamped there, the map is saved if changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    /**
     * Field initializers run before the constructor body, so mapListener is already set when it is
     * handed to the first map.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * A null cache removes the entry for the name, and a null or empty name is ignored entirely. A
     * repeated name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Reads the flag that markNotFound stores in the service's private preferences under
     * "notfound_" plus the name. It returns false when the flag was never set or the name is
     * empty.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Stores the not-found flag for a cache file. apply() writes to disk in the background, but a
     * later read through the same preferences object already sees the value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveIfChanged() {
        // Save the current cache only if it changed since the last save
        if (hasUnsavedChanges()) {
            // Saves under the current file name. startSave does nothing if that name is empty.
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for one map, unless the name is empty, the map is null, or a save for
     * the same name is already running.
     */
    private void startSave(String filename, AudioCacheMap saveMap) {
        if (filename != null && filename.length() > 0) {
            if (saveMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the file name before the saver starts, so it can
                    // be found by that name.
                    registerCache(filename, saveMap);
                    saveIntent.putExtra("com.example.Reynmen.extra.FILENAME", filename);
                    savingFilename = filename;
                    // On Android O and later, a service started this way must promote itself to
                    // the foreground soon after it starts.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the last save does not count
     * as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration, because the download
        // notification is only a progress indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The constructor has already built a map. It is replaced only if it is missing or is the
        // shared NULL instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.NULL) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // From here on, every item status change stamps lastUpdateTime and is rebroadcast by
        // itemListener.
        cacheMap.statusListener = itemListener;
        // Each receiver is created and registered at most once per instance, and onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Reynmen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.Reynmen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.Reynmen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.Reynmen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.Reynmen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Reynmen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.Reynmen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.Reynmen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with no save in flight lets the first startSave proceed.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Reynmen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.Reynmen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.Reynmen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.Reynmen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Reynmen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.Reynmen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.Reynmen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects one of six branches. An unknown action falls through, and the
        // service simply returns.
        String action = intent.getAction();
        if (action.equals("com.example.Reynmen.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.example.Reynmen.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache ends up doing nothing in startSave.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request saves even an
            // unchanged map.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.Reynmen.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.Reynmen.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback to the current file as the save branch. loadCache ignores an empty
            // name or one that is already loading.
            loadCache(filename);
        } else if (action.equals("com.example.Reynmen.AudioCache.action.SET_ITEM")) {
            // No work is done for this action here.
        } else if (action.equals("com.example.Reynmen.AudioCache.action.DOWNLOAD")) {
            // The download request carries the source URI, the overwrite and autoplay flags, and
            // an optional PendingIntent that is sent once the file arrives.
            String fromUri = intent.getStringExtra("com.example.Reynmen.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.Reynmen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.Reynmen.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.Reynmen.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.Reynmen.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.Reynmen.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no downloader, saver, loader or updater result can
        // reach this instance while it is shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means the save below cannot be skipped because an
            // earlier save of the same file is still marked in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save goes out after the saver receiver is gone, so its SAVED result never
        // updates lastSaveTime on this instance.
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are detached to stop
        // callbacks into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reports a finished download to listeners, with the source URI and the local file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.Reynmen.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.Reynmen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a removed cached file. Both deleteCache and the map's DeleteListener use it.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.Reynmen.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.Reynmen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error without details: FILE is sent as an empty string, and no ERROR_MESSAGE extra is
     * included.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.Reynmen.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to a specific URI or cache file, with text listeners can display.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.Reynmen.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.Reynmen.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Sent after a load has been applied to the current map, whether it was a plain load or a
     * merge.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.Reynmen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and loads, keyed by the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.Reynmen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The set is created lazily, and adding a URI already present leaves it unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and when no downloads are tracked.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Built once and reused, so progress updates only change the text and the bar. It is ongoing
     * so users cannot swipe it away, and setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String contentTitle = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(contentTitle)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called by the current map for each item status change. It marks the map as changed,
     * rebroadcasts the status by name, and forwards the change to statusListener if one is set.
     */
    final StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.Reynmen.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.Reynmen.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Receives deletions the map performs itself and turns them into DELETED or ERROR broadcasts.
     */
    final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void didDeleteFile(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Handles FileDownloader results. A result is applied when its cache file name matches the
     * current file, or when the current map already holds the URI. Only those two cases, or a URI
     * in pendingDownloads, count toward activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.example.Reynmen.extra.AUDIO_CACHE_FILENAME");
            // A download started under a different current file, for example before setCurrentFile
            // switched maps, fails this test.
            boolean filenameMatches = intentFilename != null && intentFilename.equals(currentFilename);
            if ("com.example.Reynmen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.Reynmen.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Items in the current map are updated even if the download was started under
                    // another cache file name.
                    if (filenameMatches || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.Reynmen.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A download seen starting here is tracked as pending, so a later
                        // download() call for the same URI returns at once instead of starting
                        // again.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.Reynmen.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.example.Reynmen.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.example.Reynmen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.Reynmen.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filenameMatches || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.Reynmen.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners notified
                        // of DOWNLOADED already see the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.Reynmen.extra.AUTOPLAY", false);
                        // The download carries the autoplay flag and PendingIntent through to this
                        // broadcast. A cancelled PendingIntent is ignored, and the download result
                        // is recorded as usual.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.Reynmen.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Only downloads of the current file or pending here count toward the active downloads.
                        boolean countsAsActive = filenameMatches || isPending(fromUri);
                        // countsAsActive must be read before the URI is removed, because isPending
                        // would be false afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (countsAsActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The last outstanding download saves the map if anything changed
                                // and removes the notification as it leaves the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs for a URI the current map holds under a different file name,
                    // so both the current map and that file's cache are updated.
                    if (!filenameMatches) {
                        // Let AudioCacheUpdater record the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("com.example.Reynmen.extra.TO_PATH");
                        String audioCacheFileName = intent.getStringExtra("com.example.Reynmen.extra.AUDIO_CACHE_FILENAME");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // All extras of the download broadcast are copied first, then
                                    // KEY, PATH and the cache file name are set explicitly, so
                                    // those three win over any same-named copied extras.
                                    Intent updateIntent = new Intent("com.example.Reynmen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.example.Reynmen.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updateIntent.putExtra("com.example.Reynmen.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.example.Reynmen.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.Reynmen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.Reynmen.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filenameMatches || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.example.Reynmen.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.Reynmen.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.Reynmen.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Only the file name is shown in the notification:
                            // "/data/cache/track.mp3" becomes "track.mp3". A path with no '/'
                            // falls back to '\\', and a path with neither is used whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                toPath = toPath.substring(index + 1);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The notification uses the same id as startForeground, so each update
                        // replaces the foreground notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.Reynmen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.Reynmen.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filenameMatches || cacheMap.hasItem(fromUri)) {
                        // The status is updated for any matching item, but only downloads from the
                        // current file or ones pending here count down the counter.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean isPending = isPending(fromUri);
                        if (filenameMatches || isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.Reynmen.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.Reynmen.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filenameMatches || cacheMap.hasItem(fromUri)) {
                        // The status is set before the error broadcasts go out, so listeners
                        // reacting to ERROR see the item already marked as failed.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.example.Reynmen.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean isPending = isPending(fromUri);
                        if (filenameMatches || isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for the name in savingFilename are acted on,
     * and results for any other name are ignored. Each handled result clears savingFilename and
     * then starts any queued load, so a load waits for the save before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.Reynmen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, which is what clears
                    // hasUnsavedChanges.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.Reynmen.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.Reynmen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.Reynmen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Results are keyed by the KEY extra (the source URI), not by file name. Only
     * URIs pending here change activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.Reynmen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.Reynmen.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.example.Reynmen.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.Reynmen.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.Reynmen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // A successful update is rebroadcast as DOWNLOADED whether or not it was
                    // pending here; pending only decides whether the counter goes down.
                    final boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.Reynmen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.Reynmen.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.Reynmen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.Reynmen.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED result with MERGE_AND_DELETE folds another cache
     * file's map into the current one and deletes that file. A plain LOADED result for the current
     * file makes the registered map current. Cancel, not-found and error results are reported only
     * for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = false;
            if ("com.example.Reynmen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.Reynmen.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // The loader's map is looked up by the loaded file name, so
                                // nothing is merged unless the registry has an entry for that
                                // name.
                                AudioCacheMap cacheToMerge = getCache(filename);
                                if (cacheToMerge != null) {
                                    // Cache loaded, update state.
                                    if (cacheToMerge != null) {
                                        cacheToMerge.deleteListener = mapListener;
                                        cacheToMerge.statusListener = itemListener;
                                        // The current map's items are merged into the loaded map,
                                        // which then replaces the current map and is registered
                                        // under the current file name. A load that produced the
                                        // current map itself skips the merge.
                                        if (cacheToMerge != cacheMap && cacheMap != null) {
                                            cacheToMerge.merge(cacheMap);
                                        }
                                        cacheMap = cacheToMerge;
                                        registerCache(currentFilename, cacheMap);
                                    }
                                    // The merged-in cache file sits in the app's private files
                                    // directory. It is deleted in the background, and the outcome
                                    // is not checked.
                                    final File cacheFile = getFileStreamPath(filename);
                                    final String cacheFilePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void didDeletePath(boolean success) {
                                            }
                                        });
                                        deleteTask.execute(cacheFilePath);
                                    }
                                    // Marking the merged file as not found, and removing it from
                                    // the registry, keeps isNotFound callers from loading it
                                    // again.
                                    markNotFound(AudioCacheService.this, filename);
                                    registerCache(filename, null);
                                    loaded = true;
                                }
                            }
                        }
                        if (loaded) {
                            // The merge changed the current map, so it is stamped as changed and
                            // the next saveIfChanged writes it out.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // setCurrentFile takes the registered map for this name, merging the map
                        // held until now into it. If none is registered, it starts with an empty
                        // map and loads the file again.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.Reynmen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.Reynmen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.Reynmen.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is only remembered, so that later checks skip
                // it. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.Reynmen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.Reynmen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.Reynmen.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are silent. Errors for the load in flight
                // are broadcast and end it.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Returns true whenever the current map marks the URI as cached, even if the path is empty or
     * the file deletion is still running in the background. It returns false when storage is
     * unavailable or the item is not cached.
     */
    public final boolean deleteCache(final String fromUri) {
        boolean willDelete = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageCheck.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getCachePath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // Deletion runs asynchronously. Only on success does the callback mark
                            // the item uncached and READY and broadcast DELETED; on failure the
                            // item stays cached and an error message is sent.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void didDeletePath(boolean success) {
                                    if (success) {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // A cached item whose file is already gone is reset at once, without a
                            // DELETED broadcast.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    willDelete = true;
                }
            }
        }
        return willDelete;
    }

    public final void setItemPinned(final String fromUri, final boolean pinned) {
        if (cacheMap != null) {
            // Pinning is the same flag that marks an item as cached.
            cacheMap.setCached(fromUri, pinned);
        }
    }

    public final void setItemStatus(final String fromUri, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(final String fromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Starts or skips the download of one URI. It returns true if the download is already pending,
     * if the file is already cached, or if a new download was started. It returns false for a null
     * or empty URI, with no current map, or when storage is unavailable.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        boolean willDownload = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone missing falls through and is downloaded again.
            // Overwrite skips this check entirely.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Ensure file is actually in cache
                String newPath = cacheMap.getCachePath(fromUri);
                if (new File(newPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.Reynmen.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.Reynmen.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.Reynmen.extra.TO_PATH", newPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // Nothing is started and the counter stays unchanged when storage is not available.
            if (StorageCheck.isAvailable()) {
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("")
                        .build();
                // The counter goes up before startForeground, so the matching result broadcast
                // brings it back down.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created if missing, so the downloader can write its
                // target file.
                File cacheDir = new File(cacheMap.getCacheDir());
                cacheDir.mkdirs();
                // A fresh target path is generated and stored for every new download, so an
                // overwrite writes to a newly generated path rather than the old one.
                String toPath = cacheMap.generateCachePath(fromUri);
                cacheMap.setCachePath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.Reynmen.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.Reynmen.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                downloadIntent.putExtra("com.example.Reynmen.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.Reynmen.extra.AUTOPLAY", autoplay);
                // Stamping the current cache file name lets results be matched to this map, or
                // routed to AudioCacheUpdater if the current file changes first.
                downloadIntent.putExtra("com.example.Reynmen.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.example.Reynmen.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.Reynmen.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite decision was made above, so the downloader is always told not to
                // overwrite.
                downloadIntent.putExtra("com.example.Reynmen.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // A response of type text/html is listed as unacceptable, so the downloader can
                // reject an HTML page served in place of audio.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.Reynmen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The URI is marked pending after the downloader starts, and a repeat call for it
                // returns true early.
                addPendingDownload(fromUri);
                willDownload = true;
            }
        }
        return willDownload;
    }

    /**
     * A plain download request: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final boolean hasItem(String fromUri) {
        boolean found = false;
        if (cacheMap != null) {
            found = cacheMap.hasItem(fromUri);
        }
        return found;
    }

    public final boolean isCached(String fromUri) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(fromUri);
        }
        return cached;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCachePath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getCachePath(fromUri);
        }
        return path;
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // Callers get an empty item instead of null when there is no current map.
        return CacheItem.empty();
    }

    final void saveCache(String filename) {
        // Always saves the current map, even when the name given is a different cache file.
        startSave(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. The name becomes
     * loadingFilename before the loader starts, and a matching queued load is cleared, so it does
     * not run a second time after the next save.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.Reynmen.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes the named cache file current. A map already in the registry is reused, with its
     * listeners re-attached and, when mergeMap is true, the map held until now merged into it.
     * Otherwise an empty map is registered and the file is loaded; the loader's LOADED result
     * later calls back here with mergeMap true.
     */
    final void setCurrentFile(String filename, boolean mergeMap) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;
            if (mergeMap && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // currentFilename changes only after the map is chosen, so earlier lookups and merges
        // still use the previous file.
        currentFilename = filename;
    }
}
