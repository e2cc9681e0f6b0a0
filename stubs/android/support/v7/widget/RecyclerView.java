/*
 * Stand-in for the support library's RecyclerView, which the package registries here do not
 * serve: a plain view with only the members the app calls. It creates a view for each of its
 * adapter's items and lays them out in rows, as many columns as its grid layout manager's span
 * count; it does not recycle or scroll.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            if (isAttachedToWindow()) {
                layoutManager.onDetachedFromWindow(this, recycler);
            }
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
            if (isAttachedToWindow()) {
                layout.onAttachedToWindow(this);
            }
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    @SuppressWarnings("unchecked")
    void populate() {
        removeAllViews();
        if (adapter != null) {
            for (int position = 0; position < adapter.getItemCount(); position++) {
                // This stub builds a new holder for every item at once and always passes view type
                // 0, unlike the support library, which asks getItemViewType and creates and reuses
                // holders only for the items it lays out.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                adapter.onBindViewHolder(holder, position);
                addView(holder.itemView);
            }
        }
    }

    private int getColumnCount() {
        if (layoutManager instanceof GridLayoutManager) {
            return Math.max(1, ((GridLayoutManager) layoutManager).getSpanCount());
        }
        return 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a GridLayoutManager's span count shapes this stub's rows, whereas the support
        // library hands measuring and layout to the layout manager itself.
        int columns = getColumnCount();
        int columnSpec = MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY);
        int rowSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(columnSpec, rowSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int columns = getColumnCount();
        int columnWidth = (right - left) / columns;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = (i % columns) * columnWidth;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1) {
                y += rowHeight;
                rowHeight = 0;
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // This stub rebuilds every child view right away, whereas the support library
                // rebinds items on its next layout pass.
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }
}
