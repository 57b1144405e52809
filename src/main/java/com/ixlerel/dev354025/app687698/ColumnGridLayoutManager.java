package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adapts its column count to the recycler view's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * This is a one-shot listener. It removes itself on the first layout pass, then recomputes the
     * span once the width is known. The removal method was renamed in API 16.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    /**
     * Creates a new ColumnGridLayoutManager.
     *
     * @param context the context
     * @param spanCount the initial column span count
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the number of columns whose width on the recycler view comes closest to the
     * expected tile width.
     *
     * @param minSpanCount minimum span count
     * @return the chosen number of columns
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        // The reference is set on attach and cleared on detach. Without a view, the given count is
        // returned unchanged.
        if (recyclerView == null) {
            return minSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Width is not initialized yet, so become a listener
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView)
            );
            return minSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // Extended search for suitable span count
            int columnWidth = recyclerView.getWidth();
            int prevWaste = Integer.MAX_VALUE;
            int span = minSpanCount;

            // For example, a screen width of 1080 and minSpanCount 3 give 360. On a 1500-wide view,
            // 3 columns waste 140, 4 waste 15 and 5 waste 60, so the result is 4.
            int expectedTileSize = ScreenUtils.getScreenWidth(context) / minSpanCount;

            // This tries minSpanCount up to minSpanCount+8 and stops at the first increase in waste.
            // minSpanCount must be positive or the division throws.
            for (int i = 0, cnt = 9; i < cnt; i++) {
                int count = minSpanCount + i;
                int tileSize = columnWidth / count;
                int waste = Math.abs(tileSize - expectedTileSize);
                if (waste < prevWaste) {
                    span = count;
                    prevWaste = waste;
                } else if (waste > prevWaste){
                    return span;
                }
            }
            return span;
        } else {
            // Easy span count calculation
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The search starts from the constructor's or a caller's count, not from a computed one.
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set by a caller is recorded here and becomes the minimum for the computations.
        this.columns = spanCount;
    }
}
