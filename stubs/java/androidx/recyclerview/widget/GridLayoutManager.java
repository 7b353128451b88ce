// Stands in for androidx.recyclerview.widget.GridLayoutManager (AndroidX RecyclerView library), in the one-argument form the code calls.
package androidx.recyclerview.widget;

/** Lays the items out in the RecyclerView stand-in's single column; the callers ask for one span. */
public class GridLayoutManager extends RecyclerView.LayoutManager {

    public GridLayoutManager(int spanCount) {
    }
}
