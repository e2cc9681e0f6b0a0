/*
 * Checks that CustomCheckboxPreference, once its view is built and bound through getView, leaves a
 * long title free to wrap instead of holding it to one line.
 */
package com.dormeria.layangdungorestu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWrapsOverSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line on a narrow screen");

        // With no view to reuse, getView creates a fresh view and binds it. That binding is the
        // step under test.
        View view = preference.getView(null, new FrameLayout(activity));
        TextView title = view.findViewById(android.R.id.title);

        assertTrue(title.getText().toString().startsWith("A long title"));
        assertFalse(title.isSingleLine());
    }
}
