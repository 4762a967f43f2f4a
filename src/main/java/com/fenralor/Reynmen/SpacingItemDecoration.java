package com.fenralor.Reynmen;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts an even gap between the cells of a RecyclerView: half the spacing on each side of each cell.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    /**
     * @param context   Context giving the display density.
     * @param spacingDp Gap between two cells, in dp.
     */
    public SpacingItemDecoration(Context context, float spacingDp) {
        float spacingPx = spacingDp * context.getResources().getDisplayMetrics().density;
        // Each neighbour adds half, so two cells are a full spacing apart, while the outer edges
        // get only half. For example, 5 dp at density 1.5 is 7.5 px, which rounds to 4 px per
        // side.
        halfSpacing = Math.round(spacingPx / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
