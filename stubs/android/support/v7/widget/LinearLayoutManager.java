/*
 * Stand-in for the support library's LinearLayoutManager, which no registry here serves.
 * Finds and scrolls to rows of the vertical list of the RecyclerView that it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int position = 0; position < recyclerView.getRowCount(); position++) {
                View row = recyclerView.getRow(position);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return position;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            final View row = recyclerView.getRow(position);
            if (row != null) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row always goes to the top here, while the library scrolls only as
                        // far as needed to show it.
                        recyclerView.scrollTo(0, row.getTop());
                    }
                });
            }
        }
    }
}
