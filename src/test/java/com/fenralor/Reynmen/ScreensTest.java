package com.fenralor.Reynmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Both screens open from the app's start with their content.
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
        assertEquals(4, list.getChildCount());
        for (int n = 0; n < titles.length; n++) {
            assertEquals(titles[n], ((TextView) list.getChildAt(n)).getText().toString());
        }
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void galleryShowsThreeThumbnails() {
        Host host = new Host();
        Gallery206254 activity = Robolectric.buildActivity(Gallery206254.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler);

        assertTrue(host.settleUntil(() -> {
            for (int n = 0; n < grid.getChildCount(); n++) {
                ImageView thumbnail = ((ViewGroup) grid.getChildAt(n)).findViewById(R.id.thumbnail);
                if (thumbnail.getDrawable() == null) {
                    return false;
                }
            }
            return true;
        }, 5000));
        assertEquals(3, grid.getChildCount());
    }
}
