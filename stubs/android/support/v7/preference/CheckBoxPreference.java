/*
 * Stand-in for the support library's preference CheckBoxPreference, which the package registries
 * here do not serve: a small working replacement that hands on to
 * android.preference.CheckBoxPreference and binds through onBindViewHolder.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Each bind wraps the view in a new holder, unlike the library's reused holders.
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Called each time the preference's view is bound, after the framework has filled it.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
