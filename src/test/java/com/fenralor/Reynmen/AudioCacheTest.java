/*
 * Runs the audio screen under Robolectric against a local HTTP server on port 8765, which answers
 * every path with 40000 bytes in ten 4000-byte chunks using the content type, status code and
 * per-chunk pause the test has set. Each test opens the screen, picks download items from the web
 * track's context menu (row 2 of the list), then waits with Host.settleUntil for cache state,
 * files, notifications or broadcasts. The cache service's local broadcasts are collected in events
 * as short strings, so a test can compare them in order. setUp registers "audio_cache.dat" with
 * null before anything else, so each test starts as a fresh process would.
 */
package com.fenralor.Reynmen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads of the web track from the audio screen's track context menu, kept by AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The web track's address; the cache is keyed by it, and its download is expected to be saved
     * as track3.mp3 in the cache directory.
     */
    private static final String URL = "http://localhost:8765/track3.mp3";
    /**
     * Prefix of every action and extra name the cache service and the downloader use.
     */
    private static final String X = "com.example.Reynmen.";
    /**
     * Group ids of the track menu's download items; downloadGroups keeps only ids above 10, so
     * only these four are compared.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;

    private HttpServer server;
    /**
     * These three are volatile because the server's handler thread reads them while the test
     * thread changes them between downloads.
     */
    private volatile String type = "audio/mpeg";
    private volatile int code = 200;
    private volatile int pauseMillis;
    private Host host;
    private ActivityController<Audio551456> screen;
    /** The cache service's broadcasts: "STATUS_CHANGE <status>", "ERROR <message>", "DELETED", "DOWNLOADED". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null); // a new process has no cache loaded
        while (server == null) { // other test runs on this machine may hold the port for a while
            try {
                // A backlog of 0 lets the system pick its default.
                server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            } catch (BindException e) {
                Thread.sleep(200);
            }
        }
        // The handler reads type, code and pauseMillis per request, so a test can change the
        // answer before its next download; the declared length matches the bytes written, which is
        // why a full download gives a 40000-byte file.
        server.createContext("/", exchange -> { // 40000 bytes in 10 chunks
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, 40000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 10; i++) {
                    out.write(new byte[4000]);
                    out.flush();
                    // With pauseMillis at 300 the body takes about 3 s, long enough for a cancel
                    // to land mid-transfer.
                    Thread.sleep(pauseMillis);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt status on the server's handler thread instead of swallowing
                // it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : asList("STATUS_CHANGE", "ERROR", "DELETED", "DOWNLOADED")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An intent that carries a category only matches a filter listing it, so this admits
        // broadcasts sent with the default category; intents with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().replace(X + "AudioCache.broadcast.", "");
                String status = intent.getStringExtra(X + "extra.STATUS");
                String message = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
                // Builds "STATUS_CHANGE DOWNLOADING" from a status extra, "ERROR " plus the
                // message for errors, and the bare action (for example "DELETED") otherwise.
                events.add(status != null ? action + " " + status : action.equals("ERROR") ? action + " " + message : action);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the port at once; the next setUp retries until it can bind again.
        server.stop(0);
    }

    @Test
    public void downloadKeepsTheTrackAndSavesTheCache() throws Exception {
        open();
        choose(DOWNLOAD);
        // The saved cache file appearing marks that the download has finished and the cache has
        // been written.
        assertTrue(host.settleUntil(() -> privateFile("audio_cache.dat").exists(), 10000));

        // Only status events are compared, and in order, so the three steps must come exactly once
        // each.
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"),
                eventsStartingWith("STATUS_CHANGE"));
        File file = new File(cache().getCachePath(URL));
        assertEquals(new File(cache().cacheMap.getCacheDir(), "track3.mp3"), file);
        assertEquals(40000, file.length());
        // A map read back from the file shows the entry was saved, not only held by the service.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFrom(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(URL));
        assertEquals(file.getPath(), saved.getCachePath(URL));
        // A downloaded track offers only its delete item.
        assertEquals(asList(DELETE), downloadGroups());

        // Tapping the track now plays the local file rather than streaming the URL.
        AudioService audio = tapTrack();
        assertEquals(DataSource.toDataSource(file.getPath()), dataSource(audio));
        assertFalse(audio.isStreaming());
    }

    @Test
    public void theScreenStartsTheCacheServiceSoThatItOutlivesTheScreen() {
        // A second screen is built here, and the check looks at every service start the app
        // recorded for the cache service's START action.
        Robolectric.buildActivity(Audio551456.class).setup();
        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName() + " " + intent.getAction());
        }
        assertTrue(started.toString(), started.contains(AudioCacheService.class.getName() + " " + X + "AudioCache.action.START"));
    }

    @Test
    public void cancelWhileDownloadingLeavesNoFileAndDoesNotOutliveIt() {
        // Ten chunks at 300 ms each give time to see progress and cancel before the end.
        pauseMillis = 300;
        open();
        choose(DOWNLOAD);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero in the download notification shows bytes have arrived; at that point
        // only the cancel item is offered.
        assertTrue(host.settleUntil(() -> progress(notifications) > 0, 10000));
        assertEquals(asList(CANCEL), downloadGroups());

        choose(CANCEL);
        assertTrue(host.settleUntil(() -> cache().getItem(URL).status == CacheItem.Status.CANCELLED, 10000));
        // The extra settle lets the cancelled download finish its cleanup before the directory and
        // notification are checked.
        host.settle();
        assertEquals(0, new File(cache().cacheMap.getCacheDir()).list().length);
        assertFalse(cache().isCached(URL));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // With no pause the same URL is downloaded again, so a cancelled item can be fetched
        // afresh.
        pauseMillis = 0;
        choose(DOWNLOAD);
        assertTrue(host.settleUntil(() -> cache().isCached(URL), 10000));
    }

    @Test
    public void downloadWithoutStorageLeavesNoDownloadNotification() {
        open();
        // Unmounted external storage is set after the screen opens, so only the download request
        // sees it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(DOWNLOAD);
        host.settle();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertFalse(cache().isCached(URL));
    }

    @Test
    public void htmlOrHttpErrorEndsInErrorWithoutCaching() {
        type = "text/html";
        open();
        choose(DOWNLOAD);
        // Waiting for the first error before changing type and code keeps the second request from
        // reading them early.
        assertTrue(host.settleUntil(() -> eventsStartingWith("ERROR Download").size() == 1, 10000));
        type = "audio/mpeg";
        code = 404;
        choose(DOWNLOAD);
        assertTrue(host.settleUntil(() -> eventsStartingWith("ERROR Download").size() == 2, 10000));
        host.settle();

        List<String> errors = eventsStartingWith("ERROR Download");
        // The first error names the content type and the second the status code, each checked in
        // its own message.
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache().getItem(URL).status);
        assertFalse(cache().isCached(URL));
        assertEquals(0, new File(cache().cacheMap.getCacheDir()).list().length);
        // After the errors the menu offers download-and-play and download again.
        assertEquals(asList(DOWNLOAD_AND_PLAY, DOWNLOAD), downloadGroups());
    }

    @Test
    public void downloadAndPlayThenDeleteTheDownload() {
        open();
        choose(DOWNLOAD_AND_PLAY);
        // The audio service is fetched once and polled until the downloaded track plays.
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.settleUntil(() -> audio.isPlaying(), 10000));
        assertEquals(URL, audio.getCurrentItem().uri);
        assertTrue(cache().isCached(URL));
        File file = new File(cache().getCachePath(URL));
        assertTrue(file.exists());

        choose(DELETE);
        // The DELETED broadcast marks the end of the delete.
        assertTrue(host.settleUntil(() -> events.contains("DELETED"), 10000));
        assertFalse(file.exists());
        assertFalse(cache().isCached(URL));
        assertEquals(asList(DOWNLOAD_AND_PLAY, DOWNLOAD), downloadGroups());
        tapTrack();
        // With the download gone, tapping the track streams the URL again.
        assertEquals(DataSource.toDataSource(URL), dataSource(audio));
        assertTrue(audio.isStreaming());
    }

    @Test
    public void cacheFilesAreMergedSavedLoadedAndKeptInLineWithStorage() throws Exception {
        // the screen's older cache file names a downloaded track
        AudioCacheMap old = new AudioCacheMap(null);
        // An empty file in the cache directory stands as the downloaded track, so the storage
        // check finds it.
        File track = new File(old.getCacheDir(), "track3.mp3");
        assertTrue(track.getParentFile().mkdirs() && track.createNewFile());
        old.setCachePath(URL, track.getPath());
        old.setCached(URL, true);
        old.setStatus(URL, CacheItem.Status.DOWNLOADED);
        // Written under the screen's older cache file name, which the service is expected to merge
        // and then remove.
        old.writeTo(host.app, "Audio551456_cache.dat");
        open();
        assertTrue(host.settleUntil(() -> cache().isCached(URL), 10000));
        assertTrue(host.settleUntil(() -> !privateFile("Audio551456_cache.dat").exists(), 10000));

        // the screen closes, Android ends the process and its service, later a new process loads the cache
        screen.pause().stop().destroy();
        // Called directly as Android would when ending the service; the service then saves the
        // merged cache to audio_cache.dat.
        cache().onDestroy();
        assertTrue(host.settleUntil(() -> privateFile("audio_cache.dat").exists(), 10000));
        // Re-registering with null and making a new Host act like a new process, so the reopened
        // screen must load the entry from the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host();
        open();
        assertTrue(host.settleUntil(() -> cache().isCached(URL), 10000));
        assertEquals(track.getPath(), cache().getCachePath(URL));

        // a download requested for another cache file is recorded in that file
        String otherUrl = "http://localhost:8765/other.mp3";
        // Starts the downloader directly with another cache file name, so the result is expected
        // in Other_cache.dat rather than the screen's cache.
        Intent request = new Intent(host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", otherUrl)
                .putExtra(X + "extra.TO_PATH", old.getCacheDir() + "/other.mp3")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat");
        host.app.startService(request);
        assertTrue(host.settleUntil(() -> events.contains("DOWNLOADED"), 10000));
        AudioCacheMap other = new AudioCacheMap(null);
        other.readFrom(host.app, "Other_cache.dat");
        assertTrue(other.isCached(otherUrl));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(otherUrl));

        // the track's file is removed: back on the screen it is no longer cached, and then no longer DOWNLOADED
        assertTrue(track.delete());
        // Each return to the screen checks storage once: the first drops the cached flag, the
        // second then resets the status to NONE.
        showAgain();
        assertTrue(host.settleUntil(() -> !cache().isCached(URL), 10000));
        assertEquals(asList(DOWNLOAD_AND_PLAY, DOWNLOAD), downloadGroups());
        showAgain();
        assertTrue(host.settleUntil(() -> cache().getItem(URL).status == CacheItem.Status.NONE, 10000));
    }

    /**
     * Waits up to 20 s for the list's four rows, then settles so the work started by showing them
     * finishes first.
     */
    private void open() {
        screen = Robolectric.buildActivity(Audio551456.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(host.settleUntil(() -> list.getChildCount() == 4, 20000));
        host.settle();
    }

    /** The user leaves the screen for another app and comes back to it. */
    private void showAgain() {
        // Restart then resume, as when the user returns from another app.
        screen.pause().stop().restart().resume();
        host.settle();
    }

    /** Taps the web track's row and waits until it plays. */
    private AudioService tapTrack() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Row 2 is the web track, the same row trackMenu builds its menu from.
        list.getChildAt(2).performClick();
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.settleUntil(() -> audio.isPlaying(), 10000));
        return audio;
    }

    private static DataSource dataSource(AudioService audio) {
        // Reads the service's private "player" field by reflection; Robolectric's shadow keeps the
        // data source it was given.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource();
    }

    private File privateFile(String name) {
        // The cache files are kept in the app's private files directory, which this resolves to.
        return host.app.getFileStreamPath(name);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private List<MenuItem> trackMenu() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // The menu is built on the row directly, as a long press would, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list.getChildAt(2).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** The download groups (11, 12, 13, 19) of the web track's context menu. */
    private List<Integer> downloadGroups() {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : trackMenu()) {
            // Ids of 10 or below belong to other menu items and are skipped.
            if (item.getGroupId() > 10) {
                groups.add(item.getGroupId());
            }
        }
        return groups;
    }

    private void choose(int group) {
        for (MenuItem item : trackMenu()) {
            if (item.getGroupId() == group) {
                // The screen must report the item as handled, or the test fails here.
                assertTrue(screen.get().onContextItemSelected(item));
                return;
            }
        }
        // The message lists the offered groups, showing the menu's state at the failure.
        fail("no group " + group + " in " + downloadGroups());
    }

    private List<String> eventsStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(prefix)) {
                found.add(event);
            }
        }
        return found;
    }

    private static int progress(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // No notification counts as 0, so settleUntil keeps waiting until one with progress is
        // posted.
        return notification != null ? notification.extras.getInt(Notification.EXTRA_PROGRESS) : 0;
    }
}
