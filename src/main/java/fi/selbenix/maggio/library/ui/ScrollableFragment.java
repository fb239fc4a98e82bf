package fi.selbenix.maggio.library.ui;

/**
 * A page of the library whose list its host can scroll back to the top.
 */
public interface ScrollableFragment {
    void resetScroll();

    boolean viewContainsItems();
}
