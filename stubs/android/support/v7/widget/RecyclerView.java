/*
 * Stand-in for the support library's RecyclerView, which no registry here serves.
 * A scrolling vertical list that shows one row view per adapter item, built anew whenever the
 * adapter is set or reports a change. Rows keep the listeners that the adapter gives them.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Rows are laid out by the LinearLayout, whatever the size hint.
    }

    /**
     * This only links the two views, and rows show even if no layout manager is set, unlike the
     * library, which lays out no children without one.
     */
    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        // Every item gets a new holder, created and bound at once, with no view recycling, unlike
        // the library, which binds only the rows in view and reuses holders.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            rows.addView(holder.itemView);
        }
    }

    View getRow(int position) {
        return position >= 0 && position < rows.getChildCount() ? rows.getChildAt(position) : null;
    }

    int getRowCount() {
        return rows.getChildCount();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
