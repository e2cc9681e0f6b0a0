/*
 * Checks that ColumnGridLayoutManager picks its span count from the width it is laid out at.
 * showGrid places an eight-item adapter in a RecyclerView fixed at 800 pixels wide, then idles the
 * main looper so layout runs. The screen-size qualifier on each test decides whether the preferred
 * width sets the column count (xlarge) or the minimum of 3 holds (normal).
 */
package com.dormeria.layangdungorestu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Shows eight items in a grid 800 pixels wide and lays it out. */
    private void showGrid(ColumnGridLayoutManager layoutManager) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setText("item");
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 8;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // The fixed width of 800 pixels is the figure the span counts below are computed against.
        // The height only wraps its content.
        root.addView(recyclerView, new FrameLayout.LayoutParams(800, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Layout runs from posted main-thread work, so getSpanCount reflects the measured width
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "xlarge-mdpi")
    public void largeScreenPicksColumnsClosestToPreferredWidth() {
        // Preferred width 600 over minimum 3 is 200 per column; 800 pixels fit 4 of those.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(
                Robolectric.buildActivity(Activity.class).get(), 3);
        showGrid(layoutManager);

        assertEquals(4, layoutManager.getSpanCount());

        // Detached and attached again, the grid keeps its columns
        RecyclerView recyclerView = layoutManager.recyclerRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        // After reattaching, the count must still be 4 and must not fall back to the minimum.
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "normal-mdpi")
    public void normalScreenKeepsMinimum() {
        // On a normal screen the count stays at the minimum of 3 passed to the constructor, even
        // though the same 800-pixel width gave 4 on xlarge.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(
                Robolectric.buildActivity(Activity.class).get(), 3);
        showGrid(layoutManager);

        assertEquals(3, layoutManager.getSpanCount());
    }
}
