package com.fenralor.Reynmen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return the stream type kept in the app's default preferences, {@link StreamType#STREAM} when none is kept
     */
    public static StreamType getStreamType(Context context) {
        // The same file and mode that PreferenceManager uses for the app's default preferences, so
        // values from a settings screen are read here.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the kept name matches no StreamType
        // constant.
        return StreamType.valueOf(prefs.getString("stream_type", StreamType.STREAM.name()));
    }
}
