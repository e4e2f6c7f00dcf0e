package com.renletix.djrmxttdonate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView layout manager that lays out items in a grid, dynamically changing the
 * number of columns based on the view width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * One-shot listener. It removes itself and recomputes the span count once the RecyclerView has
     * a width.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }

    /**
     * Creates a new ColumnGridLayoutManager.
     *
     * @param context   Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // Starts with an empty reference so computeSpanCount() returns the given count before
        // attachment instead of dereferencing null.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            /*
             * The View isn't attached to a RecyclerView
             */
            return spanCount;
        }
        // The layout is deferred, and the listener recomputes the count after the first layout
        // pass.
        if (recyclerView.getWidth() == 0) {
            /*
             * The RecyclerView has not yet been laid out
             */
            final ViewTreeObserver.OnGlobalLayoutListener columnListener =
                    new ColumnLayoutListener(recyclerView);
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(columnListener);

            return spanCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.isLandscape(context)) {
            final int parentViewWidth = recyclerView.getWidth();
            final int screenWidthDp = ScreenUtils.getScreenWidth(context);
            // The ideal column width is the screen width divided by the base count. Counts from
            // spanCount to spanCount + 8 are tried.
            final int targetColumnWidth = screenWidthDp / spanCount;

			/*
             * Loop through various span counts to find the span count that achieves optimal column width
			 */
            int lastClosestDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            int columns = spanCount;
            // With base 4, a screen width of 1200 (target 300) and a view width of 1800, the
            // widths are 450, 360, 300, 257. The differences fall to 0, then rise to 43, so the
            // loop stops and returns 6.
            for (int i = 0; i < 9; i++) {
                final int columnWidth = parentViewWidth / (spanCount + i);
                final int difference = Math.abs(columnWidth - targetColumnWidth);
                if (difference < lastClosestDifference) {
                    lastClosestDifference = difference;
                    columns = spanCount + i;
                } else if (difference > lastDifference) {
                    /* Distance to ideal width will only get worse; exit */
                    break;
                }
                lastDifference = difference;
            }

            return columns;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        /*
         * Save reference to our enclosing RecyclerView
         */
        this.recyclerViewRef = new WeakReference<>(recyclerView);

        /*
         * Calculate and set optimal span count
         */
        final int optimalSpanCount = this.computeSpanCount(spanCount);
        super.setSpanCount(optimalSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        /*
         * Clear reference to our enclosing RecyclerView
         */
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The base count: a computed count is applied through super, so it never becomes the
        // base of the next recomputation.
        this.spanCount = spanCount;
    }

}
