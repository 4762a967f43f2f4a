package com.fenralor.Reynmen;

import android.os.AsyncTask;

/**
 * Background task that gets the metadata of an audio source and hands it to a callback on the main thread.
 *
 * @param <Params> The type of the audio source.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    /**
     * Receives the result of a track info task.
     */
    public interface TrackInfoCallback {
        /**
         * Called on the main thread when the metadata has been fetched.
         *
         * @param source    The audio source's URL, or null if it has none.
         * @param trackInfo The metadata, or {@link StreamMetadata#empty()} if none could be got.
         */
        void onTrackInfo(String source, StreamMetadata trackInfo);
    }

    /**
     * May be null, in which case the result is dropped.
     */
    private final TrackInfoCallback callback;

    /** The URL of the source being read, set by subclasses in doInBackground. */
    protected String source;

    public TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // A null result becomes empty metadata, so the callback never receives null.
        if (callback != null) {
            callback.onTrackInfo(source, result != null ? result : StreamMetadata.empty());
        }
    }
}
