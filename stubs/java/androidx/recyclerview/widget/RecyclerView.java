// Stands in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView library): a plain vertical list, one view holder per item.
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class RecyclerView extends LinearLayout {

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<RecyclerView> attached = new ArrayList<RecyclerView>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<RecyclerView>(attached)) {
                view.rebuild();
            }
        }

        /**
         * A holder is created and bound for every item at once and none is recycled, where the
         * library binds only the items that are laid out.
         */
        final void fill(RecyclerView parent) {
            int count = getItemCount();
            for (int i = 0; i < count; i++) {
                VH holder = onCreateViewHolder(parent, getItemViewType(i));
                onBindViewHolder(holder, i);
                parent.addView(holder.itemView);
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public Parcelable onSaveInstanceState() {
            Bundle state = new Bundle();
            state.putInt("scrollY", recyclerView != null ? recyclerView.getScrollY() : 0);
            return state;
        }

        public void onRestoreInstanceState(Parcelable state) {
            if (state instanceof Bundle && recyclerView != null) {
                recyclerView.scrollTo(0, ((Bundle) state).getInt("scrollY"));
            }
        }
    }

    private Adapter<?> adapter;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.attached.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.attached.add(this);
        }
        rebuild();
    }

    public void scrollToPosition(int position) {
        // A position that has no child gives a NullPointerException here, where the library does
        // not throw for a position out of range.
        scrollTo(0, getChildAt(position).getTop());
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    private void rebuild() {
        removeAllViews();
        if (adapter != null) {
            adapter.fill(this);
        }
    }
}
