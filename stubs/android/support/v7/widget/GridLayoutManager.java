/*
 * Stand-in for the support library's android.support.v7.widget.GridLayoutManager, which no
 * registry here serves: holds the column count that RecyclerView lays its items out in.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    /** Sets the column count and lays the attached grid out again. */
    public void setSpanCount(int spanCount) {
        // Accepts counts below one; the library throws.
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }
}
