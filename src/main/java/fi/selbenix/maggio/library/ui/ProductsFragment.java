package fi.selbenix.maggio.library.ui;

import android.app.Activity;

import com.talentum.talouselama.R;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.List;

public final class ProductsFragment {
    private ProductsFragment() {
    }

    /**
     * The widest cover of the issues at the grid's cover height, with the cell's margins, in
     * pixels; covers without a size count as 3:4.
     */
    public static int calculateMaximumColumnWidth(Activity activity, List<CatalogEntry> issues) {
        final int coverHeight = activity.getResources().getDimensionPixelSize(R.dimen.m_issue_cover_height);
        final int margins = 2 * activity.getResources().getDimensionPixelSize(R.dimen.m_grid_item_margin);
        int widest = coverHeight * 3 / 4;
        for (CatalogEntry issue : issues) {
            final IntSize size = issue.getCoverImageSize();
            if (size != null && size.width > 0 && size.height > 0) {
                widest = Math.max(widest, coverHeight * size.width / size.height);
            }
        }
        return widest + margins;
    }
}
