/*
 * Grid layout manager that, once attached to a RecyclerView, adjusts its span count to the view's
 * measured width. computeSpanCount reads the view through a weak reference that is set on attach
 * and cleared on detach. If the view has no width yet, it registers a one-shot SpanCountListener
 * that reruns the computation after the next layout. The overridden setSpanCount keeps the
 * spanCount field in step with the superclass, and that field is the minimum passed back into each
 * recomputation.
 */
package com.solrifen.ahmad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * Global-layout callback that removes itself before acting, so it fires once per registration.
     * It then applies a fresh span count to whatever GridLayoutManager the view currently holds.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The removal method was renamed at Jelly Bean, so the older name is used only below
            // that API level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns minSpanCount unchanged when the view is detached, unmeasured or not a tablet. On
     * tablets it targets the column width the full screen would give at minSpanCount, tries up to
     * nine counts from minSpanCount upward, and stops once the difference starts growing. Example:
     * screen 1200, minimum 3, view 1000 gives a target of 400; 3 columns give 333 (diff 67), 4
     * give 250 (diff 150, worse than the last), so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        int spanCount = minSpanCount;
        if (recyclerView.getWidth() == 0) {
            // not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        boolean isTablet = ScreenUtils.isTablet(context);
        if (isTablet) {
            int width = recyclerView.getWidth();
            int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int diff = bestDiff;
            // pick the column count whose width comes closest to the desired width
            for (int spanIncrement = 0; spanIncrement < 9; spanIncrement++) {
                int numColumns = minSpanCount + spanIncrement;
                int columnWidth = width / numColumns;
                int lastDiff = diff;
                diff = Math.abs(columnWidth - desiredColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    spanCount = numColumns;
                } else if (diff > lastDiff) {
                    break;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the layout manager does not keep a detached view alive.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so that later recomputations start from the count last applied.
        this.spanCount = spanCount;
    }
}
