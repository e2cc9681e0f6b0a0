/*
 * Chooses a grid column count from the RecyclerView's width, starting from the span count given to
 * the constructor as a minimum. When attached it counts columns at once, or, if the view has no
 * width yet, registers a one-shot layout listener that counts again after measuring. Only large
 * screens get extra columns.
 */
package com.dormeria.layangdungorestu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    // Reference to the recycler, used to get its width.
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    // Last span count set on this manager.
    protected int spanCount;
    // Span count given to the constructor, the least number of columns.
    protected final int minimumSpanCount;

    /**
     * The span count given here is kept as the least number of columns every later calculation
     * starts from.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minimumSpanCount = spanCount;
    }

    /**
     * Tries minimum to minimum + 8 columns and keeps the count whose column width is nearest the
     * preferred grid width divided by minimum. Example: minimum 2, preferred width 1200 (600 per
     * column), view 2000 wide: 2 columns give 1000 (off by 400), 3 give 666 (off by 66), 4 give
     * 500 (off by 100, worse than the previous), so the loop stops and 3 is returned.
     */
    protected final int calculateSpanCount(int minimum) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return minimum;
        }

        // getWidth() might return 0 just after setting up ColumnGridLayoutManager.
        // In that case, try again after the view hierarchy has been measured.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minimum;
        } else {
            final int MAX_EXTRA_COL = 9;
            int optimalCol = 0;
            int gridColCount = minimum;

            Context context = recyclerView.getContext();

            if (ScreenUtils.isLargeScreen(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int optimalColWidth = ScreenUtils.getPreferredGridWidth(context) / minimum;
                int widthDiffMin = Integer.MAX_VALUE;
                int widthDiffPrev = Integer.MAX_VALUE;
                int widthDiff;
                int currWidthPerCol;

                for (int i = 0; i < MAX_EXTRA_COL; ++i) {
                    int currColCount = minimum + i;
                    currWidthPerCol = recyclerViewWidth / currColCount;
                    widthDiff = Math.abs(currWidthPerCol - optimalColWidth);
                    if (widthDiff < widthDiffMin) {
                        optimalCol = i;
                        widthDiffMin = widthDiff;
                    } else if (widthDiff > widthDiffPrev) {
                        break;
                    }
                    widthDiffPrev = widthDiff;
                }

                gridColCount = minimum + optimalCol;
            }

            return gridColCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // The span count given to the constructor is the minimum, so recalculating gives the same
        // result for the same width.
        setSpanCount(calculateSpanCount(minimumSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so calculateSpanCount falls back to the minimum after detaching.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener that recomputes the span count once layout has given the view a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removed first so it runs only once; the method was renamed in JELLY_BEAN, hence the
            // version check.
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(minimumSpanCount));
        }
    }
}
