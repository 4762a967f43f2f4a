package com.fenralor.Reynmen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Gets the title embedded in an audio asset. The task closes the asset file descriptor it is given.
 */
public class AssetTrackInfoFetcher extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoFetcher(TrackInfoCallback callback) {
        super(callback);
    }

    /**
     * Reads the asset's embedded title.
     *
     * @param params The asset's file descriptor.
     * @return Metadata holding the title, or {@link StreamMetadata#empty()} if there is none or it could not be read.
     */
    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        StreamMetadata metadata = StreamMetadata.empty();
        // With no descriptor the empty metadata is returned and nothing is closed.
        if (params != null && params.length > 0 && params[0] != null) {
            AssetFileDescriptor assetFile = params[0];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The descriptor can cover a larger file, so the offset and length select just the
                // asset's bytes.
                retriever.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(),
                        assetFile.getLength());
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // An empty title counts as no title.
                if (title != null && title.length() > 0) {
                    metadata = new StreamMetadata();
                    metadata.songTitle = title;
                }
            } catch (RuntimeException e) {
                // Unreadable data makes the retriever throw; that is treated as no title.
                metadata = StreamMetadata.empty();
            } finally {
                try {
                    // release() declares IOException, hence the catch.
                    retriever.release();
                } catch (IOException e) {
                    // Released anyway
                }
                try {
                    // Closed on every path, so callers must not use the descriptor after starting
                    // the task.
                    assetFile.close();
                } catch (IOException e) {
                    // The title is read: a descriptor that fails to close changes nothing
                }
            }
        }
        return metadata;
    }
}
