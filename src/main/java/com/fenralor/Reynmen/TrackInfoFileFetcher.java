package com.fenralor.Reynmen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Gets the title embedded in an audio file given by its URL.
 */
public class TrackInfoFileFetcher extends TrackInfoTask<String> {

    public TrackInfoFileFetcher(TrackInfoCallback callback) {
        super(callback);
    }

    /**
     * Reads the file's embedded title.
     *
     * @param params The file URL.
     * @return Metadata holding the title, or {@link StreamMetadata#empty()} if there is none or it could not be read.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        StreamMetadata metadata = StreamMetadata.empty();
        if (params != null && params.length > 0 && params[0] != null) {
            // Set before reading, so onPostExecute reports the URL even when reading fails; it
            // stays null when no URL is given.
            source = params[0];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The overload that takes a header map also accepts network URLs, not just local
                // paths.
                retriever.setDataSource(source, new HashMap<String, String>());
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // An empty title counts as no title.
                if (title != null && title.length() > 0) {
                    metadata = new StreamMetadata();
                    metadata.songTitle = title;
                }
            } catch (RuntimeException e) {
                metadata = StreamMetadata.empty();
            } finally {
                try {
                    // Done in finally so the retriever is freed on the failure path too.
                    retriever.release();
                } catch (IOException e) {
                    // Released anyway
                }
            }
        }
        return metadata;
    }
}
