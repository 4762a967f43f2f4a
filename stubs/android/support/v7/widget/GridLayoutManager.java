/* Stand-in for the Android support library's GridLayoutManager (not served by Maven Central): the
 * LinearLayoutManager stand-in with spanCount equal cells in each row instead of one. */
package android.support.v7.widget;

import android.content.Context;

/**
 * Vertical grid of rows of equal cells.
 */
public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    /**
     * @param context the context of the RecyclerView (not used)
     * @param spanCount the number of cells in each row
     */
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Clamps to 1, where the support class throws.
        this.spanCount = Math.max(1, spanCount);
    }

    @Override
    int getCellsPerRow() {
        return spanCount;
    }
}
