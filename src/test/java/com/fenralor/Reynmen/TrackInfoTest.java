/*
 * Tests the "Track info" entry, which is group 6 of a row's context menu. Picking it shows a
 * ProgressDialog first, then an AlertDialog whose title and three text views infoDialog reads,
 * with null for any view that is hidden. The stream row fetches /7.html from a local HttpServer;
 * the server answers with page, or with a 404 when page is null, and waits on hold first. Asset
 * and file rows take their embedded titles from entries registered in
 * ShadowMediaMetadataRetriever. The tests cover field parsing, failed fetches, recreating the
 * activity during a fetch, and cancelling.
 */
package com.fenralor.Reynmen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** The track info dialog, from the track context menu's "Track info" entry. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * ASSET, FILE and STREAM are row indexes, and row 1 is used as a literal. GETTING_TRACK_INFO
     * is a dialog id for onCreateDialog and onPrepareDialog, not a row, even though it shares the
     * value 3 with STREAM.
     */
    private static final int ASSET = 0, FILE = 2, STREAM = 3, GETTING_TRACK_INFO = 3;
    private HttpServer server;
    /** The /7.html body the server answers with; null for a 404. */
    private volatile String page;
    /** Holds the server's answer back while it counts. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private Host host;
    private ActivityController<Audio551456> screen;
    private Audio551456 activity;

    /**
     * Releasing the latch first means no server thread stays blocked in await once the server
     * stops.
     */
    @After
    public void stopServer() {
        hold.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve() throws Exception {
        // Retries every 250 ms; the failure at tries 241 is the first one rethrown, which is
        // roughly a minute of waiting.
        for (int tries = 0; server == null; tries++) {
            try { // other test runs on this machine may hold the port a while
                server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            } catch (BindException e) {
                if (tries > 240) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        // Only /7.html has a handler, so HttpServer answers every other path with its own 404.
        server.createContext("/7.html", exchange -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A null page gives an empty body with a 404; otherwise the UTF-8 bytes are sent and
            // their length is the content length.
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private void start() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio551456.class).setup();
        activity = screen.get();
        ViewGroup list = activity.findViewById(R.id.recycler);
        // Waits until all four rows are laid out, since pickTrackInfo reaches rows by child index.
        assertTrue(host.settleUntil(() -> list.getChildCount() == 4, 20000));
    }

    /** Long-presses the row and picks "Track info"; returns the dialog shown at once. */
    private Dialog pickTrackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Every item in group 6 is selected, not just the first one.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        // Returns the newest dialog, which is the progress dialog when the entry shows it at once.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks "Track info" on the row, waits for its dialog, closes it and returns its title and shown texts. */
    private String[] infoDialog(int row) {
        Dialog progress = pickTrackInfo(row);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        AlertDialog dialog = awaitInfoDialog();
        // The order is dialog title, title_text, shoutcast_text, description_text, and the tests
        // index texts by this order.
        String[] texts = {String.valueOf(shadowOf(dialog).getTitle()),
                text(dialog, R.id.title_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)};
        // Closing the dialog makes the next call's wait see a dialog that is newly shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return texts;
    }

    /** Waits until the track info dialog, and not a progress dialog, is the one shown last, and returns it. */
    private AlertDialog awaitInfoDialog() {
        // The wait ends only when the newest dialog is showing and is not a ProgressDialog.
        assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 15000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a hidden view lets the tests tell a hidden line apart from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamTrackInfoShowsSongAndStatistics() throws Exception {
        // Read as listeners 12, status 1 meaning online, peak 30, max 100, unique 9, bitrate 128.
        // The song "Artist - Song, live" keeps its inner comma, so only the first six commas split
        // fields.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>";
        serve();
        start();
        String nl = System.lineSeparator();
        assertArrayEquals(new String[] {"Track info", "Live radio" + nl + nl + "Artist - Song, live",
                String.join(nl, "Status: online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                        "Max listeners: 100", "Bitrate: 128 kbps"), "A live stream"}, infoDialog(STREAM));
    }

    @Test
    public void pageParseRules() throws Exception {
        // Status 0 reads as offline, and the entity &amp; comes out as a plain "&".
        page = "<html><body>0,0,5,100,3,64,Tom &amp; Jerry</body></html>";
        serve();
        start();
        String nl = System.lineSeparator();
        String[] texts = infoDialog(STREAM);
        assertEquals("Live radio" + nl + nl + "Tom & Jerry", texts[1]);
        assertTrue(texts[2], texts[2].startsWith("Status: offline" + nl + "Listeners: 0 (3 unique)"));
        // An empty seventh field leaves the title line without a song part.
        page = "<html><body>3,1,5,100,3,64,</body></html>"; // no song playing
        texts = infoDialog(STREAM);
        assertEquals("Live radio", texts[1]);
        assertTrue(texts[2], texts[2].startsWith("Status: online"));
    }

    @Test
    public void failedFetchShowsTitleAndDescriptionOnly() throws Exception {
        page = "<html><body>1,1,1,1,1,1,Song</body></html>";
        serve();
        start();
        // The non-null stream text proves the later bare results come from hidden lines, not from
        // lines never filled.
        assertNotNull(infoDialog(STREAM)[2]); // the same dialog is shown again below: its stream lines must go
        String[] bare = {"Track info", "Live radio", null, "A live stream"};
        for (String bad : new String[] {null, "<html><body>offline</body></html>", "a,b,c,d,e,f,g"}) {
            page = bad; // a 404, a page without the seven fields, fields that are no numbers
            assertArrayEquals(bad, bare, infoDialog(STREAM));
        }
        server.stop(0);
        // Cleared so stopServer does not stop the server a second time; with nothing listening,
        // the fetch fails on the connection.
        server = null;
        assertArrayEquals(bare, infoDialog(STREAM));
    }

    @Test
    public void assetAndFileTracksShowTheirEmbeddedTitle() throws Exception {
        start();
        // the device's decoder knows the asset by where it lies in the app's package, not by the descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = activity.getAssets().openFd("Audio551456/playlist_993836_683406_551456/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        asset.close();
        // The file row is expected to hand this URL to the retriever.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/track3.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Midnight");
        String nl = System.lineSeparator();
        String[] texts = infoDialog(ASSET);
        assertEquals("Morning" + nl + nl + "Sunrise", texts[1]);
        assertEquals("The first track", texts[3]);
        texts = infoDialog(FILE);
        assertEquals("Night" + nl + nl + "Midnight", texts[1]);
        assertEquals("A track on the web", texts[3]);
        // From now on, reading that source throws. The dialog falls back to the row's name with
        // the stream line hidden, as it does for row 1, which has no metadata.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/track3.mp3"),
                new IllegalArgumentException("unreadable"));
        assertArrayEquals(new String[] {"Track info", "Night", null, "A track on the web"}, infoDialog(FILE));
        assertArrayEquals(new String[] {"Track info", "Evening", null, "The second track"}, infoDialog(1));
    }

    @Test
    public void turningTheScreenWhileAnAssetsInfoIsFetchedFetchesItAgain() {
        start();
        // An executor that drops tasks keeps the fetch from ever running, so it is still pending
        // when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the fetch is still under way when the screen turns
        pickTrackInfo(ASSET);
        screen.recreate();
        // The default executor is restored so that the fetch started again after recreation
        // actually runs.
        ShadowPausedAsyncTask.overrideExecutor(null);
        activity = screen.get();
        // Android restores the progress dialog and prepares it before the playlist has been loaded again
        activity.onPrepareDialog(GETTING_TRACK_INFO, activity.onCreateDialog(GETTING_TRACK_INFO));
        // The title that arrives comes from the new fetch, since the first fetch never ran.
        assertEquals("Morning", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        page = "<html><body>1,1,1,1,1,1,Song</body></html>";
        // With a count of 1, the server holds its answer until after the dialog is cancelled.
        hold = new CountDownLatch(1);
        serve();
        start();
        Dialog progress = pickTrackInfo(STREAM);
        // The task is read before cancelling so its status can still be checked afterwards.
        AsyncTask<?, ?, ?> fetch = activity.pendingTask;
        progress.cancel();
        // Released so that the fetch can reach FINISHED.
        hold.countDown();
        assertTrue(host.settleUntil(() -> fetch.getStatus() == AsyncTask.Status.FINISHED, 15000));
        assertFalse(progress.isShowing());
        // After the fetch finishes, the progress dialog is still the newest dialog, so no info
        // dialog was shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
