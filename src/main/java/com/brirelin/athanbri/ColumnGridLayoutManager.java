package com.brirelin.athanbri;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class supports a dynamic span count that adjusts according to the width of the recycler view
 * **/
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty, so computeSpanCount returns minColumns before attachment. The reference is
     * weak so the manager does not keep the view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Kept in step with the superclass by setSpanCount and passed back in as minColumns, so
     * recomputed counts never go below the current one.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {

        super(context, columns);

    }

    protected final int computeSpanCount(int minColumns) {

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minColumns;
        }

        // Every call at zero width adds another one-shot listener.
        if (recyclerView.getWidth() == 0) {
            // The recycler view has not been measured, wait until it does
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnGridLayoutManager.SpanUpdateListener(recyclerView));
            return minColumns;
        }

        Context context = recyclerView.getContext();

        if (!DisplayUtils.isLargeScreen(context)) {
            return minColumns;
        }

        // Determine how many columns you need to have equal-sized cards
        int preferredColumns = minColumns;

        int width = recyclerView.getWidth();

        // The preferred width for a card
        final int minWidth = DisplayUtils.getScreenWidth(context) / minColumns;

        int delta = Integer.MAX_VALUE;
        int previousDelta = delta;

        // Try a reasonable number of different column counts to get equal-sized cards
        int maxColumns = minColumns + 9;
        // Tries at most 9 counts, from minColumns to minColumns + 8.
        for (int i = minColumns; i < maxColumns; i++) {

            int thisWidth = width / i;
            int nextDelta = Math.abs(thisWidth - minWidth);
            if (nextDelta < delta) {
                preferredColumns = i;
                delta = nextDelta;
            } else if (nextDelta > previousDelta) {
                break;
            }
            previousDelta = nextDelta;

        }

        return preferredColumns;

    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        // Save a reference to the recycler view
        this.recyclerViewRef = new WeakReference<>(recyclerView);

        // The current span count
        int columns = computeSpanCount(spanCount);

        setSpanCount(columns);

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Remove the reference to the recycler view
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Runs once. It removes itself, then recomputes with the measured width. The cast requires
         * the view's layout manager to still be a GridLayoutManager.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Remove the listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener only exists from API 16.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).
                    setSpanCount(computeSpanCount(spanCount));

        }

    }

}
