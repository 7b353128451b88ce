// Stands in for androidx.recyclerview.widget.GridLayoutManager (AndroidX RecyclerView library), with the constructor the code calls.
package androidx.recyclerview.widget;

import android.content.Context;

/** Lays the items out in the RecyclerView stand-in's single column, whatever span count is asked for. */
public class GridLayoutManager extends RecyclerView.LayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
    }
}
