package com.fenralor.Reynmen;

/**
 * Metadata of an audio source: the Shoutcast server statistics of a live stream and the song title
 * (the stream's current song, or the title embedded in a file).
 */
public class StreamMetadata {
    /**
     * The fields are public and this instance is shared, so writing to it would change every "no
     * metadata" result.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    /**
     * Returns the shared instance that stands for "no metadata"; callers compare with it by reference.
     *
     * @return The empty metadata.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Returns the song title.
     *
     * @return The song title, or an empty string if there is none.
     */
    public String getSongTitle() {
        // songTitle is public and may be set to null, so this getter returns "" in its place.
        return songTitle != null ? songTitle : "";
    }
}
