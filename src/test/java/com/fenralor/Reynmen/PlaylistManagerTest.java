/*
 * The tests watch the playlist manager only through its results: the local broadcasts recorded in
 * heard, the status that readStatus returns, and the JSON file in the app's files directory. They
 * drive it through the real screen lifecycle, and in one case through direct calls to
 * onStartCommand and onHandleIntent. setUp builds the Host first and then registers a single
 * receiver for the five broadcast actions. open and close clear heard and wait through
 * Host.settleUntil until the last broadcast is PLAYLIST_SAVED, so each assertion sees a finished
 * round of loading and saving.
 */
package com.fenralor.Reynmen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen's playlist, loaded, expanded, saved and refreshed through Audio551456_PlaylistManager.
 * {@code heard} holds the manager's broadcasts ("action status") since the last open, close or clear.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Resolved through getFileStreamPath, so the file sits in the app's private files directory.
     */
    private static final String FILE = "Audio551456_playlist.json";
    private static final String PREFIX = Audio551456_PlaylistManager.getActionPrefix();
    /**
     * The row titles in their expected order.
     */
    private static final List<String> TITLES = asList("Morning", "Evening", "Night", "Live radio");
    /**
     * One day in milliseconds, 86400000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Host host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PREFIX + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(PREFIX + "broadcast.ERROR");
        // IntentFilter rejects an intent that carries a category the filter lacks, so this lets
        // intents with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio551456_PlaylistManager.EXTRA_STATUS);
                // PREFIX.length() + 10 skips the prefix and the ten characters of "broadcast.".
                // PREFIX + "broadcast.PLAYLIST_SAVED" with no status is recorded as
                // "PLAYLIST_SAVED", and an ERROR with status CANCELLED_LOADING as "ERROR
                // CANCELLED_LOADING".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Opens the screen: the playlist is loaded from its file or expanded from the arrays, and saved. */
    @Test
    public void firstOpenExpandsAndSavesSecondOpenLoadsTheFile() throws Exception {
        ActivityController<Audio551456> first = open();
        // With no file yet, loading reports NOT_FOUND, so the list is expanded and then saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(TITLES, rows(first.get()));
        assertEquals(LoadStatus.SAVED, Audio551456_PlaylistManager.readStatus(host.app));
        assertEquals("Audio551456/playlist_993836_683406_551456", saved().getString("folder"));
        close(first);

        Audio551456 second = open().get();
        // The second open finds the file: it is loaded and saved again, with no expand.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(TITLES, rows(second));
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgainEmptyNameIsAnError() throws Exception {
        close(open());
        JSONObject json = saved();
        long now = System.currentTimeMillis();
        // Three bad files: one dated a day and a minute ago, one dated an hour ahead, and text
        // that is not JSON. The first two read as STALE and the last as ERROR_LOADING.
        String[] files = {dated(json, now - DAY - 60000), dated(json, now + 3600000), "not a playlist"};
        String[] statuses = {"STALE", "STALE", "ERROR_LOADING"};
        for (int n = 0; n < files.length; n++) {
            Files.write(file().toPath(), files[n].getBytes(StandardCharsets.UTF_8));
            ActivityController<Audio551456> screen = open();
            assertEquals(asList("PLAYLIST_NOT_LOADED " + statuses[n], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            assertEquals(TITLES, rows(screen.get()));
            // Each reopen rewrote the file with a fresh time, so its age is at least 0 and under a
            // day.
            long age = System.currentTimeMillis() - saved().getLong("savedTimeMillis");
            assertTrue(age >= 0 && age < DAY);
            close(screen);
        }

        heard.clear();
        // A load with an empty file name is reported only as an ERROR broadcast with status
        // ERROR_LOADING.
        host.app.startService(Audio551456_PlaylistManager.createLoadIntent(host.app, ""));
        awaitLast("ERROR");
        assertEquals(asList("ERROR ERROR_LOADING"), heard);
    }

    @Test
    public void refreshShowsProgressRebuildsAndKeepsModes() throws Exception {
        Audio551456 activity = open().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The modes are changed before the refresh, to check that the rebuilt playlist keeps them.
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        AudioService audioService = host.service(AudioService.class);
        Playlist before = audioService.getPlaylist();
        heard.clear();

        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh works, the item shows a ProgressBar as its expanded action view. It
        // collapses once the playlist is saved.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        awaitLast("PLAYLIST_SAVED");
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, rows(activity));
        Playlist after = audioService.getPlaylist();
        // A new Playlist object replaces the old one, but the shuffle and repeat modes carry over.
        assertNotSame(before, after);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, after.repeatMode);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Audio551456 activity = open().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        Intent expand; // the screen's EXPAND, not delivered yet
        do {
            // Each call removes an intent from Host's queue, so intents passed over here, such as
            // the LOAD, are never delivered by runServices.
            expand = shadowOf(host.app).getNextStartedService();
        } while (!Audio551456_PlaylistManager.ACTION_EXPAND.equals(expand.getAction()));
        heard.clear();
        // The CANCEL comes in while a LOAD and that EXPAND wait for the worker, which then takes them
        Audio551456_PlaylistManager manager = host.service(Audio551456_PlaylistManager.class);
        // Called directly with start id 1, so the cancel is recorded before either intent is
        // handled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio551456_PlaylistManager.class),
                0, 1);
        manager.onHandleIntent(Audio551456_PlaylistManager.createLoadIntent(host.app, FILE));
        // The LOAD ends as CANCELLED_LOADING. The EXPAND then leaves ERROR_EXPANDING as the stored
        // status, after first broadcasting CANCELLED_EXPANDING.
        assertEquals(LoadStatus.CANCELLED_LOADING, Audio551456_PlaylistManager.readStatus(host.app));
        manager.onHandleIntent(expand);
        assertEquals(LoadStatus.ERROR_EXPANDING, Audio551456_PlaylistManager.readStatus(host.app));
        // The progress stays shown until the main looper runs. idleMainLooper delivers the queued
        // broadcasts, and the screen reacts to them.
        assertTrue(refresh.isActionViewExpanded());
        ShadowLooper.idleMainLooper();
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"), heard);
        assertFalse(refresh.isActionViewExpanded()); // the screen hides the refresh progress
    }

    /** playlist_expandable false (see NotExpandable): the screen builds the list without the manager. */
    @Test
    @Config(shadows = NotExpandable.class)
    public void notExpandableBuildsListFromArrays() throws Exception {
        // open is not used, because no manager broadcast ever comes for it to wait on.
        Audio551456 activity = Robolectric.buildActivity(Audio551456.class).setup().get();
        host.settle();
        assertEquals(TITLES, rows(activity));
        // Nothing is heard, no file is written, and the options menu has no refresh item.
        assertEquals(asList(), heard);
        assertFalse(file().exists());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    private ActivityController<Audio551456> open() {
        heard.clear();
        // setup takes the screen through create, start and resume.
        ActivityController<Audio551456> screen = Robolectric.buildActivity(Audio551456.class).setup();
        awaitLast("PLAYLIST_SAVED");
        host.settle(); // the manager finishes and is destroyed, as Android destroys a stopped IntentService
        return screen;
    }

    /** Leaves the screen, which saves the playlist in onStop. */
    private void close(ActivityController<Audio551456> screen) {
        heard.clear();
        // The screen is left in Android's order: pause, then stop, then destroy.
        screen.pause().stop().destroy();
        awaitLast("PLAYLIST_SAVED");
    }

    private void awaitLast(String broadcast) {
        // Only the last entry is checked, so an earlier match does not count. The call fails if no
        // match comes within 20 seconds.
        assertTrue(host.settleUntil(() -> !heard.isEmpty() && heard.get(heard.size() - 1).startsWith(broadcast),
                20000));
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    private JSONObject saved() throws Exception {
        // Reads the whole file as UTF-8 JSON. It throws if the file is missing or is not a JSON
        // object.
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
    }

    private static String dated(JSONObject json, long millis) throws Exception {
        // put changes the given object in place, so each call overwrites savedTimeMillis on the
        // same JSON. Each result is turned into text at once, before the next call.
        return json.put("savedTimeMillis", millis).toString();
    }

    private static List<String> rows(Audio551456 activity) {
        ViewGroup list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < list.getChildCount(); n++) {
            // Every child of the list is cast to TextView, and only the attached children are
            // counted.
            titles.add(((TextView) list.getChildAt(n)).getText().toString());
        }
        return titles;
    }

    /**
     * Resources whose bool playlist_expandable is false, as in a build of the app without an expandable playlist
     * (no resource qualifier can select it cleanly).
     */
    @Implements(Resources.class)
    public static class NotExpandable extends ShadowResources {
        @RealObject
        Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only playlist_expandable is forced to false. Every other id goes to the real
            // Resources.getBoolean through the Direct reflector, which bypasses this shadow and so
            // does not call back into itself.
            return id != R.bool.playlist_expandable && reflector(Original.class, resources).getBoolean(id);
        }

        /**
         * The reflector interface that names the real getBoolean, for the Direct call above.
         */
        @ForType(Resources.class)
        interface Original {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
