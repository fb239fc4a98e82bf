/*
 * Scrolls a list back to its first item at once, with no animation.
 */
package fi.selbenix.maggio.library.util;

import androidx.recyclerview.widget.RecyclerView;

public final class UIUtils {
    private UIUtils() {
    }

    public static void scrollRecyclerViewToTop(RecyclerView recyclerView) {
        recyclerView.scrollToPosition(0);
    }
}
