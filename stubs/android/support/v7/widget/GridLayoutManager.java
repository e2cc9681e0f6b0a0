/*
 * Stand-in for the support library's GridLayoutManager, which the package registries here do not
 * serve: a small working replacement that holds the span count its RecyclerView lays out.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Unchecked here; the library throws below 1.
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
