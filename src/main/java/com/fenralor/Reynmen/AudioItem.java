package com.fenralor.Reynmen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an audio file in the assets, a file on the web or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track's audio comes from.
     */
    public enum TrackType {
        /** A file in the app's assets, in the playlist's folder. */
        ASSET,
        /** A file on the web, which can be downloaded. */
        FILE,
        /** A live stream. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared by every caller of empty(); the band, song and album fields must not be set on it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String bandName;
    public String songName;
    public String albumName;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return the shared item that stands for no track
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true if both items are null or equal
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Same rule as equals, with two nulls counted as same.
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Brings a URI to the form in which two URIs of the same track compare equal.
     *
     * @param uri the URI, may be null
     * @return the trimmed URI without a trailing slash, or "" for null
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * @return true if the track's URI is an http or https address
     */
    public boolean hasWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return true if the track is a web file that can be kept on the device
     */
    public boolean isDownloadable() {
        // Needs both: a STREAM with an http URL is not downloadable.
        return type == TrackType.FILE && hasWebUrl();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Band, song and album names are left out of equality.
        return type == item.type && equal(uri, item.uri) && equal(title, item.title)
                && equal(description, item.description);
    }

    @Override
    public int hashCode() {
        // Hashes only the URI; equal items always share a URI, so this agrees with equals.
        return (uri != null) ? uri.hashCode() : 0;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name and read back with valueOf.
        out.writeString(type.name());
        out.writeString(bandName);
        out.writeString(songName);
        out.writeString(albumName);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.bandName = in.readString();
            item.songName = in.readString();
            item.albumName = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields of a new {@link AudioItem}.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        /**
         * Items built without a type are assets.
         */
        public TrackType type = TrackType.ASSET;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
