/* Stand-in for the Android support library's LinearLayoutManager (not served by Maven Central): places
 * the RecyclerView's rows one under the other at the full width, each as tall as its content, and
 * scrolls to a row with the plain View.scrollTo. GridLayoutManager reuses this with several cells a row. */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Vertical list of rows.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private static final int NO_POSITION = -1;

    /** Row to bring to the top at the next layout, or NO_POSITION. */
    private int pendingScrollPosition = NO_POSITION;

    /**
     * @param context the context of the RecyclerView (not used)
     */
    public LinearLayoutManager(Context context) {
    }

    /**
     * @return the number of cells side by side; 1 for a list
     */
    int getCellsPerRow() {
        return 1;
    }

    /**
     * Brings the row of a position to the top of the view, as far as the rows below allow.
     *
     * @param position the adapter position
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /**
     * @return the first position whose row is wholly visible, or -1 if none is
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
            int bottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return NO_POSITION;
    }

    @Override
    int measureRows(RecyclerView parent, int width) {
        return placeRows(parent, width, false);
    }

    @Override
    void layoutRows(RecyclerView parent, int width) {
        placeRows(parent, width, true);
        int count = parent.getChildCount();
        if (pendingScrollPosition != NO_POSITION && count > 0) {
            // Out-of-range positions go to the nearest row, while the support class ignores them.
            View child = parent.getChildAt(Math.max(0, Math.min(pendingScrollPosition, count - 1)));
            pendingScrollPosition = NO_POSITION;
            parent.scrollToClamped(child.getTop() - parent.getPaddingTop());
        }
    }

    /**
     * Walks the rows in position order, cutting the width into equal cells, and either measures
     * each child within its cell or places it there. A row of cells is as tall as its tallest child
     * plus margins and decoration offsets.
     *
     * @param parent the RecyclerView
     * @param width the width inside the padding
     * @param layout false to measure, true to place the measured children
     * @return the height of all rows
     */
    private int placeRows(RecyclerView parent, int width, boolean layout) {
        int cells = getCellsPerRow();
        // Leftover pixels stay unused at the right, while the support grid spreads them over the
        // spans.
        int cellWidth = width / cells;
        int rowTop = 0;
        int rowHeight = 0;
        Rect offsets = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int cell = i % cells;
            if (cell == 0) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
            parent.getDecorationOffsets(child, offsets);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int left = parent.getPaddingLeft() + cell * cellWidth + offsets.left + params.leftMargin;
            int top = parent.getPaddingTop() + rowTop + offsets.top + params.topMargin;
            if (layout) {
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else {
                int usedWidth = offsets.left + offsets.right + params.leftMargin + params.rightMargin;
                int widthSpec = ViewGroup.getChildMeasureSpec(
                        View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY), usedWidth, params.width);
                int heightSpec = params.height >= 0
                        ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                child.measure(widthSpec, heightSpec);
            }
            rowHeight = Math.max(rowHeight, offsets.top + params.topMargin + child.getMeasuredHeight()
                    + params.bottomMargin + offsets.bottom);
        }
        return rowTop + rowHeight;
    }
}
