package com.fenralor.Reynmen;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of {@link AudioItem}s with the current track, the shuffle order and the repeat mode that decide
 * which track plays next.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked for it, or the current track came to its end.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /**
     * Where the playlist's tracks come from.
     */
    public enum Source {
        AUTOMATIC
    }

    /**
     * Null counts as an empty playlist in size().
     */
    public ArrayList<AudioItem> items;
    /**
     * Holds the indices 0 to size()-1 in random order. It is redrawn whenever its length differs
     * from size().
     */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither copied by the loader constructor nor written to the file.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String id;
    public String name;
    public String folder;
    public float fadeInVolume;
    public float fadeOutVolume;
    public int fadeInTime;
    public int fadeOutTime;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that a {@link PlaylistLoader} has read.
     *
     * @param loader  a loader whose load has finished
     * @param context the context the playlist is used in
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have finished reading, or loaded is null. The items list is shared, not
        // copied.
        Playlist loaded = loader.playlist;
        items = loaded.items;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        fadeInVolume = loaded.fadeInVolume;
        fadeOutVolume = loaded.fadeOutVolume;
        fadeInTime = loaded.fadeInTime;
        fadeOutTime = loaded.fadeOutTime;
        // shuffleOrder is not taken over; it is drawn on the first move in SHUFFLE.
        currentIndex = loaded.currentIndex;
    }

    /**
     * Checks that a new playlist is handed to the audio service from the main thread.
     *
     * @throws IllegalStateException when called from another thread
     */
    public static void checkState() {
        // A thread without a looper gets null here and fails too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is handed to the audio service on the main thread only");
        }
    }

    /**
     * @return true if the playlist is kept in a file and rebuilt from the track resources when stale
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Draws a new random order of the tracks.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int n = 0; n < size(); n++) {
            shuffleOrder.add(n);
        }
        Collections.shuffle(shuffleOrder);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // -1 never counts as the current track.
        return index != -1 && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the track that plays after the current one, in the shuffle order when shuffling. When a track has
     * ended ({@link AdvanceMode#AUTOMATIC}), ONE_TRACK stays on it and OFF stops after the last track; otherwise the
     * end wraps to the first track.
     *
     * @return the new current index, or -1 when playback is to stop
     */
    public int advance(AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends; a manual next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track the position is -1 + 1 = 0, so playback starts at the first track
        // of the order.
        int position = orderPosition(currentIndex) + 1;
        if (position >= size()) {
            // With 3 tracks and the current at position 2, an automatic advance with OFF stops and
            // leaves currentIndex at 2. A manual advance, or ALL_TRACKS, wraps to position 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one, in the shuffle order when shuffling; the first wraps to the last.
     *
     * @return the new current index, or -1 for an empty playlist
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // With no current track, -1 - 1 = -2 wraps to the last position.
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    private int orderPosition(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Adding or removing tracks draws a whole new order, so the current track's place in
            // the old order is lost.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            // -1 when the current index is not in the order, so moving on starts from the ends of
            // the order.
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    private int trackAt(int position) {
        // The position must lie in 0 to size()-1; both callers keep it there.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * Collects the fields of a new {@link Playlist}.
     */
    public static class Builder {

        public enum State {
            BUILDING, CANCELLED, DONE
        }

        public String path;
        public String id;
        public String name;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public State state = State.BUILDING;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public float fadeInVolume;
        public float fadeOutVolume;
        public int fadeInTime;
        public int fadeOutTime;

        /**
         * @param context the context whose application label names the playlist, or null
         */
        public Builder(Context context) {
            if (context != null) {
                // With a null context the name stays null unless set.
                name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The items list is shared, not copied; null becomes an empty list. The new playlist
            // has no current track and no shuffle order.
            playlist.items = (items != null) ? items : new ArrayList<AudioItem>();
            playlist.folder = path;
            playlist.id = id;
            playlist.name = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.fadeInVolume = fadeInVolume;
            playlist.fadeOutVolume = fadeOutVolume;
            playlist.fadeInTime = fadeInTime;
            playlist.fadeOutTime = fadeOutTime;
            return playlist;
        }
    }

    /**
     * Reads a playlist from, and writes it to, a private JSON file.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file that was read had been written. */
        public long savedTimeMillis;

        /**
         * Set by the write constructor, or by load only once every item has been read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * @param playlist the playlist to write
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist from a private file; stops early when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when the file can't be read or parsed
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException for a missing file; it is caught
                // below as an IOException and marks the loader FAILED.
                JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                savedTimeMillis = json.getLong("savedTimeMillis");
                Playlist loaded = new Playlist();
                // A missing key gives null. write leaves out keys whose value is null, so nulls
                // survive the round trip.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                // An unknown enum name throws IllegalArgumentException, which is reported below as
                // an unreadable file.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.fadeInVolume = (float) json.getDouble("fadeInVolume");
                loaded.fadeOutVolume = (float) json.getDouble("fadeOutVolume");
                loaded.fadeInTime = json.getInt("fadeInTime");
                loaded.fadeOutTime = json.getInt("fadeOutTime");
                JSONArray array = json.getJSONArray("items");
                loaded.items = new ArrayList<>(array.length());
                for (int n = 0; n < array.length(); n++) {
                    if (isCancelled()) {
                        // A cancel returns without an exception; the playlist stays unset and the
                        // state stays CANCELLED.
                        return;
                    }
                    JSONObject itemJson = array.getJSONObject(n);
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = itemJson.getString("uri");
                    itemBuilder.title = itemJson.getString("title");
                    itemBuilder.description = itemJson.getString("description");
                    itemBuilder.type = AudioItem.TrackType.valueOf(itemJson.getString("type"));
                    loaded.items.add(itemBuilder.build());
                }
                loaded.currentIndex = json.getInt("currentIndex");
                playlist = loaded;
                // A cancel that arrives after the last item keeps CANCELLED even though the
                // playlist is set.
                if (!isCancelled()) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist as JSON, dated now.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Wall-clock time, read back into savedTimeMillis by load.
                json.put("savedTimeMillis", System.currentTimeMillis());
                // Putting a null value removes the key, so a null id, name or folder is simply not
                // written.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Floats are widened to double and cast back on load, which restores the same
                // value. NaN or infinity would throw JSONException.
                json.put("fadeInVolume", playlist.fadeInVolume);
                json.put("fadeOutVolume", playlist.fadeOutVolume);
                json.put("fadeInTime", playlist.fadeInTime);
                json.put("fadeOutTime", playlist.fadeOutTime);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int n = 0; n < playlist.size(); n++) {
                    AudioItem item = playlist.items.get(n);
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    // Each item's type must be set, since name() is called on it.
                    itemJson.put("type", item.type.name());
                    array.put(itemJson);
                }
                json.put("items", array);
                // UTF-8 bytes with no length prefix. The stream is left open for the caller.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                // Decoded as UTF-8, matching write.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Closes the stream it was given, even on failure.
                in.close();
            }
        }
    }

    /**
     * Builds a playlist's items from the track resources: file names, titles, descriptions and track types.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Volatile so that a cancel from another thread is seen by the expand loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String folder;
        public float fadeInVolume;
        public float fadeOutVolume;
        public int fadeInTime;
        public int fadeOutTime;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Builds one item per entry of the arrays, which must be of one length; stops early when cancelled.
         *
         * @return the builder of the expanded playlist
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before expand started stays in force.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // With no context, the name comes only from the constructor.
            Builder pb = new Builder(null);
            pb.id = id;
            pb.name = name;
            pb.path = folder;
            pb.fadeInVolume = fadeInVolume;
            pb.fadeOutVolume = fadeOutVolume;
            pb.fadeInTime = fadeInTime;
            pb.fadeOutTime = fadeOutTime;
            // Null or unequal arrays give a DONE builder with no items; build() then makes an
            // empty list.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                pb.items = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; index++) {
                    if (isCancelled()) {
                        // The builder comes back with the items built so far and a timestamp of 0.
                        pb.state = Builder.State.CANCELLED;
                        return pb;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    // An unknown type name throws IllegalArgumentException, which is not caught
                    // here.
                    itemBuilder.type = AudioItem.TrackType.valueOf(types[index]);
                    pb.items.add(itemBuilder.build());
                }
            }
            // The time the expansion finished.
            pb.timestamp = System.currentTimeMillis();
            pb.state = Builder.State.DONE;
            // A cancel during the last step keeps CANCELLED, although the builder is DONE.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return pb;
        }
    }
}
