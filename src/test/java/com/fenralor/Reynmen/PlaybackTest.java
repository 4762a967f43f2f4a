/*
 * Each screen test builds a fresh Host, opens Audio551456 and keeps the host, screen and service
 * fields that the helpers share, so open must run before any tap, click, menu or assertion helper.
 * After every action the helpers call Host.settle, so that the intents the screen started reach
 * AudioService and the main looper's work runs before anything is asserted. Playback time is
 * driven by idling the main looper's clock. The last tests call Playlist and TimeFormatter
 * directly, with no screen.
 */
package com.fenralor.Reynmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Playing the audio screen's tracks through AudioService: rows, controls, menus, end of track, and the Playlist
 * rules that choose the next track. The host's decoder gives every track 180 s; the end of a track is reached by
 * advancing the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The URI of the row at index 2, "Night". The share text and the injected open failure both
     * use it.
     */
    private static final String WEB_TRACK = "http://localhost:8765/track3.mp3";

    private Host host;
    private Audio551456 screen;
    private AudioService service;

    /**
     * The Host must exist first: its constructor creates the AudioService instance and registers
     * it for binding. Host.service later returns that same instance, which is the one the screen
     * is bound to.
     */
    private void open() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio551456.class).setup().get();
        host.settle();
        service = host.service(AudioService.class);
    }

    /**
     * getChildAt counts only the attached children, so a position matches a row only while every
     * row is laid out and the list is not scrolled.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Lets the clock run on by the seconds, past the end of a track. */
    private void play(int seconds) {
        // idleFor advances the main looper's clock and runs every delayed message that falls due.
        // With 181 seconds this passes the 180 s end of a track, and settle then lets the service
        // start the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    /**
     * Half a second is one step of the paused time's blink. No settle is done, so only the
     * looper's timed messages run.
     */
    private void blink() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean showsPause() {
        // Both conditions must hold: pause is shown and play is removed entirely (GONE), not just
        // hidden.
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    private boolean isBold(int position) {
        Typeface typeface = ((TextView) row(position).findViewById(android.R.id.text1)).getTypeface();
        // The current row is shown in bold. A null typeface counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private String shared() {
        // Each call consumes the next started activity, so repeated calls read successive share
        // intents.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String pref(String key) {
        // Returns null when the key was never written.
        return screen.getSharedPreferences("com.fenralor.Reynmen.AudioActivity", 0).getString(key, null);
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertTrue(showsPause());
    }

    private void assertStopped() {
        // A stopped screen also clears the title and resets the elapsed time to 0:00.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(showsPause());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open();
        tap(0);
        assertPlaying(0, "Morning");
        assertFalse(service.isStreaming());
        // 3:00 and a seekbar maximum of 180 both follow from Host.TRACK_MILLIS, 180000 ms, so the
        // seekbar counts in seconds.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(180, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(isBold(0));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertFalse(showsPause());
        View elapsed = screen.findViewById(R.id.time_current);
        blink(); // the elapsed time blinks: hidden, then shown, every half second
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        blink();
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        blink();
        assertEquals(View.INVISIBLE, elapsed.getVisibility());

        click(R.id.play);
        assertPlaying(0, "Morning");
        // The third blink left the elapsed time hidden; after resuming it must be showing again.
        blink();
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.next);
        assertPlaying(1, "Evening");
        assertTrue(isBold(1));
    }

    @Test
    public void webTrackSeeksMovesBackAndStops() {
        open();
        tap(2);
        assertPlaying(2, "Night");
        assertTrue(service.isStreaming());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. 90 of the 180
        // seconds is shown as 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90, true);
        host.settle();
        assertEquals(90, service.getPosition());
        assertEquals(90, seekBar.getProgress());
        assertEquals("1:30", text(R.id.time_current));

        click(R.id.prev);
        assertPlaying(1, "Evening");

        menu(R.id.stop);
        assertStopped();
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() {
        open();
        // Starting from repeat off, each click steps the mode to ONE_TRACK, then ALL_TRACKS, then
        // OFF, as the toasts and preference values show.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tap(1);
        // Under ONE_TRACK, passing the end of row 1 plays row 1 again.
        play(181);
        assertPlaying(1, "Evening");

        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(3);
        // Under ALL_TRACKS, the end of the last of four rows (index 3) wraps round to index 0.
        play(181);
        assertPlaying(0, "Morning");

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", pref("REPEAT_MODE"));
        tap(3);
        // With repeat off, the end of the last row stops playback.
        play(181);
        assertStopped();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // shuffleOrder is read straight from the playlist. Tapping its first entry and letting
        // that track end must move to its second entry.
        ArrayList<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        play(181);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        // The options menu sets the modes directly, and the preferences store them as enum names.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    }

    @Test
    public void shareNamesTheTrackOrTheApp() {
        open();
        menu(R.id.share);
        // With nothing playing, share names the app.
        assertEquals("Listening to Reynmen", shared());

        // The row's context menu is built, and only the items in group 4 are selected. The share
        // text then names that row's title.
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(contextMenu);
        for (int n = 0; n < contextMenu.size(); n++) {
            MenuItem item = contextMenu.getItem(n);
            if (item.getGroupId() == 4) {
                screen.onContextItemSelected(item);
            }
        }
        assertEquals("Listening to Evening", shared());

        tap(2);
        menu(R.id.share);
        // For a streamed track, the share text also carries its URI.
        assertEquals("Listening to Night " + WEB_TRACK, shared());
    }

    @Test
    public void whileTheServicePlaysAnotherPlaylistNextAndPreviousMoveTheListAndPlayLoadsTheScreens() {
        // A one-item playlist with id "other" is placed in the already-bound service before the
        // screen opens. Next and prev then only move the screen's bold row: the service keeps
        // "other" and stays Stopped.
        Playlist.Builder other = new Playlist.Builder(null);
        other.id = "other";
        other.items = new ArrayList<>(Arrays.asList(item("elsewhere.wav")));
        host = new Host();
        host.service(AudioService.class).setPlaylist(other.build());
        screen = Robolectric.buildActivity(Audio551456.class).setup().get();
        host.settle();
        service = host.service(AudioService.class);

        click(R.id.next);
        assertTrue(isBold(0));
        click(R.id.next);
        assertTrue(isBold(1));
        click(R.id.prev);
        assertTrue(isBold(0));
        assertFalse(isBold(1));
        assertEquals("other", service.getPlaylist().id);
        assertEquals(AudioService.State.Stopped, service.getState());

        // a play command for the screen's saved playlist that names no track loads it and plays its current track
        Intent load = Audio551456_PlaylistManager.createLoadIntent(host.app, "Audio551456_playlist.json");
        // A PLAY command that carries the screen's playlist id and its load intent, but no track,
        // replaces "other": after settle the service holds that id and is playing.
        String id = Audio551456_PlaylistManager.getCurrentPlaylist().id;
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 0, load, 0)));
        host.settle();
        assertEquals(id, service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        open();
        // ShadowMediaPlayer throws this IOException when this data source is set, so opening row 2
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB_TRACK), new IOException("unreachable"));
        tap(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Night", text(R.id.track_title));
        assertFalse(showsPause());

        // After the failure, another row still plays normally.
        tap(1);
        assertPlaying(1, "Evening");
    }

    private static AudioItem item(String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        // The title is the URI itself.
        builder.title = uri;
        return builder.build();
    }

    @Test
    public void nextUnderRepeatOneMovesOnPreviousWrapsRoundAndAnEmptyListHasNoTrack() {
        // Under ONE_TRACK, a MANUAL advance still moves on: from index 2 of three it wraps to 0,
        // and previous from 0 wraps back to 2.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.items = new ArrayList<>(Arrays.asList(item("a"), item("b"), item("c")));
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist one = builder.build();
        one.setCurrentIndex(2);
        assertEquals(0, one.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.previous());

        // An empty playlist has no track: both advance and previous return -1.
        Playlist empty = new Playlist.Builder(null).build();
        assertEquals(-1, empty.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void timesShowHoursFromOneHourOn() {
        // Below an hour the format is m:ss. 3725 s is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("0:05", TimeFormatter.format(5));
        assertEquals("59:59", TimeFormatter.format(3599));
        assertEquals("1:02:05", TimeFormatter.format(3725));
    }
}
