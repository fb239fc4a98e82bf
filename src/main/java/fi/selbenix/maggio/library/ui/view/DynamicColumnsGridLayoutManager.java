/*
 * Recomputes the span count on each layout from the inner width, so the columns follow size
 * changes such as rotation.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid with as many columns as fit columns of the maximum width, one at least.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private int mMaxColumnWidth;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, 1);
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        mMaxColumnWidth = maxColumnWidth;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (mMaxColumnWidth > 0 && width > 0) {
            // Integer division floors: 1000 px across with 300 px columns gives 3; narrower than
            // one column still gives 1. A width or maximum of 0 leaves the count unchanged.
            final int columns = Math.max(1, width / mMaxColumnWidth);
            if (columns != getSpanCount()) {
                setSpanCount(columns);
            }
        }
        super.onLayoutChildren(recycler, state);
    }
}
