/*
 * Builds the audio screen and lets the Host settle. It then checks that the recycler shows one
 * TextView row per entry of Audio551456_track_titles, in order, and that the current track title
 * reads "No track".
 */
package com.fenralor.Reynmen;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio screen opens from the app's start with its content (the gallery's opening is GalleryTest's first test).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void audioScreenListsTheFourTracksWithNoTrackPlaying() {
        Host host = new Host();
        Audio551456 activity = Robolectric.buildActivity(Audio551456.class).setup().get();
        host.settle();

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio551456_track_titles);
        // The loop walks titles.length while the count is fixed at four, so an array with more
        // titles would reach a row that does not exist.
        assertEquals(4, list.getChildCount());
        for (int n = 0; n < titles.length; n++) {
            assertEquals(titles[n], ((TextView) list.getChildAt(n)).getText().toString());
        }
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
