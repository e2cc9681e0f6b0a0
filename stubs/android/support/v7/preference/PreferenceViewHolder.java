/*
 * Stand-in for the support library's PreferenceViewHolder, which the package registries here do
 * not serve: a small working replacement with only the members the app calls.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        // No view cache here, unlike the library's holder.
        return itemView.findViewById(id);
    }
}
