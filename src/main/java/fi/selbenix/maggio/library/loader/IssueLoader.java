/*
 * Base class for issue loaders. Subclasses call deliver() with each new list, and pause() and
 * resume() decide whether the list reaches the listener now or later.
 */
package fi.selbenix.maggio.library.loader;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.List;

/**
 * Loads a list of issues for a screen. While paused, the newest list is kept and handed over on
 * resume.
 */
public abstract class IssueLoader {

    public interface IssueLoaderListener {
        void onIssuesLoaded(IssueLoader loader, List<CatalogEntry> issues);
    }

    private IssueLoaderListener mListener;
    private boolean mPaused;
    private List<CatalogEntry> mPending;

    public void setListener(IssueLoaderListener listener) {
        mListener = listener;
    }

    public abstract void refresh();

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        if (mPending != null) {
            deliver(mPending);
        }
    }

    /**
     * While paused, a newer list replaces the pending one, so after two refreshes during a pause
     * resume() delivers only the second. With no listener set, the list is dropped.
     */
    protected void deliver(List<CatalogEntry> issues) {
        if (mPaused) {
            mPending = issues;
            return;
        }
        mPending = null;
        if (mListener != null) {
            mListener.onIssuesLoaded(this, issues);
        }
    }
}
