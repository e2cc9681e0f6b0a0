package com.dormeria.layangdungorestu;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    /**
     * @return whether the screen is large or bigger
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps the size bits. Sizes rise from small to xlarge, so xlarge counts as large
        // too.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the preferred width of the whole grid, in pixels
     */
    public static int getPreferredGridWidth(Context context) {
        // Rounded to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
