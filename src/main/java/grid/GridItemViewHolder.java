package grid;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the grid cells: a click on the cell or on one of its buttons goes to the listener with
 * the bound item.
 */
public class GridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ItemClickListener {
        void onItemClick(GridItemViewHolder holder, View view, Object item);
    }

    protected final ItemClickListener clickListener;
    protected Object item;

    public GridItemViewHolder(View view, ItemClickListener clickListener) {
        super(view);
        this.clickListener = clickListener;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null && item != null) {
            clickListener.onItemClick(this, v, item);
        }
    }
}
