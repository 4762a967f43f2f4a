/* Stand-in for the Android support library's RecyclerView (not served by Maven Central): a ViewGroup
 * that shows one row per adapter position. Whenever the adapter is set or its data changes, it drops
 * its rows and creates and binds a fresh holder for each position (no recycling), then measures and
 * places the rows through its LayoutManager, leaving room for the item decorations' offsets. The rows
 * are ordinary child views, so clicks, long clicks and context menus on them work as for any view.
 * There is no touch scrolling, only the plain View.scrollTo used by the layout manager. */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A list or grid of rows made by an {@link Adapter}.
 */
public class RecyclerView extends ViewGroup {
    private static final int NO_POSITION = -1;

    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    /** The holders of the current rows, in position order (the same order as the children). */
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    /** Height of all the rows, padding included, found by the last measure. */
    private int contentHeight;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Accepted for compatibility: this stand-in measures its rows on every layout anyway.
     *
     * @param hasFixedSize ignored
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Sets what places the rows; without one no row is shown.
     *
     * @param layout the layout manager
     */
    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        if (layout != null) {
            // A manager that another view already uses is taken over here; the support class
            // throws IllegalArgumentException.
            layout.recyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Sets the adapter and builds a row for each of its positions.
     *
     * @param adapter the adapter, or null to show nothing
     */
    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            // One view per adapter: a second view takes over the notifications, while the support
            // class notifies every view.
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /**
     * Adds a decoration whose offsets are kept free around each row.
     *
     * @param decoration the decoration
     */
    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /**
     * Replaces all rows by freshly created and bound ones.
     */
    private void rebuildRows() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            int count = adapter.getItemCount();
            for (int position = 0; position < count; position++) {
                addRow(adapter, position);
            }
        }
    }

    /**
     * Creates, binds and adds the row of one position.
     */
    private <VH extends ViewHolder> void addRow(Adapter<VH> rowAdapter, int position) {
        VH holder = rowAdapter.onCreateViewHolder(this, rowAdapter.getItemViewType(position));
        holder.position = position;
        rowAdapter.onBindViewHolder(holder, position);
        holders.add(holder);
        addView(holder.itemView);
    }

    /**
     * Sums the offsets every decoration wants around a row.
     *
     * @param child the row
     * @param outRect receives the offsets
     */
    void getDecorationOffsets(View child, Rect outRect) {
        outRect.setEmpty();
        Rect offsets = new Rect();
        for (ItemDecoration decoration : decorations) {
            offsets.setEmpty();
            decoration.getItemOffsets(offsets, child, this);
            outRect.left += offsets.left;
            outRect.top += offsets.top;
            outRect.right += offsets.right;
            outRect.bottom += offsets.bottom;
        }
    }

    /**
     * Scrolls to the given content offset, kept between the top and the end of the rows.
     *
     * @param y the wanted vertical scroll
     */
    void scrollToClamped(int y) {
        int max = Math.max(0, contentHeight - getHeight());
        scrollTo(0, Math.max(0, Math.min(y, max)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        contentHeight = getPaddingTop() + getPaddingBottom();
        if (layoutManager != null) {
            contentHeight += layoutManager.measureRows(this, width - getPaddingLeft() - getPaddingRight());
        }
        setMeasuredDimension(width, resolveSize(Math.max(contentHeight, getSuggestedMinimumHeight()),
                heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (layoutManager != null) {
            layoutManager.layoutRows(this, right - left - getPaddingLeft() - getPaddingRight());
        }
        scrollToClamped(getScrollY());
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Rows added without params fill the width here; the support layout managers default to
        // wrap content.
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    /**
     * Makes and fills the row views.
     *
     * @param <VH> the holder type the adapter works with
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        /** The view showing this adapter's rows, if any. */
        RecyclerView recyclerView;

        /**
         * @return the number of rows
         */
        public abstract int getItemCount();

        /**
         * Creates a holder with a new row view.
         *
         * @param parent the RecyclerView the row will be added to (use it to inflate with layout params)
         * @param viewType the row's type, from {@link #getItemViewType(int)}
         * @return the holder
         */
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        /**
         * Fills a holder's view with the data of a position.
         *
         * @param holder the holder
         * @param position the adapter position
         */
        public abstract void onBindViewHolder(VH holder, int position);

        /**
         * @param position the adapter position
         * @return the type of row at that position; 0 unless overridden
         */
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Tells the RecyclerView showing this adapter to rebuild all its rows. Call on the main thread.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds at once, while the support class only marks rows changed and rebinds
                // them at the next layout.
                recyclerView.rebuildRows();
            }
        }
    }

    /**
     * Holds one row view and the position it shows.
     */
    public abstract static class ViewHolder {
        public final View itemView;
        /** The adapter position shown, or NO_POSITION once the row has been dropped. */
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            // A null view is accepted here; the support class throws IllegalArgumentException.
            this.itemView = itemView;
        }

        /**
         * @return the adapter position this holder shows, or -1 if it no longer shows one
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * Measures and places the rows of a RecyclerView.
     */
    public abstract static class LayoutManager {
        /** The view this manager places rows for, if any. */
        RecyclerView recyclerView;

        /**
         * Measures the rows (the children of the parent, in position order).
         *
         * @param parent the RecyclerView
         * @param width the width available inside the padding
         * @return the height the rows take, padding excluded
         */
        abstract int measureRows(RecyclerView parent, int width);

        /**
         * Places the rows measured by {@link #measureRows(RecyclerView, int)}.
         *
         * @param parent the RecyclerView
         * @param width the width available inside the padding
         */
        abstract void layoutRows(RecyclerView parent, int width);
    }

    /**
     * Keeps room around rows, e.g. for spacing.
     */
    public abstract static class ItemDecoration {

        /**
         * Gives the room to keep on each side of a row.
         *
         * @param outRect receives the offsets in pixels; all zero by default
         * @param view the row
         * @param parent the RecyclerView
         */
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }
    }
}
