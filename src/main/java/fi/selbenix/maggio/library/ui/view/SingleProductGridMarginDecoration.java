/*
 * Reads the grid item margin once, in pixels, and applies it to all four sides of every item.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talentum.talouselama.R;

/**
 * The same margin around every cell of a product grid.
 */
public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {
    private final int mMargin;

    public SingleProductGridMarginDecoration(Context context) {
        mMargin = context.getResources().getDimensionPixelSize(R.dimen.m_grid_item_margin);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Neighbouring cells each add their margin, so the gap between them is twice the margin,
        // matching the two margins ProductsFragment adds to the column width.
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
